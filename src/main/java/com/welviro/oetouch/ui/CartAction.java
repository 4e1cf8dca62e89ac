package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

/**
 * Adds a non-stock item, described in the user's words, to the cart. Opened empty for a non-stock
 * request, or with the search text or scanned code of a product that was not found.
 */
public class CartAction extends PageFragment implements View.OnClickListener, TaskManager.TaskManagerCallbacks {

    public enum CartActionType {
        AddToCart
    }

    @UIOutlet(R.id.desc_input)
    private EditText descInput;
    @UIOutlet(R.id.add_button)
    private Button addButton;

    private CartActionType type = CartActionType.AddToCart;
    private String value;

    /**
     * Must be called before the view is created; the value fills in the description.
     */
    public void setTypeAndValue(CartActionType type, String value) {
        this.type = type;
        this.value = value;
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_nonstock);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.page_cart_action);
        InputUtils.configureInputs(getContext(), descInput);
        if (savedInstanceState == null) {
            descInput.setText(value);
        }
        addButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public void onClick(View v) {
        String description = UIUtils.getText(descInput).trim();
        if (description.isEmpty()) {
            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.msg_nonstock_desc_req);
            return;
        }
        switch (type) {
            case AddToCart:
                getTaskManager().startTask(CartManager.addNotFoundItem(description), 1);
                break;
        }
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        if (result.succeeded()) {
            showToast(R.string.msg_nonstock_added);
            getNavigator().navigateBack();
        } else {
            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, result.getError());
        }
    }
}
