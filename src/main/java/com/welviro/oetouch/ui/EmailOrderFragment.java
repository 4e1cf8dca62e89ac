/*
 * Sends the order set through setOrderId by e-mail to addresses typed in, or picked in
 * PeopleActivity, along with comments. When the address field already holds text, an
 * ExistingEmailDialog asks whether to replace it or append, and its answer arrives in
 * onChoiceMade. Sending shows progress and starts a task under TASK_SEND_EMAIL. onTaskFinished
 * routes the result to onEmailSent, which hides progress and then either closes the page or shows
 * the error. The order id is the only field kept across recreation.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.dialogs.ExistingEmailDialog;
import com.welviro.oetouch.ui.dialogs.ExistingEmailDialog.EmailChoiceListener;
import com.welviro.oetouch.ui.people.PeopleActivity;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

/**
 * Fragment used to e-mail an order to one or more recipients.
 */
public class EmailOrderFragment extends PageFragment implements View.OnClickListener, TaskManager.TaskManagerCallbacks, EmailChoiceListener
{
    // Activity request code and task id
    private static final int RC_PEOPLE_PICKER = 0;
    /**
     * Task id matched in onTaskFinished to route the send result to onEmailSent.
     */
    private static final int TASK_SEND_EMAIL  = 1;
    @UIOutlet(R.id.title_view)
    private TextView vTitle;
    @UIOutlet(R.id.email_addr_input)
    private EditText vEmailInput;
    @UIOutlet(R.id.comments_input)
    private EditText vComments;
    @UIOutlet(R.id.people_button)
    private ImageButton vPeopleBtn;
    private String orderId;

    @Override
    protected void configureActionBar(ActionBarConfig cfg)
    {
        cfg.setTitleRes(R.string.title_email_order);
        cfg.setMenuRes(R.menu.email_order);
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        TaskManager mgr = getTaskManager();
        // Registers this fragment so that task results reach onTaskFinished.
        mgr.initManagerCallbacks(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK carrying a non-empty people-email extra changes the address field.
        if (resultCode == Activity.RESULT_OK)
        {
            String address = data.getStringExtra("people-email");
            if (!StringUtils.isNullOrEmpty(address))
            {
                // With text already present, the dialog decides how to merge the two; otherwise
                // the address fills the empty field and focus moves on to the comments.
                if (!StringUtils.isNullOrEmpty(vEmailInput.getText().toString()))
                    ExistingEmailDialog.show(getFragmentManager(), address, this);
                else
                {
                    vEmailInput.setText(address);
                    UIUtils.requestFocus(vComments, getContext());
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.people_button:
                openPeoplePicker();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restored in onCreate so that onCreateView can show the id in the title.
        if (savedInstanceState != null)
            orderId = savedInstanceState.getString("order_id");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View thisView = inflatePage(inflater, container, R.layout.page_email_order);

        Resources resources = getResources();
        // A null id fills the title placeholder with an empty string.
        vTitle.setText(resources.getString(R.string.section_email_order, ((orderId == null) ? "" : orderId)));
        vPeopleBtn.setOnClickListener(this);
        InputUtils.configureInputs(getContext(), vComments);
        UIUtils.requestFocus(vEmailInput, getContext());
        return thisView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_send_now:
                sendEmail();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A null or empty id is not stored, so it restores as null.
        if (!StringUtils.isNullOrEmpty(orderId))
            outState.putString("order_id", orderId);
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result)
    {
        switch (taskId)
        {
            case TASK_SEND_EMAIL:
                onEmailSent(result);
                break;
        }
    }

    @Override
    public void onChoiceMade(String email, boolean replaceExisting)
    {
        if (replaceExisting)
            vEmailInput.setText(email);
        else
        {
            String text = vEmailInput.getText().toString() + ", " + email;
            vEmailInput.setText(text);
        }
        UIUtils.requestFocus(vComments, getContext());
    }

    /*
     * Helper method called when the send email task has finished.
     */
    private void onEmailSent(NovoTaskResult result)
    {
        hideProgress();
        if (result.succeeded())
        {
            showToast(R.string.toast_email_sent, false);
            getNavigator().navigateBack();
        }
        else
            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, result.getError());
    }

    /*
     * Helper method to open the People Picker used to select a
     * recipient.
     */
    private void openPeoplePicker()
    {
        Intent pickerIntent = new Intent(getActivity(), PeopleActivity.class);
        startActivityForResult(pickerIntent, RC_PEOPLE_PICKER);
    }

    private void sendEmail()
    {
        // Without an order id the send request is dropped and no message is shown.
        if (StringUtils.isNullOrEmpty(orderId))
            return;

        UIUtils.clearFocus(vEmailInput, getActivity());
        UIUtils.clearFocus(vComments, getActivity());

        String email = vEmailInput.getText().toString();
        String comments = vComments.getText().toString();
        // Only emptiness is checked here; the address text, including any comma-joined list, goes
        // to OrderManager exactly as typed.
        if (StringUtils.isNullOrEmpty(email))
            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.msg_email_req);
        else
        {
            // The progress shown here is hidden in onEmailSent whatever the outcome.
            showProgress(R.string.message_sending_email);
            getTaskManager().startTask(OrderManager.sendOrderEmail(orderId, email, comments), TASK_SEND_EMAIL);
        }
    }
}
