/*
 * Lists the stored photos from a cursor loader, adds new photos from the camera and deletes the
 * ones the user checks. Adding runs from the menu through a camera permission check (request code
 * 2) to the camera activity (request code 0), which writes to capturedUri; on return the image is
 * resized into croppedUri and import task 1 is started, and its result reloads the list and opens
 * the new photo's detail page. Deleting maps the checked list positions to photo ids through the
 * cursor and runs task 2. Both URIs are kept in the saved bundle so they outlive a recreation of
 * the page while the camera activity is in front.
 */
package com.welviro.oetouch.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.oetouch.IdRegistry;
import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.PhotoManager;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.oetouch.util.image.ImageResizer;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Photo history page
 */
public class PhotoHistoryPage extends PageFragment
        implements
        AdapterView.OnItemClickListener,
        CheckableActionListView.OnCheckableActionListener,
        SimpleCursorAdapter.ViewBinder,
        LoaderManager.LoaderCallbacks<Cursor>,
        TaskManager.TaskManagerCallbacks {

    @UIOutlet(R.id.title_view)
    private TextView titleView;

    @UIOutlet(R.id.list_view)
    private CheckableActionListView listView;

    /**
     * Created with no cursor; the loader supplies one in onLoadFinished.
     */
    private SimpleCursorAdapter adapter;

    /**
     * File the camera writes into, made in launchCamera and cleared once the capture has been
     * handled or cancelled.
     */
    private Uri capturedUri;
    /**
     * Target for the resized copy of the captured image, made in handleCaptureResult and cleared
     * after the import starts.
     */
    private Uri croppedUri;

    @Override
    public boolean onPrepareCheckableAction(Menu menu, List<Integer> itemPositions) {
        return false;
    }

    @Override
    public boolean onCheckableActionClick(@MenuRes int menuId,
                                          List<Integer> itemPositions) {

       // Only the delete item of R.menu.delete_item_context is handled; other ids are reported as
       // not handled.
       if (menuId != R.id.menu_delete) {
           return false;
       }

       deletePhotos(itemPositions);
       return true;
    }

    @Override
    public void onCheckableActionsDismissed() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 feeds the adapter; the task callbacks receive the results of import (1) and
        // delete (2).
        getLoaderManager().initLoader(0, null, this);
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflatePage(inflater, container,
                R.layout.simple_titled_list_checkable, R.id.content_host);

        // The URIs are restored here, before any activity or permission result can need them.
        if (savedInstanceState != null) {
            String capturedUriStr = savedInstanceState.getString("captured_uri");
            if (capturedUriStr != null) {
                capturedUri = Uri.parse(capturedUriStr);
            }

            String croppedUriStr = savedInstanceState.getString("cropped_uri");
            if (croppedUriStr != null) {
                croppedUri = Uri.parse(croppedUriStr);
            }
        }

        // Thumbnails are 48 dp, set on the shared image loader before any row binds.
        int thumbSize = UIUtils.dpToPixels(48, getActivity());
        getImageLoader().setImageSize(thumbSize);

        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Checking rows brings up the delete menu, with callbacks on this page.
        listView.configureCheckableActions(R.menu.delete_item_context, this);

        // Assign initial values to views
        titleView.setText(R.string.section_photo_hist);

        // Configure the content host
        ContentHost contentHost = getContentHost();
        contentHost.setEmptyCaption(R.string.no_photos_found);
        contentHost.setEmptyImage(R.drawable.ic_photos_empty);
        contentHost.setContentSource(adapter);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (capturedUri != null) {
            outState.putString("captured_uri", capturedUri.toString());
        }

        if (croppedUri != null) {
            outState.putString("cropped_uri", croppedUri.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() != R.id.menu_new_photo) {
            return super.onOptionsItemSelected(item);
        }

        checkCameraPermission();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 0 matches startActivityForResult in launchCamera; the returned intent is not used,
        // since the image is already at capturedUri.
        if (requestCode == 0) {
            handleCaptureResult(resultCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Code 2 matches requestPermissions in checkCameraPermission; other codes go to the base
        // class.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty result array counts as a denial, the same as an explicit refusal.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            showCameraDisallowed();
        }
    }

     //region Item Click handler

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cursor is null until the first load, and moveToPosition fails for a position past
        // its end; either way the tap is ignored.
        Cursor cursor = adapter.getCursor();
        if (cursor == null
                || !cursor.moveToPosition(position)) {

            return;
        }

        // Column 0 is read as the photo id; a negative id opens nothing.
        long photoId = cursor.getLong(0);
        if (photoId < 0) {
            return;
        }

        openPhotoDetail(photoId);
    }

    //endregion

    //region ViewBinder implementation

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Handles the three views mapped in createAdapter; it returns true for every view, so the
        // adapter never applies its own default binding.
        switch (view.getId()) {
            case R.id.photo_thumb_view: {
                String photoUri = cursor.getString(columnIndex);

                ImageLoader imageLoader = getImageLoader();
                ImageView thumbView = (ImageView)view;

                imageLoader.loadImage(photoUri, thumbView);
                break;
            }

            case R.id.taken_time_view: {
                // taken_time is milliseconds since the epoch, shown as a short date and time
                // through R.string.msg_taken_time.
                long timeTaken = cursor.getLong(columnIndex);
                Date timeTakenValue = new Date(timeTaken);
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

                Resources res = getResources();
                String dateText = dateFormat.format(timeTakenValue);
                String formattedText = res.getString(R.string.msg_taken_time, dateText);

                TextView timeTakenView = (TextView)view;
                timeTakenView.setText(formattedText);
                break;
            }

            case R.id.sent_time_view: {
                long sentTime = cursor.getLong(columnIndex);
                String sentText;

                // A sent_time of 0 or less means the photo has not been sent, so, for example, 0
                // shows the not-sent message instead of a date.
                if (sentTime > 0) {
                    Date sentDate = new Date(sentTime);
                    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                    sentText = getResources().getString(R.string.msg_sent_time, dateFormat.format(sentDate));
                }
                else {
                    sentText = getResources().getString(R.string.msg_not_sent);
                }

                TextView sentTimeView = (TextView)view;
                sentTimeView.setText(sentText);
                break;
            }
        }

        return true;
    }

    //endregion

    //region Cursor Loader handlers

    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // No loading indicator is started for this loader; results go straight to the adapter.
        return PhotoManager.newAllPhotosLoader(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // swapCursor hands back the old cursor without closing it; the loader owns and closes its
        // cursors.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        adapter.swapCursor(null);
    }

    //endregion

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_photos);
        config.setMenuRes(R.menu.photos);
    }

    private SimpleCursorAdapter createAdapter() {
        // Columns and view ids pair by index: uri to the thumbnail, taken_time and sent_time to
        // their text views; each goes through setViewValue.
        String[] fromColumns = { "uri", "taken_time", "sent_time" };
        int[] toViews = { R.id.photo_thumb_view, R.id.taken_time_view, R.id.sent_time_view };

        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.list_item_photo, null, fromColumns, toViews, 0);

        adapter.setViewBinder(this);
        return adapter;
    }

    private void checkCameraPermission() {

        // Any result other than granted, denied included, falls into the default branch.
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        switch (result) {
            case PackageManager.PERMISSION_GRANTED: {
                launchCamera();
                break;
            }

            default: {
                // The return of IdRegistry.registerId(2) decides the path: true sends a system
                // request with code 2, answered in onRequestPermissionsResult, and false shows the
                // disallowed message at once.
                boolean canShowRationale = IdRegistry.registerId(2);
                if (canShowRationale) {
                    requestPermissions(new String[] { Manifest.permission.CAMERA }, 2);
                }
                else {
                    showCameraDisallowed();
                }
            }
        }
    }

    private void launchCamera() {

        FragmentActivity activity = getActivity();
        // A fresh URI on each launch replaces any earlier one; it is saved in onSaveInstanceState
        // until the result arrives.
        capturedUri = PhotoManager.createImageUri(activity);

        // Zero means the camera was launched; otherwise it holds the message to show, the capture
        // message when no camera intent is available or the storage message when no URI could be
        // made.
        int errorId;
        if (capturedUri != null) {
            // Launch the capture image intent
            Intent captureIntent = CommunicationIntents.buildImageCaptureIntent(activity, capturedUri);
            if (captureIntent != null) {
                startActivityForResult(captureIntent, 0);
                errorId = 0;
            }
            else {
                errorId = R.string.msg_no_photo_capture;
            }
        }
        else {
            errorId = R.string.msg_no_photo_storage;
        }

        if (errorId != 0) {
            // Show an error message
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_capture_error, errorId);
        }
    }

    private void showCameraDisallowed() {
        // Show the dialog on a later pass of the UI loop
        listView.post(new Runnable() {
            @Override
            public void run() {

                OptionDialog.showErrorMessage(
                        getFragmentManager(),
                        OptionDialog.NO_TEXT,
                        R.string.photos_camera_disallowed);
            }
        });
    }

    private void handleCaptureResult(int resultCode) {
        // A cancelled or failed capture forgets capturedUri and imports nothing.
        if (resultCode != Activity.RESULT_OK) {
            capturedUri = null;
            return;
        }

        // If no second URI can be made, the storage error is shown and capturedUri is not cleared.
        croppedUri = PhotoManager.createImageUri(getActivity());
        if (croppedUri != null) {
            // The captured image is resized into croppedUri with a limit of 640.
            boolean resizeSuccess = ImageResizer.resize(capturedUri, croppedUri,
                                                        640, getContext());

            // The original is deleted only when the resize succeeded; if it failed, the original
            // itself is imported below and kept.
            if (resizeSuccess && capturedUri != null) {
                // Delete the original image
                PhotoManager.deletePhotoFile(capturedUri, getActivity().getContentResolver());
            }

            // Import the captured photo
            startImport(resizeSuccess ? croppedUri : capturedUri);
            // Both URIs are cleared once the import is under way, so a later state save no longer
            // carries them.
            capturedUri = null;
            croppedUri = null;
        }
        else {
            // Show an error message
            OptionDialog.showErrorMessage(
                    getFragmentManager(),
                    R.string.title_capture_error,
                    R.string.msg_no_photo_storage);
        }
    }

    private void startImport(Uri importUri) {
        NovoTask task = PhotoManager.addPhotoTask(importUri);
        // Task id 1 sends the result to handleImportResult; no loading indicator is shown during
        // the import.
        getTaskManager().startTask(task, 1);
    }

    private void handleImportResult(NovoTaskResult result) {
        if (result.succeeded()) {
            // A photo was imported successfully. Reload the photos list and navigate to the new photo.
            getLoaderManager().restartLoader(0, null, this);
            getFragmentManager().executePendingTransactions();
            // The task's value is taken as the new photo's id; a null value is ignored by
            // openPhotoDetail.
            openPhotoDetail((Long) result.getValue());
        }
        else {
            // The dialog text comes from the task's own error.
            OptionDialog.showErrorMessage(
                    getFragmentManager(),
                    R.string.title_capture_error,
                    result.getError());
        }
    }

    private void handleDeleteResult(NovoTaskResult result) {
        // On success the indicator started in deletePhotos stops; on failure it is replaced by an
        // error message.
        if (result.succeeded()) {
            getContentHost().stopLoading();
            showToast(R.string.toast_photos_deleted);
        }
        else {
            getContentHost().setContentLoadingFailed(R.string.title_delete_photo_error);
        }
    }

    /**
     * Takes a boxed Long so that a null id from an import result can be skipped.
     */
    private void openPhotoDetail(Long photoId) {
        if (photoId == null) {
            return;
        }

        PhotoDetailsFragment photoDetail = new PhotoDetailsFragment();
        photoDetail.setPhotoId(photoId);

        getNavigator().pushPage(photoDetail);
    }

    private void deletePhotos(List<Integer> itemPositions) {
        Cursor cursor = adapter.getCursor();
        if (cursor == null) {
            return;
        }

        List<Long> photoIds = new ArrayList<>();
        // Positions that no longer fit in the cursor are skipped; each remaining row gives its id
        // from column 0.
        for (Integer position : itemPositions) {
            if (cursor.moveToPosition(position)) {
                photoIds.add(cursor.getLong(0));
            }
        }

        // The loading indicator and the delete task start only when at least one id was found.
        if (CollectionUtils.hasItems(photoIds)) {
            getContentHost().startLoading();

            NovoTask deleteTask = PhotoManager.deletePhotosTask(photoIds);
            getTaskManager().startTask(deleteTask, 2);
        }
    }

    //region Task Manager callbacks

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {

        // Ids match startTask in startImport (1) and deletePhotos (2); any other id is ignored.
        switch (taskId) {
            case 1: {
                handleImportResult(result);
                break;
            }

            case 2: {
                handleDeleteResult(result);
                break;
            }
        }
    }

    //endregion
}
