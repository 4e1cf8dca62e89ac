/*
 * Creates and migrates the local SQLite database oetouch.db, which holds cart items, session
 * settings, photos and additional order data. The schema version passed to SQLiteOpenHelper packs
 * a major number in its upper 16 bits and a minor number in its lower 16. onCreate builds all four
 * tables. onUpgrade either adds columns step by step starting from the old major number, or drops
 * and rebuilds everything, and onDowngrade always rebuilds. Every table and column definition goes
 * through SchemaEditor and ColumnDefs, using the names in the nested Tables and Columns
 * interfaces.
 */
package com.welviro.oetouch.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welviro.oetouch.provider.schema.ColumnDefs;
import com.welviro.oetouch.provider.schema.SchemaEditor;

public class OetDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "oetouch.db";

    public OetDatabaseHelper(Context context) {
        // packVersions(6, 0) = 6 << 16 = 393216; SQLiteOpenHelper compares this number with the
        // stored one to choose among onCreate, onUpgrade and onDowngrade.
        super(context, DATABASE_NAME, null, packVersions(6, 0));
    }

    /**
     * True when any of the low 16 bits is set; onUpgrade tests the new version with it to decide
     * on a full rebuild.
     */
    private static boolean hasLowVersion(int packedVersion) {
        return getLowVersion(packedVersion) > 0;
    }

    private static int getLowVersion(int packedVersion) {
        // The mask keeps the low 16 bits (65535); for example, packVersions(6, 2) = 393218 gives
        // 2.
        return packedVersion & 0b1111111111111111;
    }

    private static int packVersions(int highVersion, int lowVersion) {
        // lowVersion must fit in 16 bits, or it spills into the high part and changes the major
        // number read back.
        return (highVersion << 16) | lowVersion;
    }

    private static int getHighVersion(int packedVersion) {
        // Shifting and then masking recovers the major number: 393216 >> 16 = 6.
        return (packedVersion >> 16) & 0b1111111111111111;
    }

    /**
     * This is the full current column set; any column that a migration in onUpgrade adds must also
     * appear here, so that fresh installs and upgraded databases end with the same columns.
     */
    private void createCartItemsTable(SchemaEditor editor) {
        editor.createTable(Tables.CART_ITEMS, ColumnDefs.primaryKeyColumn(Columns.ID),
            ColumnDefs.textColumn(Columns.CartItems.PRODUCT_ID),
            ColumnDefs.textColumn(Columns.CartItems.PRODUCT_DESC),
            ColumnDefs.integerColumn(Columns.CartItems.QUANTITY, false),
            ColumnDefs.textColumn(Columns.CartItems.UOM),
            ColumnDefs.integerColumn(Columns.CartItems.UOM_QTY, false),
            ColumnDefs.realColumn(Columns.CartItems.UNIT_PRICE, false),
            ColumnDefs.realColumn(Columns.CartItems.PRICE, false),
            ColumnDefs.textColumn(Columns.CartItems.PRICE_UOM),
            ColumnDefs.integerColumn(Columns.CartItems.PRICE_PER_QTY, false),
            ColumnDefs.integerColumn(Columns.CartItems.SELL_PACK_QTY, false),
            ColumnDefs.textColumn(Columns.CartItems.THUMBNAIL_URL),
            ColumnDefs.textColumn(Columns.CartItems.COMMENT),
            ColumnDefs.integerColumn(Columns.CartItems.AVAIL_TYPE, false),
            ColumnDefs.textColumn(Columns.CartItems.AVAIL_CMT),
            ColumnDefs.realColumn(Columns.CartItems.COGS_COST, false),
            ColumnDefs.realColumn(Columns.CartItems.COMM_COST, false),
            ColumnDefs.realColumn(Columns.CartItems.COGS_GP, false),
            ColumnDefs.realColumn(Columns.CartItems.COMM_GP, false),
            ColumnDefs.textColumn(Columns.CartItems.CURRENT_BASIS),
            ColumnDefs.textColumn(Columns.CartItems.CURRENT_FORMULA),
            ColumnDefs.realColumn(Columns.CartItems.UNIT_COGS_COST, false),
            ColumnDefs.realColumn(Columns.CartItems.UNIT_COMM_COST, false),
            ColumnDefs.textColumn(Columns.CartItems.BASIS_NAME_LIST),
            ColumnDefs.integerColumn(Columns.CartItems.HAS_PRC_OVRD, false),
            ColumnDefs.notNullIntegerColumn(Columns.CartItems.IS_EXPANDED),
            ColumnDefs.integerColumn(Columns.CartItems.PARENT_ID, true),
            ColumnDefs.integerColumn(Columns.CartItems.PARENT_QTY_MULT, false));
    }

    /**
     * Besides fresh creation, the major-2 migration step calls this to create ORDER_ADDL whole,
     * including the columns that later steps add separately.
     */
    private void createOrderAddlTable(SchemaEditor editor) {
        editor.createTable(Tables.ORDER_ADDL, ColumnDefs.primaryKeyColumn(Columns.ID),
            ColumnDefs.textColumn(Columns.OrderAddl.CUSTOMER_PO),
            ColumnDefs.textColumn(Columns.OrderAddl.RELEASE_NUMBER),
            ColumnDefs.nullableIntegerColumn(Columns.OrderAddl.REQUIRED_DT),
            ColumnDefs.textColumn(Columns.OrderAddl.ORDER_STATUS),
            ColumnDefs.textColumn(Columns.OrderAddl.SHIP_VIA),
            ColumnDefs.textColumn(Columns.OrderAddl.SHIP_BRANCH),
            ColumnDefs.textColumn(Columns.OrderAddl.SHIP_INSTRUCTIONS),
            ColumnDefs.textColumn(Columns.OrderAddl.INTERNAL_NOTES),
            ColumnDefs.textColumn(Columns.OrderAddl.ST_ADDR1_OVRD),
            ColumnDefs.textColumn(Columns.OrderAddl.ST_ADDR2_OVRD),
            ColumnDefs.textColumn(Columns.OrderAddl.ST_CITY_OVRD),
            ColumnDefs.textColumn(Columns.OrderAddl.ST_ST_OVRD),
            ColumnDefs.textColumn(Columns.OrderAddl.ST_ZIP_OVRD),
            ColumnDefs.textColumn(Columns.OrderAddl.ORDERBY_PHONE_OVRD),
            ColumnDefs.textColumn(Columns.OrderAddl.ORDERBY_EMAIL_OVRD),
            ColumnDefs.textColumn(Columns.OrderAddl.ORDERBY_OVRD),
            ColumnDefs.nullableIntegerColumn(Columns.OrderAddl.FOLLOWUP_DATE),
            ColumnDefs.textColumn(Columns.OrderAddl.FOLLOWUP_NOTE)
        );
    }

    private void createPhotosTable(SchemaEditor editor) {
        editor.createTable(Tables.PHOTOS, ColumnDefs.primaryKeyColumn(Columns.ID),
            ColumnDefs.textColumn(Columns.Photos.URI),
            ColumnDefs.textColumn(Columns.Photos.DESCRIPTION),
            ColumnDefs.nullableIntegerColumn(Columns.Photos.TAKEN_TIME),
            ColumnDefs.nullableIntegerColumn(Columns.Photos.SENT_TIME)
        );
    }

    private void createSessionSettingsTable(SchemaEditor editor) {
        editor.createTable(Tables.SESSION_SETTINGS, ColumnDefs.primaryKeyColumn(Columns.ID),
            ColumnDefs.textColumn(Columns.SessionSettings.SEL_SHPTO),
            ColumnDefs.integerColumn(Columns.SessionSettings.LAST_INTERACTION, false));
    }

    private void createAllTables(SchemaEditor editor) {
        createSessionSettingsTable(editor);
        createCartItemsTable(editor);
        createPhotosTable(editor);
        createOrderAddlTable(editor);
    }

    /**
     * Also drops three product-group tables that createAllTables does not create. It finishes by
     * recreating the current tables, so every path through this method leaves a complete schema,
     * with all previous rows gone.
     */
    private void dropAllTables(SchemaEditor editor) {
        editor.dropTable(Tables.PROD_GROUP_ITEMS_GROUP);
        editor.dropTable(Tables.PROD_GROUP_ITEMS);
        editor.dropTable(Tables.PROD_GROUPS);
        editor.dropTable(Tables.CART_ITEMS);
        editor.dropTable(Tables.SESSION_SETTINGS);
        editor.dropTable(Tables.PHOTOS);
        editor.dropTable(Tables.ORDER_ADDL);
        createAllTables(editor);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        final SchemaEditor editor = new SchemaEditor(db);
        createAllTables(editor);
    }

    /**
     * Any downgrade discards all stored rows and rebuilds the current schema.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        final SchemaEditor editor = new SchemaEditor(db);
        dropAllTables(editor);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SchemaEditor editor = new SchemaEditor(db);
        // A nonzero minor number in the new version forces a drop and rebuild that loses existing
        // rows; with packVersions(6, 0) this branch is not taken.
        if (hasLowVersion(newVersion)) {
            dropAllTables(editor);
        } else {
            // set when ORDER_ADDL was just created with all its columns
            boolean orderAddlCreated = false;
            // each case falls through to apply the later migrations
            switch (getHighVersion(oldVersion)) {
                // Only the old major number selects the starting step. For example, an old version
                // of 3 << 16 = 196608 starts at case 3, adds ORDERBY_OVRD, then falls through
                // cases 4 and 5 and stops at their break.
                case 2:
                    // create ORDER_ADDL as a whole
                    createOrderAddlTable(editor);
                    // SESSION_SETTINGS
                    editor.addColumns(Tables.SESSION_SETTINGS,
                        ColumnDefs.integerColumn(Columns.SessionSettings.LAST_INTERACTION, false));
                    // now CART_ITEMS
                    editor.addColumns(Tables.CART_ITEMS,
                        ColumnDefs.integerColumn(Columns.CartItems.AVAIL_TYPE, false),
                        ColumnDefs.textColumn(Columns.CartItems.AVAIL_CMT));
                    // The flag must be set before falling into cases 3 and 4; without it those
                    // steps would add ORDERBY_OVRD and the follow-up columns to a table that
                    // createOrderAddlTable has just created with them.
                    orderAddlCreated = true;
                case 3:
                    // ORDER_ADDL
                    if (!orderAddlCreated) {
                        editor.addColumns(Tables.ORDER_ADDL,
                            ColumnDefs.textColumn(Columns.OrderAddl.ORDERBY_OVRD));
                    }
                case 4:
                    if (!orderAddlCreated) {
                        editor.addColumns(Tables.ORDER_ADDL,
                            ColumnDefs.nullableIntegerColumn(Columns.OrderAddl.FOLLOWUP_DATE),
                            ColumnDefs.textColumn(Columns.OrderAddl.FOLLOWUP_NOTE));
                    }
                    // CART_ITEMS - new cost & margin data
                    editor.addColumns(Tables.CART_ITEMS,
                        ColumnDefs.realColumn(Columns.CartItems.COGS_COST, false),
                        ColumnDefs.realColumn(Columns.CartItems.COMM_COST, false),
                        ColumnDefs.realColumn(Columns.CartItems.COGS_GP, false),
                        ColumnDefs.realColumn(Columns.CartItems.COMM_GP, false),
                        ColumnDefs.textColumn(Columns.CartItems.CURRENT_BASIS),
                        ColumnDefs.textColumn(Columns.CartItems.CURRENT_FORMULA),
                        ColumnDefs.realColumn(Columns.CartItems.UNIT_COGS_COST, false),
                        ColumnDefs.realColumn(Columns.CartItems.UNIT_COMM_COST, false),
                        ColumnDefs.textColumn(Columns.CartItems.BASIS_NAME_LIST),
                        ColumnDefs.integerColumn(Columns.CartItems.HAS_PRC_OVRD, false));
                // This is the last migration step, and its break keeps control from reaching the
                // default, which would drop everything.
                case 5:
                    editor.addColumns(Tables.CART_ITEMS,
                        ColumnDefs.notNullIntegerColumn(Columns.CartItems.IS_EXPANDED),
                        ColumnDefs.integerColumn(Columns.CartItems.PARENT_ID, true),
                        ColumnDefs.integerColumn(Columns.CartItems.PARENT_QTY_MULT, false));
                    break;
                // Old major 6 already matches the current schema, so there is nothing to migrate.
                case 6:
                    break;
                // Any other old major number, such as 1, has no migration path, so all tables are
                // dropped and rebuilt.
                default:
                    dropAllTables(editor);
                    break;
            }
        }
    }

    /**
     * Shared by the create, drop and migration code; OETContentProvider and ProviderContract
     * repeat the four names they serve as literal strings.
     */
    interface Tables {
        String CART_ITEMS = "cart_items";
        String PROD_GROUPS = "prod_groups";
        String PROD_GROUP_ITEMS = "prod_group_items";
        String PROD_GROUP_ITEMS_GROUP = "prod_group_items_group";
        String SESSION_SETTINGS = "session_settings";
        String PHOTOS = "photos";
        String ORDER_ADDL = "order_addl";
    }

    /**
     * ID "_id" is the primary key column of every table and equals BaseColumns._ID, which the
     * ProviderContract classes inherit.
     */
    interface Columns {
        String ID = "_id";

        interface CartItems {
            String PRODUCT_ID = "product_id";
            String PRODUCT_DESC = "product_desc";
            String QUANTITY = "quantity";
            String UOM = "uom";
            String UOM_QTY = "uom_qty";
            String UNIT_PRICE = "unit_price";
            String PRICE = "price";
            String PRICE_UOM = "price_uom";
            String PRICE_PER_QTY = "price_per_qty";
            String SELL_PACK_QTY = "sell_pack_qty";
            String THUMBNAIL_URL = "thumbnail_url";
            String COMMENT = "comment";
            String AVAIL_TYPE = "avail_type";
            String AVAIL_CMT = "avail_cmt";
            /**
             * PARENT_ID and PARENT_QTY_MULT, together with IS_EXPANDED, are added to existing
             * databases in the major-5 migration step.
             */
            String PARENT_ID = "parent_id";
            String PARENT_QTY_MULT = "parent_qty_mult";
            // cost & margin data
            String COGS_COST = "cogs_cost";
            String COMM_COST = "comm_cost";
            String COGS_GP = "cogs_gp";
            String COMM_GP = "comm_gp";
            String CURRENT_BASIS = "current_basis";
            String CURRENT_FORMULA = "current_formula";
            String UNIT_COGS_COST = "unit_cogs_cost";
            String UNIT_COMM_COST = "unit_comm_cost";
            String BASIS_NAME_LIST = "basis_name_list";
            String HAS_PRC_OVRD = "has_prc_ovrd";

            String IS_EXPANDED = "is_expanded";
        }

        interface SessionSettings {
            String SEL_SHPTO = "sel_shipto";
            String LAST_INTERACTION = "last_interaction";
        }

        interface Photos {
            String URI = "uri";
            String DESCRIPTION = "description";
            String TAKEN_TIME = "taken_time";
            String SENT_TIME = "sent_time";
        }

        interface OrderAddl {
            String CUSTOMER_PO = "customer_po";
            String RELEASE_NUMBER = "release_number";
            String REQUIRED_DT = "required_dt";
            String ORDER_STATUS = "order_status";
            String SHIP_VIA = "ship_via";
            String SHIP_BRANCH = "ship_branch";
            String SHIP_INSTRUCTIONS = "ship_instructions";
            String INTERNAL_NOTES = "internal_notes";
            String ST_ADDR1_OVRD = "st_addr1_ovrd";
            String ST_ADDR2_OVRD = "st_addr2_ovrd";
            String ST_CITY_OVRD = "st_city_ovrd";
            String ST_ST_OVRD = "st_st_ovrd";
            String ST_ZIP_OVRD = "st_zip_ovrd";
            String ORDERBY_PHONE_OVRD = "orderby_phone_ovrd";
            String ORDERBY_EMAIL_OVRD = "orderby_email_ovrd";
            String ORDERBY_OVRD = "orderby_ovrd";
            String FOLLOWUP_DATE = "followup_date";
            String FOLLOWUP_NOTE = "followup_note";
        }
    }
}
