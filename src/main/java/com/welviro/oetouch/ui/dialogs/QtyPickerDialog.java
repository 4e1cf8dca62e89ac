/*
 * Lets the user edit the quantity and unit of measure of one item at a time and step to
 * neighbouring items. The current item is held in a RetainerFragment under a fixed tag: showDialog
 * stores it there, and restoreState looks up the same retainer after recreation. updateItem swaps
 * the item and refreshViews redraws the views from it. The host supplies QtyPickerViewCallbacks
 * through QtyPickerCallbacksProvider, resolved in onActivityCreated; these callbacks return the
 * next or previous item and receive onQtyChanged. In onShow the buttons get this class as their
 * click listener, so every press applies the edit first and only Done closes the dialog.
 */
package com.welviro.oetouch.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.ui.OETActivity;
import com.welviro.oetouch.ui.views.QtyPickerView;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerItem;
import com.welviro.oetouch.ui.views.QtyPickerView.QtyPickerViewCallbacks;
import com.welviro.sdk.taskui.RetainerFragment;
import com.welviro.sdk.ui.dialogs.ListenerDialogFragment;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class QtyPickerDialog extends ListenerDialogFragment implements DialogInterface.OnShowListener, View.OnClickListener, TextView.OnEditorActionListener {

    public interface QtyPickerCallbacksProvider {
        QtyPickerView.QtyPickerViewCallbacks getQtyPickerCallbacks();
    }

    /**
     * The fixed tag is what lets restoreState find the retainer that showDialog filled.
     */
    private static final String RETAINER_TAG = "QtyPickerDialog_Item";

    private RetainerFragment itemStore;
    @UIOutlet(R.id.prod_img_view) private ImageView productImageView;
    @UIOutlet(R.id.prod_desc_view) private TextView descriptionView;
    @UIOutlet(R.id.qty_input) private EditText qtyInput;
    @UIOutlet(R.id.qty_uom) private TextView uomView;
    @UIOutlet(R.id.uom_picker) private Spinner uomPicker;

    /**
     * Pixel size for the product image. It is computed from 48dp in onCreateDialog before
     * refreshViews passes it to the image loader.
     */
    private int imageSize;

    private QtyPickerCallbacksProvider callbacksProvider;

    public static void showDialog(FragmentManager fm, QtyPickerItem item, String tag, QtyPickerCallbacksProvider provider) {
        // The item lives in the retainer, not in this fragment, so it survives while the dialog
        // itself is rebuilt.
        RetainerFragment retainer = RetainerFragment.findOrCreate(RETAINER_TAG, fm);
        retainer.setRetained(item);
        QtyPickerDialog dialog = new QtyPickerDialog();
        dialog.itemStore = retainer;
        // The provider is registered here and read back as callbacksProvider through getListener
        // in onActivityCreated.
        dialog.setListener(provider);
        dialog.show(fm, tag);
    }

    private void updateItem(QtyPickerItem item) {
        itemStore.setRetained(item);
        refreshViews();
    }

    private void applyQuantityChange() {
        // saves the quantity entered by the user if it has changed and notifies the callbacks, so they can act upon this information
        QtyPickerItem item = getCurrentItem();
        if (item != null) {
            // Starts from the current quantity, so empty or non-numeric text leaves the quantity
            // unchanged. For example, "" or "abc" throws and is ignored, while "-3" parses when
            // signed input is enabled.
            int newQty = item.quantity;
            try {
                newQty = Integer.parseInt(qtyInput.getText().toString());
            } catch (NumberFormatException ignore) {
            }

            String newUom = item.uom;
            // The spinner is consulted only when it is shown (more than one choice) and has a
            // selection. A position of -1 means nothing is selected, so the item's own unit is
            // kept.
            if (CollectionUtils.itemCount(item.uomChoices) > 1 && uomPicker.getSelectedItemPosition() >= 0) {
                newUom = (String) uomPicker.getSelectedItem();
            }

            // Callbacks fire only on a real change, so pressing Next without editing sends
            // nothing. The item is changed in place, and this is the same object the retainer
            // holds.
            if (newQty != item.quantity || StringUtils.notEqual(newUom, item.uom)) {
                item.quantity = newQty;
                item.uom = newUom;

                QtyPickerViewCallbacks callbacks = getCallbacks();
                if (callbacks != null) {
                    callbacks.onQtyChanged(item, true);
                }
            }
        }
    }

    private QtyPickerViewCallbacks getCallbacks() {
        // Returns null until onActivityCreated has set the provider, or when the host supplies
        // none. Every caller skips its work on null.
        return callbacksProvider != null ? callbacksProvider.getQtyPickerCallbacks() : null;
    }

    private QtyPickerItem getCurrentItem() {
        return (QtyPickerItem) itemStore.getRetained();
    }

    private void hideKeyboardAndDismiss() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // HIDE_IMPLICIT_ONLY leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(qtyInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        dismiss();
    }

    @SuppressLint("SetTextI18n")
    private void refreshViews() {
        QtyPickerItem item = getCurrentItem();
        if (item != null) {
            ImageLoader imageLoader = getImageLoader();
            if (imageLoader != null) {
                imageLoader.loadImage(item.imageUrl, productImageView, imageSize);
            } else {
                productImageView.setImageResource(R.drawable.ic_not_found);
            }
            descriptionView.setText(item.description);
            // The quantity text is overwritten on each refresh, so an edit survives an item switch
            // only because onClick applies it before navigating.
            qtyInput.setText(Integer.toString(item.quantity));
            // More than one unit choice shows the spinner; one or none shows the plain unit label
            // instead.
            if (CollectionUtils.itemCount(item.uomChoices) > 1) {
                uomView.setVisibility(View.GONE);
                uomPicker.setVisibility(View.VISIBLE);
                populateUomSpinner(item);
            } else {
                uomView.setVisibility(View.VISIBLE);
                uomPicker.setVisibility(View.GONE);
                uomView.setText(item.uom);
            }
        }
        else {
            // An empty retainer clears every field, so no values from an earlier item remain on
            // screen.
            productImageView.setImageResource(R.drawable.ic_not_found);
            descriptionView.setText(null);
            qtyInput.setText(null);
            uomView.setText(null);
            uomPicker.setVisibility(View.GONE);
        }
    }

    private ImageLoader getImageLoader() {
        Activity activity = getActivity();
        if (activity instanceof OETActivity) {
            return ((OETActivity)activity).getImageLoader();
        } else {
            return null;
        }
    }

    private void showNextItem() {
        QtyPickerViewCallbacks callbacks = getCallbacks();
        if (callbacks != null) {
            // A null result means there is no next item, and the dialog stays on the current one.
            QtyPickerItem nextItem = callbacks.getNextitem(getCurrentItem());
            if (nextItem != null) {
                updateItem(nextItem);
            }
        }
    }

    private void showPreviousItem() {
        QtyPickerViewCallbacks callbacks = getCallbacks();
        if (callbacks != null) {
            QtyPickerItem prevItem = callbacks.getPreviousItem(getCurrentItem());
            if (prevItem != null) {
                updateItem(prevItem);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        callbacksProvider = getListener(QtyPickerCallbacksProvider.class);
    }

    @Override
    public void onClick(View view) {
        // The edit is applied before navigating so that it lands on the item being left, not on
        // the one shown next.
        applyQuantityChange();

        // The tag is the DialogInterface button constant stored by setupButton; the cast unboxes
        // it from Integer.
        int buttonId = (int) view.getTag();
        switch (buttonId) {
            case DialogInterface.BUTTON_NEUTRAL:
                showNextItem();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                showPreviousItem();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                hideKeyboardAndDismiss();
                break;
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        restoreState(savedInstanceState);

        Activity activity = getActivity();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_qty_picker, null);
        UIUtils.connectUIOutlets(view, this);

        qtyInput.setOnEditorActionListener(this);

        // Signed input, and so negative quantities, is allowed only when credits can be used;
        // otherwise the layout's input type stays.
        if (SessionManager.canUseCredits()) {
            qtyInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        // Must be set before refreshViews, which passes it to the image loader.
        imageSize = UIUtils.dpToPixels(48, getActivity());
        refreshViews();

        // Null listeners here, because the real click handling is installed in onShow.
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).
                setPositiveButton(R.string.done, null).
                setNeutralButton(R.string.next, null).
                setNegativeButton(R.string.previous, null).
                create();

        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Any editor action, such as the keyboard's done key, applies the entry and closes the
        // dialog.
        applyQuantityChange();
        hideKeyboardAndDismiss();
        return true;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AlertDialog alert = (AlertDialog) dialog;
        // AlertDialog buttons exist only once the dialog is shown, so they are wired here.
        // Replacing their listeners stops Next and Previous from closing the dialog.
        setupButton(alert, DialogInterface.BUTTON_NEGATIVE);
        setupButton(alert, DialogInterface.BUTTON_NEUTRAL);
        setupButton(alert, DialogInterface.BUTTON_POSITIVE);

        // Selecting all the text makes typing replace the old quantity instead of appending to it.
        qtyInput.selectAll();
        UIUtils.requestFocus(qtyInput, getContext());
    }

    private void restoreState(Bundle savedInstanceState) {
        // Runs only on recreation; on first creation showDialog has already set itemStore.
        if (savedInstanceState != null) {
            // restore the item retainer created by showDialog
            FragmentManager fm = getFragmentManager();
            itemStore = RetainerFragment.findOrCreate(RETAINER_TAG, fm);
        }
    }

    private void setupButton(AlertDialog dialog, int buttonId) {
        Button button = dialog.getButton(buttonId);
        button.setTag(buttonId);
        button.setOnClickListener(this);
    }

    private void populateUomSpinner(QtyPickerItem item) {
        List<CharSequence> uomList = new ArrayList<>();
        // Stays at -1 when item.uom matches none of the choices, and then the spinner keeps its
        // default selection. For example, choices EA and CS with unit CS give index 1.
        int selectedIndex = -1;
        int index = 0;

        for (ProductUOMTable.UOM uom: item.uomChoices) {
            String uomName = uom.getUom();
            uomList.add(uomName);
            if (uomName.equals(item.uom)) {
                selectedIndex = index;
            }
            index++;
        }

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, uomList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        uomPicker.setAdapter(adapter);
        if (selectedIndex >= 0) {
            uomPicker.setSelection(selectedIndex);
        }
    }
}
