/*
 * Shows one order line in the order edit list and turns edits on its controls into numbered item
 * view events for the adapter's listener. bind fills every control from the line's overrides,
 * falling back to the line's own basis and formula, then hides the columns the view type doesn't
 * use; comment and subtotal lines show only their text. configureViewActions runs once, on the
 * first attach by BaseViewHolder, and wires the controls. getViewEventId then maps each control to
 * its event number; the GP input's number depends on the view type when it reports.
 */
package com.welviro.oetouch.ui.orderedit.holders;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.IdRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderLineOverrides;
import com.welviro.oetouch.model.OrderView;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.ProductTextFormatter;
import com.welviro.oetouch.ui.views.recyclers.BaseViewHolder;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

/**
 * A line of the order being edited, showing its overrides. Events: 0 quantity, 1 line comment,
 * 2 price, 3 GP on COGS, 4 GP on commission cost, 5 formula, 6 basis.
 */
public class OrderLineHolder extends BaseViewHolder {

    @UIOutlet(R.id.prod_desc_view)
    private TextView descView;
    @UIOutlet(R.id.line_edit_controls)
    private View editControls;
    @UIOutlet(R.id.qty_down_btn)
    private ImageButton qtyDown;
    @UIOutlet(R.id.qty_input)
    private EditText qtyInput;
    @UIOutlet(R.id.qty_up_btn)
    private ImageButton qtyUp;
    @UIOutlet(R.id.note_button)
    private Button noteButton;
    @UIOutlet(R.id.unit_price_view)
    private TextView unitPriceView;
    @UIOutlet(R.id.ext_price_view)
    private TextView extPriceView;
    @UIOutlet(R.id.price_input)
    private EditText priceInput;
    @UIOutlet(R.id.gp_input)
    private EditText gpInput;
    @UIOutlet(R.id.basis_button)
    private Button basisButton;
    @UIOutlet(R.id.formula_input)
    private EditText formulaInput;

    private final Resources resources;
    private OrderLine line;
    /**
     * Kept from the last bind so getViewEventId can tell which GP figure the GP input is editing.
     */
    private OrderView.ViewType viewType;

    public OrderLineHolder(Context context, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(R.layout.list_item_order_edit_line, parent, false));
        UIUtils.connectUIOutlets(itemView, this);
        resources = context.getResources();
    }

    public OrderLine getLine() {
        return line;
    }

    public void bind(OrderLine line, OrderView.ViewType viewType) {
        this.line = line;
        this.viewType = viewType;
        OrderLineOverrides overrides = line.getLineOverrides();
        // An order comment line has no product, so its text comes from the overrides' product
        // comment instead of the description.
        descView.setText(line.isOrderCommentLine() ? overrides.getProductComment() : line.getProductDescription());
        boolean product = !line.isOrderCommentLine() && !line.isSubtotalLine();
        // For comment and subtotal lines, hiding the whole group is enough; the early return
        // leaves the hidden controls with whatever this recycled holder last showed.
        editControls.setVisibility(product ? View.VISIBLE : View.GONE);
        if (!product) {
            return;
        }
        // Activated marks the note button when the line already has a product comment.
        noteButton.setActivated(!StringUtils.isNullOrEmpty(overrides.getProductComment()));
        qtyInput.setText(String.valueOf(overrides.getQuantity()));

        // A missing price override shows as zero and is extended as zero.
        double price = overrides.getPrice() != null ? overrides.getPrice() : 0;
        String uom = StringUtils.emptyIfNull(line.getPriceUom());
        unitPriceView.setText(resources.getString(R.string.unit_price_value,
                DateFormatter.formatUnitPrice(price), uom));
        // The order UOM quantity is passed as at least one: 0 or -2 become 1, while 12 stays 12.
        extPriceView.setText(DateFormatter.formatCurrency(ProductTextFormatter.calculateExtPrice(
                overrides.getQuantity(), Math.max(1, line.getOrderUomQty()), price)));
        priceInput.setText(DateFormatter.formatQuantityPrice(price));
        // PrcCommGp shows GP on commission cost and every other view type GP on COGS; a null GP
        // leaves the input empty.
        Double gp = viewType == OrderView.ViewType.PrcCommGp ? overrides.getGpComm() : overrides.getGpCogs();
        gpInput.setText(gp != null ? DateFormatter.formatPercent(gp) : "");
        String basis = overrides.getBasisName() != null ? overrides.getBasisName() : line.getBasisName();
        basisButton.setText(basis);
        formulaInput.setText(overrides.getFormula() != null ? overrides.getFormula() : line.getFormula());

        // At most one column group shows: ExtPrc shows unit and ext price, the two GP views show
        // the price and GP inputs, PrcFormula shows basis and formula, and any other view type
        // hides all six.
        boolean extPrice = viewType == OrderView.ViewType.ExtPrc;
        boolean gpView = viewType == OrderView.ViewType.PrcCogsGp || viewType == OrderView.ViewType.PrcCommGp;
        boolean formulaView = viewType == OrderView.ViewType.PrcFormula;
        unitPriceView.setVisibility(extPrice ? View.VISIBLE : View.GONE);
        extPriceView.setVisibility(extPrice ? View.VISIBLE : View.GONE);
        priceInput.setVisibility(gpView ? View.VISIBLE : View.GONE);
        gpInput.setVisibility(gpView ? View.VISIBLE : View.GONE);
        basisButton.setVisibility(formulaView ? View.VISIBLE : View.GONE);
        formulaInput.setVisibility(formulaView ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void configureViewActions() {
        super.configureViewActions();
        watchQtyInput(qtyInput, qtyUp, qtyDown);
        watchButton(noteButton);
        watchInput(priceInput);
        watchInput(gpInput);
        watchButton(basisButton);
        watchInput(formulaInput);
    }

    @Override
    protected int getViewEventId(@IdRes int viewId) {
        switch (viewId) {
            case R.id.qty_input:
                return 0;
            case R.id.note_button:
                return 1;
            case R.id.price_input:
                return 2;
            case R.id.gp_input:
                // Same test as in bind: the GP input reports 4 in the commission GP view and 3
                // otherwise, using the view type of the last bind.
                return viewType == OrderView.ViewType.PrcCommGp ? 4 : 3;
            case R.id.formula_input:
                return 5;
            case R.id.basis_button:
                return 6;
        }
        // Other ids fall back to the base, which reports nothing.
        return super.getViewEventId(viewId);
    }
}
