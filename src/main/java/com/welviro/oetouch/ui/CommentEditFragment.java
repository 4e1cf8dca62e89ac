/*
 * Lets the user edit a comment for one of three targets: a cart order comment, a cart item
 * comment, or a line of the order open in OrderEditActivity. Which target applies is set by the
 * start method called before the view is built. The fields those methods set drive the title, the
 * action bar extras and the save path, and they are put into saved state and read back in
 * onCreateView. Cart edits are saved by a background task whose result returns in onTaskFinished,
 * while line edits are written straight onto the in-memory OrderLine. Standard comments of the
 * session user can be picked from a dialog to replace the typed text.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.OrderLine;
import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.oetouch.ui.dialogs.SingleChoiceDialog;
import com.welviro.oetouch.ui.orderedit.OrderEditActivity;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.util.Collections;
import java.util.List;

/**
 * Fragment used to edit the comment of an order, a cart item or an order line.
 */
public class CommentEditFragment extends PageFragment implements TaskManager.TaskManagerCallbacks,
        SingleChoiceDialog.OptionSelectedListener
{
    /**
     * Sentinels: a linePos of POS_NONE means no order line is being edited, and a cartId of
     * CART_NONE means no cart entry; isEditingLine tests only linePos.
     */
    private static final int POS_NONE         = -1;
    private static final int CART_NONE        = -1;
    /**
     * Task id handed to the task manager and matched again in onTaskFinished.
     */
    private static final int TASK_UPDATE_CART = 1;
    @UIOutlet(R.id.title_view)
    private TextView vTitle;
    @UIOutlet(R.id.cmt_input)
    private EditText vComment;
    private long    cartId   = CART_NONE;
    private int     linePos  = POS_NONE;
    private String  itemDesc;
    private String  itemComment;
    private boolean orderComment;

    @Override
    protected void configureActionBar(ActionBarConfig cfg)
    {
        cfg.setTitleRes(R.string.comments_label);
        cfg.setMenuRes(R.menu.edit_item_cmts);

        // Line editing adds search and a close icon to the bar; cart edits keep only the title and
        // menu.
        if (isEditingLine())
        {
            cfg.setShowSearch(true);
            cfg.setRightIconRes(R.drawable.ic_close);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        TaskManager mgr = getTaskManager();
        // Registers this fragment so that finished tasks are delivered to onTaskFinished.
        mgr.initManagerCallbacks(this);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View thisView = inflatePage(inflater, container, R.layout.page_edit_item_cmts);
        // Restored values replace whatever a start method set, and a key missing from the bundle
        // falls back to the same sentinel or default.
        if (savedInstanceState != null)
        {
            cartId = savedInstanceState.getLong("cart_id", CART_NONE);
            linePos = savedInstanceState.getInt("line_pos", POS_NONE);
            itemDesc = savedInstanceState.getString("item_desc");
            itemComment = savedInstanceState.getString("item_cmt");
            orderComment = savedInstanceState.getBoolean("order_cmt", false);
        }
        // Cap length of item description shown in the title
        if (orderComment)
            itemDesc = getResources().getString(R.string.title_order_cmt);
        else
        {
            // An item with no description gets the product heading, and longer text is cut: a
            // 50-character description keeps only its first 35 characters. The order-comment
            // branch always shows its fixed title instead.
            if (itemDesc == null)
                itemDesc = getResources().getString(R.string.hdg_product);

            if (itemDesc.length() > 35)
                itemDesc = itemDesc.substring(0, 35);
        }

        InputUtils.configureInputs(getContext(), vComment);
        vTitle.setText(StringUtils.emptyIfNull(itemDesc));
        vComment.setText(StringUtils.emptyIfNull(itemComment));
        UIUtils.requestFocus(vComment, getContext());
        return thisView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                if (isEditingLine())
                {
                    getNavigator().navigateBack();
                    break;
                }

            case R.id.menu_std_cmt:
                showStandardComments();
                break;
            case R.id.menu_done:
                saveComment();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_std_cmt);
        if (item != null)
            item.setVisible(CollectionUtils.hasItems(getStandardComments()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the key for the active target is stored, so the other one restores as its sentinel.
        // The comment is read from the text box, which keeps unsaved typing across recreation.
        if (isEditingLine())
            outState.putInt("line_pos", linePos);
        else
            outState.putLong("cart_id", cartId);
        outState.putString("item_desc", itemDesc);
        outState.putString("item_cmt", vComment.getText().toString());
        outState.putBoolean("order_cmt", orderComment);
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result)
    {
        switch (taskId)
        {
            case TASK_UPDATE_CART:
                // Success closes the page; on failure the page stays open with the typed text and
                // an error dialog.
                if (result.succeeded())
                    getNavigator().navigateBack();
                else
                    OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.err_upd_line_cmt);
                break;
        }
    }

    @Override
    public void handleNavigation(NavigationRequest request)
    {
        UIUtils.clearFocus(vComment, getContext());
        request.continueNavigation();
    }

    @Override
    public void onOptionSelected(String tag, int which)
    {
        List<String> standardComments = getStandardComments();
        // The list is read again from the session, and an index outside it only refocuses the box.
        // A valid choice replaces the whole text and puts the cursor after its last character.
        if (which >= 0 && which < standardComments.size())
        {
            String text = standardComments.get(which);
            vComment.setText(text);
            vComment.setSelection(text.length());
        }

        UIUtils.requestFocus(vComment, getContext());
    }

    /**
     * Must run before the view is created, because onCreateView reads these fields. itemDesc is
     * cleared since order comments take their title from resources.
     */
    public void startOrderComment(long cartId, String initialComment)
    {
        this.linePos = POS_NONE;
        this.cartId = cartId;
        this.itemDesc = null;
        this.itemComment = initialComment;
        this.orderComment = true;
    }

    public void startItemComment(long cartId, String itemDesc, String itemComment)
    {
        this.linePos = POS_NONE;
        this.cartId = cartId;
        this.itemDesc = itemDesc;
        this.itemComment = itemComment;
        this.orderComment = false;
    }

    /**
     * orderLine is the index into the order's line list, and findEditedLine uses the same index to
     * find the line again on save. A line flagged as an order comment line shows the order-comment
     * title.
     */
    public void startLineComment(int orderLine, OrderLine line)
    {
        this.cartId = CART_NONE;
        this.linePos = orderLine;
        this.itemDesc = line.getProductDescription();
        this.itemComment = line.getLineOverrides().getProductComment();
        this.orderComment = line.isOrderCommentLine();
    }

    private boolean isEditingLine()
    {
        return (linePos >= 0);
    }

    /**
     * Does nothing when there are no standard comments; onPrepareOptionsMenu hides the menu entry
     * in that case too.
     */
    private void showStandardComments()
    {
        List<String> commentList = getStandardComments();
        if (!CollectionUtils.hasItems(commentList))
            return;

        UIUtils.clearFocus(vComment, getContext());
        SingleChoiceDialog.showWithOptions(getFragmentManager(), R.string.std_cmts, commentList, -2, "std_cmts", this);
    }

    private void saveComment()
    {
        // Line edits set the comment on the OrderLine held by the host's order release and go back
        // without any task. If the line can no longer be found, the same error as a failed cart
        // update is shown.
        if (isEditingLine())
        {
            OrderLine orderLine = findEditedLine();
            if (orderLine == null)
                OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, R.string.err_upd_line_cmt);
            else
            {
                orderLine.getLineOverrides().setProductComment(vComment.getText().toString());
                getNavigator().navigateBack();
            }
        }
        else
        {
            // Order comments go through updateCommentAndDescription and item comments through
            // updateComment, both keyed by cartId.
            NovoTask task = (orderComment)
                    ? CartManager.updateCommentAndDescription(cartId, vComment.getText().toString())
                    : CartManager.updateComment(cartId, vComment.getText().toString());
            getTaskManager().startTask(task, TASK_UPDATE_CART);
        }
    }

    private OrderLine findEditedLine()
    {
        // Stays null unless the host is an OrderEditActivity whose presenter holds an order
        // release with a line at linePos.
        OrderLine ret = null;
        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof OrderEditActivity)
        {
            OrderRelease orderRelease = ((OrderEditActivity) hostActivity).getPresenter().getOrderRelease();
            if (orderRelease != null)
            {
                List<OrderLine> lines = orderRelease.getOrderLines();
                if (lines != null && linePos >= 0 && linePos < lines.size())
                    ret = lines.get(linePos);
            }
        }
        return ret;
    }

    private List<String> getStandardComments()
    {
        // Never returns null: with no session user, or a comment list that fails hasItems, the
        // result is an empty list, so callers use size() without a null check.
        List<String> ret = null;
        User user = SessionManager.getUser();
        if (user != null)
        {
            List<String> standardComments = user.getStandardComments();
            if (CollectionUtils.hasItems(standardComments))
                ret = standardComments;
        }
        return ((ret != null) ? ret : Collections.<String>emptyList());
    }
}
