/*
 * Shows one stored photo: its taken time, a thumbnail and an editable description, loaded through
 * a cursor loader keyed by photoId. Sending runs a chain of steps. First the description is saved
 * as a task; on success an email intent with the image is started for a result. When that activity
 * returns, the photo's sent time is recorded as a second task. Task results come back through
 * onTaskFinished and are routed by task id. Leaving the page also saves the description through
 * the navigation request. photoId survives recreation through the saved state bundle.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.FeedbackEmailBuilder;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.oetouch.managers.PhotoManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.io.File;
import java.util.Date;

public class PhotoDetailsFragment extends PageFragment implements LoaderManager.LoaderCallbacks<Cursor>, TaskManager.TaskManagerCallbacks
{
	/**
	 * Task ids that onTaskFinished uses to tell the sent-time update from the description save.
	 */
	private static final int TASK_ID_SEND_PHOTO = 1;
	private static final int TASK_ID_SAVE_DESCRIPTION = 2;

	@UIOutlet(R.id.title_view) private TextView titleView;
	@UIOutlet(R.id.photo_thumb_view) private ImageView thumbView;
	@UIOutlet(R.id.photo_desc_input) private EditText descriptionInput;

	private String photoPath;
	/**
	 * -1 means no photo is set; the loader is started only for ids of 0 or more.
	 */
	private long photoId = -1;

	@Override
	protected void configureActionBar(ActionBarConfig builder)
	{
		builder.setTitleRes(R.string.title_photo_details);
		builder.setMenuRes(R.menu.photo_details);
	}

	@Override
	public void handleNavigation(NavigationRequest request)
	{
		String desc = descriptionInput.getText().toString();
		NovoTask task = PhotoManager.updateDescriptionTask(photoId, desc);
		request.runTask(task, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Task callbacks are registered on every activity creation, so results of tasks started
		// before recreation can still reach this page.
		if (photoId >= 0)
			getLoaderManager().initLoader(0, null, this);

		getTaskManager().initManagerCallbacks(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 0 is the email intent started by emailPhoto. The result code is not
		// checked, so the sent time is recorded whenever that activity returns.
		switch (requestCode)
		{
			case 0:
				sendPhotoRequest();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A restored value replaces any id set through setPhotoId before onCreate.
		if (savedInstanceState != null)
			photoId = savedInstanceState.getLong("photo_id", -1);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		View view = inflatePage(inflater, parent, R.layout.page_photo_details);

		// The thumbnail target is 128 dp converted to pixels for the current screen, so images
		// load at roughly display size.
		int thumbSizePx = UIUtils.dpToPixels(128, getActivity());
		getImageLoader().setImageSize(thumbSizePx);

		InputUtils.configureInputs(getContext(), descriptionInput);

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_send_email:
				saveDescription();
				return true;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putLong("photo_id", photoId);
	}

	@Override
	public void onTaskFinished(int taskId, NovoTaskResult result)
	{
		switch (taskId)
		{
			case TASK_ID_SAVE_DESCRIPTION:
				onSendResult(result);
				break;

			case TASK_ID_SEND_PHOTO:
				showTaskError(result);
				break;
		}
	}

	public void setPhotoId(long id)
	{
		photoId = id;
	}

	// Implementation

	private void emailPhoto()
	{
		if (StringUtils.isNullOrEmpty(photoPath))
			return;

		User user = SessionManager.getUser();
		if (user == null)
			return;

		Uri imgUri;

		// A path that is already a content URI from the app's file provider, or any path on API 15
		// and below, is parsed as is. Newer versions need a FileProvider URI for a plain file
		// path.
		if (photoPath.startsWith("content://com.welviro.oetouch.provider.fileProvider") || Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			imgUri = Uri.parse(photoPath);
		}
		else
		{
			try
			{
				String authority = "com.welviro.oetouch.provider.fileProvider";

				File file = new File(photoPath);
				imgUri = FileProvider.getUriForFile(getContext(), authority, file);
			}
			catch (Throwable t)
			{
				String message = "This app does not have permission to email this photo.  Please retake the photo and try again.";
				OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, message);
				return;
			}
		}

		String subject = getResources().getString(R.string.send_photo_subject);

		String content = FeedbackEmailBuilder.buildBody(user, descriptionInput.getText());

		Intent intent = CommunicationIntents.buildEmailIntent(user.getFeedbackEmail(), subject, content, imgUri);

		// Starting for a result is what triggers onActivityResult, which records the sent time.
		startActivityForResult(intent, 0);
	}

	private void onSendResult(NovoTaskResult result)
	{
		// The email is composed only after the description save succeeds, so the body carries the
		// saved text.
		if (result.failed())
			OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, result.getError());
		else
			emailPhoto();
	}

	private void saveDescription()
	{
		NovoTask task = PhotoManager.updateDescriptionTask(photoId, descriptionInput.getText().toString());
		getTaskManager().startTask(task, TASK_ID_SAVE_DESCRIPTION);
	}

	private void sendPhotoRequest()
	{
		NovoTask task = PhotoManager.updateSentTimeTask(photoId, new Date());
		getTaskManager().startTask(task, TASK_ID_SEND_PHOTO);

		showToast(R.string.toast_photo_sent);
	}

	private void showTaskError(NovoTaskResult result)
	{
		if (result.failed())
			OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, result.getError());
	}

	@Override
	@NonNull
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Falls back to an empty cursor, so onLoadFinished then finds no row and clears photoPath.
		if (photoId >= 0)
			return PhotoManager.newPhotoLoader(getActivity(), photoId);

		return NovoLoader.emptyCursorLoader(getContext());
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader)
	{
		titleView.setText(null);
		thumbView.setImageDrawable(null);
		descriptionInput.setText(null);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor)
	{
		Date takenTime = null;
		String desc = null;
		photoPath = null;

		// Columns 1, 2 and 3 hold the path, the description and the taken time in epoch
		// milliseconds. With no row, all three stay null and emailPhoto later returns early on the
		// null path.
		if (cursor.moveToFirst())
		{
			photoPath = cursor.getString(1);
			desc = cursor.getString(2);
			takenTime = new Date(cursor.getLong(3));
		}

		Resources res = getResources();
		// takenTime may be null here when the cursor had no row, and is passed to the formatter as
		// is.
		String takenTimeDisplay = DateFormatter.formatDateTime(takenTime);
		String title = res.getString(R.string.msg_taken_time, takenTimeDisplay);

		titleView.setText(title);

		getImageLoader().loadImage(photoPath, thumbView);
		descriptionInput.setText(desc);
	}
}
