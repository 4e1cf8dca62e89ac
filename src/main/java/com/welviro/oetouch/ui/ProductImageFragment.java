/*
 * Shows a product's image and lets the user pick a new one from gallery apps or the camera, share
 * it and upload it for the product. setImageInfo supplies the product id and existing image URL,
 * and refreshPreview chooses what to show: a new image in cameraUri first, then the URL, else a
 * not-found image or an empty state. The upload button goes through a camera-permission check to a
 * chooser built in launchImagePicker; onActivityResult passes the result to handleImageUri, which
 * leaves the new image in cameraUri. The send menu item runs an upload through the TaskManager,
 * whose result returns in onTaskFinished and sets wasUploaded. Fields are saved to and restored
 * from the instance-state bundle.
 */
package com.welviro.oetouch.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.welviro.oetouch.IdRegistry;
import com.welviro.oetouch.R;
import com.welviro.oetouch.media.images.ImagePickListener;
import com.welviro.oetouch.media.images.ImageSource;
import com.welviro.oetouch.managers.PhotoManager;
import com.welviro.oetouch.managers.ProductRequests;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarConfig;
import com.welviro.oetouch.ui.intents.CommunicationIntents;
import com.welviro.oetouch.ui.navigation.NavigationRequest;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ProductImageFragment extends PageFragment
        implements ImagePickListener, TaskManager.TaskManagerCallbacks, View.OnClickListener
{
    /**
     * TASK_UPLOAD is the id given to startTask and matched in onTaskFinished; REQUEST_CAMERA is
     * the permission request code checked in onRequestPermissionsResult.
     */
    private static final int TASK_UPLOAD = 1;
    private static final int REQUEST_CAMERA = 2;

    @UIOutlet(R.id.image_view)
    private ImageView imageView;
    @UIOutlet(R.id.upload_prd_btn)
    private Button uploadButton;

    private String productId;
    private String imageUrl;
    /**
     * URI the image loader reports for the image it shows; set in onImagePicked and cleared on
     * every refreshPreview.
     */
    private Uri pickedUri;
    /**
     * The new image: either the capture target made in launchImagePicker or a content URI returned
     * by a picker (see handleImageUri); startUpload sends this one.
     */
    private Uri cameraUri;
    /**
     * True only when cameraUri is a capture file that was read back with data; discardCameraUri
     * deletes the file only then.
     */
    private boolean fromCamera;
    /**
     * Hides the send item after a successful upload; reset to false whenever a new image is
     * handled.
     */
    private boolean wasUploaded;

    private void startUpload() {
        if(cameraUri == null) return;
        // Loading starts here and is stopped in handleUploadResult, on success or failure.
        getContentHost().startLoading();
        NovoTask task = ProductRequests.uploadProductImage(productId, cameraUri);
        getTaskManager().startTask(task, TASK_UPLOAD);
    }

    private void launchImagePicker(boolean includeCamera) {
        // The gallery GET_CONTENT intent always comes first, with the capture intent after it when
        // the camera is offered.
        List<Intent> intents = new ArrayList<>();
        // Pick an existing image
        Intent photoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoIntent.setType("image/*");
        intents.add(photoIntent);
        if(includeCamera) {
            // A new capture URI is made each time the camera is offered and kept in the field,
            // because handleImageUri falls back to it when the result carries no data.
            cameraUri = PhotoManager.createImageUri(getContext());
            Intent captureIntent = CommunicationIntents.buildImageCaptureIntent(getContext(), cameraUri);
            // No capture intent is built without an image URI or a camera app.
            if(captureIntent != null) intents.add(captureIntent);
        }
        PackageManager packageManager = getActivity().getPackageManager();
        List<Intent> targetIntents = new ArrayList<>();
        // Each intent is expanded into one explicit intent per resolving activity, so every
        // gallery and camera app is listed by itself; two gallery apps and one camera app give
        // three targets.
        for (Intent intent : intents) {
            List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
            if (CollectionUtils.hasItems(infos))
            {
                for (ResolveInfo info : infos)
                {
                    String packageName = info.activityInfo.packageName;
                    Intent targetIntent = new Intent(intent);
                    targetIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
                    targetIntent.setPackage(packageName);
                    targetIntents.add(targetIntent);
                }
            }
        }
        Intent initialIntent;
        // No target launches nothing; one is launched directly without a chooser; with more, the
        // first becomes the chooser's main intent and the rest go in EXTRA_INITIAL_INTENTS, so
        // with the three targets above the first gallery app is the main one and the other two are
        // extras.
        switch (targetIntents.size())
        {
            case 0:
                initialIntent = null;
                break;
            case 1:
                initialIntent = targetIntents.get(0);
                break;
            default:
                initialIntent = targetIntents.remove(0);
                initialIntent = Intent.createChooser(initialIntent, "Select Photo");
                initialIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[targetIntents.size()]));
                break;
        }
        // onActivityResult does not check the request code 0.
        if(initialIntent != null) startActivityForResult(initialIntent, 0);
    }

    private void discardCameraUri() {
        // Only a capture file is deleted; a URI returned by a picker stays as it is.
        if (cameraUri != null && fromCamera) {
            PhotoManager.deletePhotoFile(cameraUri, getContext().getContentResolver());
            cameraUri = null;
        }
    }

    private void sharePhoto() {
        // The new image in cameraUri wins over pickedUri, and URI permissions are granted only
        // when pickedUri is shared.
        Uri uri = cameraUri != null ? cameraUri : pickedUri;
        boolean isGalleryUri = cameraUri == null;
        if(uri == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if(isGalleryUri) {
            CommunicationIntents.grantUriPermissions(intent, uri, false);
        }
        startActivity(Intent.createChooser(intent, getResources().getString(R.string.action_share)));
    }

    private void refreshPreview() {
        // Cleared so share visibility waits for the loader's onImagePicked report on the new load.
        pickedUri = null;
        boolean imageFound = true;
        if(cameraUri != null) {
            getImageLoader().loadImage(cameraUri.toString(), imageView);
        }
        else if(!StringUtils.isNullOrEmpty(imageUrl)) {
            getImageLoader().loadImage(imageUrl, imageView);
        }
        else {
            // If this user isn't allowed to upload image then just show not found image
            User user = SessionManager.getUser();
            // Users who may not upload see ic_not_found; only an allowed user with no image gets
            // the empty state.
            if(user == null || !user.isPrdImageUploadAllowed()) {
                imageView.setImageResource(R.drawable.ic_not_found);
            }
            else {
                imageFound = false;
            }
        }
        getContentHost().setIsEmpty(!imageFound);
    }

    private void requestCameraAndPick() {
        boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        // With permission the chooser includes the camera; without it, permission is requested if
        // IdRegistry.registerId accepts REQUEST_CAMERA, else a gallery-only chooser opens.
        if(hasPermission)
            launchImagePicker(true);
        else {
            boolean requestOk = IdRegistry.registerId(REQUEST_CAMERA);
            if (requestOk)
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            else
                launchImagePicker(false);
        }
    }

    /**
     * Values restored from saved state in onCreateView replace these.
     */
    public void setImageInfo(String productId, String imageUrl) {
        this.productId = productId;
        this.imageUrl = imageUrl;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers this fragment to receive task results in onTaskFinished.
        getTaskManager().initManagerCallbacks(this);
        refreshPreview();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK with null data is passed on so handleImageUri can check cameraUri; any other
        // result clears cameraUri and updates only the menu, not the preview.
        if(resultCode == Activity.RESULT_OK)
            handleImageUri(data != null ? data.getData() : null);
        else {
            cameraUri = null;
            refreshOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the upload button is given this listener.
        requestCameraAndPick();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View pageView = inflatePage(inflater, container, R.layout.page_prod_image, R.id.content_host);
        // Keys match those written in onSaveInstanceState; cameraUri is stored as a string and
        // parsed back.
        if(savedInstanceState != null) {
            productId = savedInstanceState.getString("prd_id");
            imageUrl = savedInstanceState.getString("img_url");
            String tmpUri = savedInstanceState.getString("upld_url");
            if(tmpUri != null) cameraUri = Uri.parse(tmpUri);
            fromCamera = savedInstanceState.getBoolean("from_cam");
            wasUploaded = savedInstanceState.getBoolean("was_uploaded");
        }
        getImageLoader().setImagePickListener(this);
        uploadButton.setOnClickListener(this);
        return pageView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.menu_send:
                startUpload();
                break;
            case R.id.menu_share:
                sharePhoto();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        // Share shows when there is any image; send shows only for a new image not yet uploaded.
        if(shareItem != null) shareItem.setVisible(pickedUri != null || cameraUri != null);
        MenuItem sendItem = menu.findItem(R.id.menu_send);
        if(sendItem != null) sendItem.setVisible(cameraUri != null && !wasUploaded);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // An empty grantResults array counts as denied; the chooser opens either way, with
                // the camera only when granted.
                boolean permissionGranted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                launchImagePicker(permissionGranted);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(productId != null) outState.putString("prd_id", productId);
        if(imageUrl != null) outState.putString("img_url", imageUrl);
        if(cameraUri != null) outState.putString("upld_url", cameraUri.toString());
        // Both flags are always written; the strings only when non-null.
        outState.putBoolean("from_cam", fromCamera);
        outState.putBoolean("was_uploaded", wasUploaded);
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        switch(taskId) {
            case TASK_UPLOAD:
                handleUploadResult(result);
        }
    }

    @Override
    protected void configureActionBar(ActionBarConfig config) {
        config.setTitleRes(R.string.title_prod_image);
        config.setMenuRes(R.menu.product_image);
    }

    @Override
    public void handleNavigation(NavigationRequest request) {
        // Leaving by DismissToHome or DismissCurrent deletes an unsent capture file; navigation
        // goes on in every case.
        switch(request.getDirection()) {
            case DismissToHome:
            case DismissCurrent:
                discardCameraUri();
                break;
        }
        request.continueNavigation();
    }

    @Override
    public void onImagePicked(ImageView view, ImageSource source, boolean isOk) {
        // A failed load clears pickedUri, and the menu refresh updates the share item.
        if(isOk) pickedUri = getImageLoader().getImageUri(source);
        else pickedUri = null;
        refreshOptionsMenu();
    }

    private void handleUploadResult(NovoTaskResult result) {
        getContentHost().stopLoading();
        // Success hides the send item; failure shows the error and leaves wasUploaded as it was,
        // so send stays visible for another try.
        if(result.succeeded()) {
            wasUploaded = true;
            refreshOptionsMenu();
        }
        else
            OptionDialog.showErrorMessage(getFragmentManager(), OptionDialog.NO_TEXT, result.getError());
    }

    /**
     * Null data means the camera wrote to the capture target; a non-null URI replaces cameraUri
     * and leaves fromCamera false.
     */
    private void handleImageUri(Uri data) {
        fromCamera = false;
        wasUploaded = false;
        if(data == null) {
            // We're handling the camera URI
            if (cameraUri != null)
            {
                boolean imageExists = false;
                // Check whether the image for this uri exist
                try
                {
                    // Reading one byte checks that the capture file holds data, since a first byte
                    // of -1 means it is empty; any exception while opening or reading leaves
                    // imageExists false.
                    InputStream testStream = getContext().getContentResolver()
                            .openInputStream(cameraUri);
                    int next = testStream.read();
                    boolean hasData = next != -1;
                    if(hasData)
                        fromCamera = true;
                    testStream.close();
                    imageExists = hasData;
                }
                catch(Throwable tr) {}
                if(!imageExists) {
                    // Well it seems that this uri is corrupt let's clear it
                    cameraUri = null;
                }
            }
        }
        else
            cameraUri = data;
        // Preview comes before the menu so the menu sees pickedUri already cleared.
        refreshPreview();
        refreshOptionsMenu();
    }
}
