/*
 * Shows read-only text for one OrderLine: either an order comment, or the line's product comment
 * and serial numbers. show hands the OrderLine in directly. It is saved as a Parcelable under
 * "order_line" and read back in onCreateDialog. That method fills two heading/text pairs and hides
 * the second pair when only one block of text applies.
 */
package com.welviro.oetouch.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

public class OrderLineCommentsDialog extends DialogFragment {

    @UIOutlet(R.id.heading1)
    private TextView headingView;

    @UIOutlet(R.id.comment1)
    private TextView commentView;

    @UIOutlet(R.id.heading2)
    private TextView serialHeadingView;

    @UIOutlet(R.id.comment2)
    private TextView serialCommentView;

    private OrderLine orderLine;

    public static void show(FragmentManager fm, OrderLine orderLine) {
        OrderLineCommentsDialog dlg = new OrderLineCommentsDialog();
        dlg.orderLine = orderLine;
        dlg.show(fm, "order_line_cmts_dialog");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // orderLine must be non-null by this point, coming from show or from the saved state,
        // because it is dereferenced below without a check.
        if (savedInstanceState != null) {
            this.orderLine = savedInstanceState.getParcelable("order_line");
        }

        Context ctx = getContext();
        View contentsView = LayoutInflater.from(ctx)
                .inflate(R.layout.dialog_order_line_cmts, null, false);
        UIUtils.connectUIOutlets(contentsView, this);

        boolean hasProdCmt = !StringUtils.isNullOrEmpty(this.orderLine.getProductComment());
        boolean hasSerialNums = !StringUtils.isNullOrEmpty(this.orderLine.getSerialNumbers());

        // An order comment line shows its product description as the comment and ignores any
        // product comment or serial numbers.
        if (this.orderLine.isOrderCommentLine()) {
            this.headingView.setText(R.string.title_order_cmt);
            this.commentView.setText(this.orderLine.getProductDescription());
            this.serialHeadingView.setVisibility(View.GONE);
            this.serialCommentView.setVisibility(View.GONE);
        } else if (hasProdCmt && hasSerialNums) {
            this.headingView.setText(R.string.title_line_cmts);
            this.commentView.setText(this.orderLine.getProductComment());
            this.serialHeadingView.setText(R.string.title_serial_nums);
            this.serialCommentView.setText(this.orderLine.getSerialNumbers());
        } else if (hasProdCmt) {
            this.headingView.setText(R.string.title_line_cmts);
            this.commentView.setText(this.orderLine.getProductComment());
            this.serialHeadingView.setVisibility(View.GONE);
            this.serialCommentView.setVisibility(View.GONE);
        } else if (hasSerialNums) {
            this.headingView.setText(R.string.title_serial_nums);
            this.commentView.setText(this.orderLine.getSerialNumbers());
            this.serialHeadingView.setVisibility(View.GONE);
            this.serialCommentView.setVisibility(View.GONE);
        } else {
            this.headingView.setText(R.string.title_line_cmts);
            this.commentView.setText("");
            this.serialHeadingView.setVisibility(View.GONE);
            this.serialCommentView.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(contentsView);
        // With a null listener, the OK button only closes the dialog.
        builder.setPositiveButton(R.string.ok, null);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if (this.orderLine != null) {
            outstate.putParcelable("order_line", this.orderLine);
        }
    }
}
