/*
 * Mirrors view ids from R.id as constants, one field per id under the same name, for use with
 * findViewById and similar lookups. Each field takes its value from R.id when the class
 * initialises, so ViewIds.x and R.id.x are the same int. Renaming or removing an id in the layouts
 * breaks compilation here until the field is updated. A field existing here doesn't mean every
 * screen has that view: findViewById returns null when the inflated layout holds no view with that
 * id.
 */
package com.welviro.sdk;

public final class ViewIds {

    /**
     * Fields are sorted by the character codes of their names, so action0 comes before action_bar
     * and listMode before list_item; keep that order when adding a field.
     */
    public static final int action0 = R.id.action0;
    public static final int action_bar = R.id.action_bar;
    public static final int action_bar_activity_content = R.id.action_bar_activity_content;
    public static final int action_bar_container = R.id.action_bar_container;
    public static final int action_bar_root = R.id.action_bar_root;
    public static final int action_bar_spinner = R.id.action_bar_spinner;
    public static final int action_bar_subtitle = R.id.action_bar_subtitle;
    public static final int action_bar_title = R.id.action_bar_title;
    public static final int action_container = R.id.action_container;
    public static final int action_context_bar = R.id.action_context_bar;
    public static final int action_divider = R.id.action_divider;
    public static final int action_image = R.id.action_image;
    public static final int action_menu_divider = R.id.action_menu_divider;
    public static final int action_menu_presenter = R.id.action_menu_presenter;
    public static final int action_mode_bar = R.id.action_mode_bar;
    public static final int action_mode_bar_stub = R.id.action_mode_bar_stub;
    public static final int action_mode_close_button = R.id.action_mode_close_button;
    public static final int action_text = R.id.action_text;
    public static final int actions = R.id.actions;
    public static final int activity_chooser_view_content = R.id.activity_chooser_view_content;
    /**
     * add, multiply and the src_ fields are R.id values like every other field here; they are not
     * PorterDuff modes and can't be passed where a mode is expected.
     */
    public static final int add = R.id.add;
    public static final int adjust_height = R.id.adjust_height;
    public static final int adjust_width = R.id.adjust_width;
    public static final int alertTitle = R.id.alertTitle;
    /**
     * StringIds has similarly named string ids such as browse_anon_button, forgot_password_button
     * and sign_up_button, but the names differ from these button ids, so look each one up rather
     * than assuming a matching name exists.
     */
    public static final int anon_button = R.id.anon_button;
    public static final int async = R.id.async;
    public static final int auto = R.id.auto;
    public static final int blocking = R.id.blocking;
    public static final int bottom = R.id.bottom;
    public static final int buttonPanel = R.id.buttonPanel;
    public static final int cancel_action = R.id.cancel_action;
    public static final int caption = R.id.caption;
    public static final int checkbox = R.id.checkbox;
    public static final int chronometer = R.id.chronometer;
    /**
     * The _input ids cover company, conf_pwd, email, name, new_pwd, password, phone and username;
     * a form needing another field needs a new id in the layouts and a field here.
     */
    public static final int company_input = R.id.company_input;
    public static final int conf_pwd_input = R.id.conf_pwd_input;
    public static final int content = R.id.content;
    public static final int contentPanel = R.id.contentPanel;
    public static final int custom = R.id.custom;
    public static final int customPanel = R.id.customPanel;
    public static final int dark = R.id.dark;
    public static final int decor_content_parent = R.id.decor_content_parent;
    public static final int default_activity_button = R.id.default_activity_button;
    public static final int edit_query = R.id.edit_query;
    public static final int email_input = R.id.email_input;
    public static final int empty = R.id.empty;
    public static final int end = R.id.end;
    public static final int end_padder = R.id.end_padder;
    public static final int error = R.id.error;
    public static final int expand_activities_button = R.id.expand_activities_button;
    public static final int expanded_menu = R.id.expanded_menu;
    public static final int forever = R.id.forever;
    public static final int forgot_pwd_button = R.id.forgot_pwd_button;
    public static final int group_divider = R.id.group_divider;
    public static final int home = R.id.home;
    public static final int icon = R.id.icon;
    public static final int icon_group = R.id.icon_group;
    public static final int icon_only = R.id.icon_only;
    public static final int image = R.id.image;
    public static final int info = R.id.info;
    public static final int italic = R.id.italic;
    public static final int item_touch_helper_previous_elevation = R.id.item_touch_helper_previous_elevation;
    public static final int left = R.id.left;
    public static final int light = R.id.light;
    public static final int line1 = R.id.line1;
    public static final int line3 = R.id.line3;
    public static final int listMode = R.id.listMode;
    public static final int list_item = R.id.list_item;
    /**
     * loading here is a view id, distinct from StringIds.loading; both are plain ints, so passing
     * the wrong one to findViewById or getString is not caught by the compiler.
     */
    public static final int loading = R.id.loading;
    /**
     * Same pitfall as loading: StringIds.login_button is a string id with the same name.
     */
    public static final int login_button = R.id.login_button;
    /**
     * logo_view, prompt_view, status_view and signup_desc_view are the _view ids;
     * StringIds.img_content_logo and StringIds.sign_up_desc are string ids whose names only
     * resemble two of them.
     */
    public static final int logo_view = R.id.logo_view;
    public static final int media_actions = R.id.media_actions;
    public static final int message = R.id.message;
    public static final int multiply = R.id.multiply;
    public static final int name_input = R.id.name_input;
    public static final int new_pwd_input = R.id.new_pwd_input;
    public static final int none = R.id.none;
    public static final int normal = R.id.normal;
    public static final int notification_background = R.id.notification_background;
    public static final int notification_main_column = R.id.notification_main_column;
    public static final int notification_main_column_container = R.id.notification_main_column_container;
    public static final int parentPanel = R.id.parentPanel;
    public static final int password_input = R.id.password_input;
    public static final int phone_input = R.id.phone_input;
    public static final int progress_circular = R.id.progress_circular;
    public static final int progress_horizontal = R.id.progress_horizontal;
    public static final int prompt_view = R.id.prompt_view;
    public static final int radio = R.id.radio;
    public static final int request_button = R.id.request_button;
    public static final int reset_pwd_button = R.id.reset_pwd_button;
    public static final int right = R.id.right;
    public static final int right_icon = R.id.right_icon;
    public static final int right_side = R.id.right_side;
    public static final int screen = R.id.screen;
    public static final int scrollIndicatorDown = R.id.scrollIndicatorDown;
    public static final int scrollIndicatorUp = R.id.scrollIndicatorUp;
    public static final int scrollView = R.id.scrollView;
    /**
     * The search_ ids sit together by prefix; StringIds has search_menu_title and abc_searchview_
     * fields, which are string ids, not these view ids.
     */
    public static final int search_badge = R.id.search_badge;
    public static final int search_bar = R.id.search_bar;
    public static final int search_button = R.id.search_button;
    public static final int search_close_btn = R.id.search_close_btn;
    public static final int search_edit_frame = R.id.search_edit_frame;
    public static final int search_go_btn = R.id.search_go_btn;
    public static final int search_mag_icon = R.id.search_mag_icon;
    public static final int search_plate = R.id.search_plate;
    public static final int search_src_text = R.id.search_src_text;
    public static final int search_voice_btn = R.id.search_voice_btn;
    public static final int select_dialog_listview = R.id.select_dialog_listview;
    public static final int shortcut = R.id.shortcut;
    public static final int signup_button = R.id.signup_button;
    public static final int signup_desc_view = R.id.signup_desc_view;
    public static final int spacer = R.id.spacer;
    public static final int split_action_bar = R.id.split_action_bar;
    public static final int src_atop = R.id.src_atop;
    public static final int src_in = R.id.src_in;
    public static final int src_over = R.id.src_over;
    public static final int standard = R.id.standard;
    public static final int start = R.id.start;
    public static final int status_bar_latest_event_content = R.id.status_bar_latest_event_content;
    public static final int status_view = R.id.status_view;
    public static final int submenuarrow = R.id.submenuarrow;
    public static final int submit_area = R.id.submit_area;
    public static final int tabMode = R.id.tabMode;
    public static final int tag_transition_group = R.id.tag_transition_group;
    public static final int tag_unhandled_key_event_manager = R.id.tag_unhandled_key_event_manager;
    public static final int tag_unhandled_key_listeners = R.id.tag_unhandled_key_listeners;
    public static final int text = R.id.text;
    public static final int text2 = R.id.text2;
    public static final int textSpacerNoButtons = R.id.textSpacerNoButtons;
    public static final int textSpacerNoTitle = R.id.textSpacerNoTitle;
    public static final int time = R.id.time;
    public static final int title = R.id.title;
    public static final int titleDividerNoCustom = R.id.titleDividerNoCustom;
    public static final int title_template = R.id.title_template;
    public static final int top = R.id.top;
    public static final int topPanel = R.id.topPanel;
    public static final int uniform = R.id.uniform;
    public static final int up = R.id.up;
    public static final int username_input = R.id.username_input;
    public static final int wide = R.id.wide;
    /**
     * wrap_content is an id named like the layout size keyword; its value is an R.id number, not
     * LayoutParams.WRAP_CONTENT, so it can't stand in for a layout size.
     */
    public static final int wrap_content = R.id.wrap_content;
}
