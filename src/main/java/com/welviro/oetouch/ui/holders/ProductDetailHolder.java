/*
 * Exposes the product detail row's text views as public fields for callers to fill, with no
 * binding logic of its own.
 */
package com.welviro.oetouch.ui.holders;

import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.sdk.util.UIOutlet;

public class ProductDetailHolder extends BaseRowHolder {

    @UIOutlet(R.id.prd_desc_view)
    public TextView productDescView;

    @UIOutlet(R.id.upc_view)
    public TextView upcView;

    @UIOutlet(R.id.epn_view)
    public TextView epnView;

    @UIOutlet(R.id.cat_num_view)
    public TextView catNumView;

    @UIOutlet(R.id.nstk_msg_view)
    public TextView nonstockMsgView;

    /**
     * Uses the cust_po_view id, the same id that other holders use for their PO or part number
     * line.
     */
    @UIOutlet(R.id.cust_po_view)
    public TextView customerPartNumberView;

    public ProductDetailHolder(View convertView) {
        super(convertView);
    }
}
