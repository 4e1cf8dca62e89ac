/*
 * Edits the shipping instructions and internal notes of the controller's header edit.
 * onActivityCreated takes the edited overrides from OrderEditActivity's presenter and fills the
 * inputs on first creation. handleNavigation writes changed text back before navigation goes on,
 * and customers never see or change the notes.
 */
package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.OrderOverrides;
import com.welviro.oetouch.ui.PageFragment;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

/**
 * Edits the shipping instructions and, for staff, the internal notes of the header edit in
 * progress (ShipInfoFragment's). The text is kept when the page is left.
 */
public class EditNoteFragment extends PageFragment {

    @UIOutlet(R.id.instrs_input)
    private EditText instrsInput;
    @UIOutlet(R.id.notes_heading)
    private View notesHeading;
    @UIOutlet(R.id.notes_input)
    private EditText notesInput;

    /**
     * Taken from the presenter in onActivityCreated; it is null when there is no header edit, and
     * then nothing is read or written.
     */
    private OrderOverrides overrides;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflatePage(inflater, container, R.layout.page_order_edit_note);
        if (SessionManager.isCustomer()) {
            notesHeading.setVisibility(View.GONE);
            notesInput.setVisibility(View.GONE);
        }
        InputUtils.configureInputs(getContext(), instrsInput, notesInput);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        overrides = ((OrderEditActivity) getActivity()).getPresenter().getEditedOverrides();
        // Only on first creation; after a restore, the EditTexts keep their own saved text.
        if (savedInstanceState == null && overrides != null) {
            instrsInput.setText(overrides.getShippingInstructions());
            // Filled even for customers, although the notes input is hidden for them.
            notesInput.setText(overrides.getInternalNotes());
        }
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_edit_note);
    }

    @Override
    public void handleNavigation(NavigationRequest request) {
        UIUtils.hideKeyboard(this);
        // Text is stored only when it was changed, so an empty box leaves an unset value unset.
        if (overrides != null) {
            String instrs = UIUtils.getText(instrsInput);
            // Null is compared as empty, so an unset value and an empty box match and nothing is
            // written, while any edit is stored, even clearing to empty.
            if (!instrs.equals(StringUtils.emptyIfNull(overrides.getShippingInstructions()))) {
                overrides.setShippingInstructions(instrs);
            }
            String notes = UIUtils.getText(notesInput);
            // Customers' notes are never written, since their notes input is hidden.
            if (!SessionManager.isCustomer() && !notes.equals(StringUtils.emptyIfNull(overrides.getInternalNotes()))) {
                overrides.setInternalNotes(notes);
            }
        }
        // Navigation always continues once the overrides are updated.
        request.continueNavigation();
    }
}
