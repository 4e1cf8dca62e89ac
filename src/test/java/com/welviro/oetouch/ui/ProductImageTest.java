/*
 * Tests the product image page, opened from the first row of a product's detail. installPhotoApps
 * registers a gallery and a camera activity in the shadow package manager and mounts external
 * storage, so the upload button can offer both through a chooser once the camera permission is
 * granted. The test feeds results back into the activity as if the chosen app had returned. It
 * then checks the shown drawable, the share intent and the bytes the test server stores for the
 * product. png supplies a small real image so those bytes can be compared exactly.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.welviro.oetouch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** A product's image: none yet, then one picked from the gallery or taken, uploaded and shared. */
public class ProductImageTest extends CatalogHarness {

    /**
     * A 4×4 ARGB bitmap compressed as PNG. The upload is expected to store exactly these bytes,
     * which the test compares later.
     */
    private static byte[] png() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The image row of the product's detail. */
    private ProductImageFragment openImage(String query, String productId) throws Exception {
        // Row 0 of the detail list is the image row.
        ListView rows = list(openProduct(query, productId));
        tap(rows, 0);
        return currentPage();
    }

    /** A gallery app and a camera app are installed, and shared storage is mounted. */
    private void installPhotoApps() {
        // Shared storage must report mounted and sits at the parent of the public Pictures
        // directory, where the camera's output location can live.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        PackageManager pm = app.getPackageManager();
        ResolveInfo gallery = new ResolveInfo();
        // addActivityIfNotPresent registers the component and returns its ActivityInfo, which the
        // ResolveInfo needs in order to resolve.
        gallery.activityInfo = shadowOf(pm).addActivityIfNotPresent(new ComponentName("gallery.app", "gallery.app.Pick"));
        // The gallery answers GET_CONTENT for any image type, and the camera below answers
        // IMAGE_CAPTURE.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = shadowOf(pm).addActivityIfNotPresent(new ComponentName("camera.app", "camera.app.Take"));
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private byte[] serverImage(String productId) throws Exception {
        // Reads the stored image back over HTTP from the test server, keyed by product id.
        // openStream throws if nothing is stored there.
        try (InputStream in = new URL(server.baseUrl() + "/innovo/api/images/product/." + productId).openStream()) {
            return in.readAllBytes();
        }
    }

    private boolean menuVisible(int id) {
        // findItem returns null for an id missing from the options menu, which would throw here.
        Menu menu = shadowOf(main.get()).getOptionsMenu();
        return menu.findItem(id).isVisible();
    }

    @Test
    public void picksOrTakesAnImageThenUploadsAndSharesIt() throws Exception {
        installPhotoApps();
        byte[] image = png();
        MainActivity activity = startAsSalesperson();
        ProductImageFragment page = openImage("copper pipe", "10001");
        // No image yet: this user may upload one.
        View upload = page.getView().findViewById(R.id.upload_prd_btn);
        // No image yet, so upload shows and send stays hidden.
        assertEquals(View.VISIBLE, upload.getVisibility());
        assertFalse(menuVisible(R.id.menu_send));

        // The camera needs the user's permission first; then gallery and camera are offered.
        upload.performClick();
        // The click first requests CAMERA. The test then grants it and delivers the result
        // callback itself.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Once permission is granted, a chooser is started for a result.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The capture intent may be either the target or the first initial intent, so the test
        // takes whichever has the capture action.
        Intent other = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Intent capture = MediaStore.ACTION_IMAGE_CAPTURE.equals(target.getAction()) ? target : other;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The gallery's pick is shown, can be shared and is uploaded.
        File picked = new File(app.getCacheDir(), "picked.png");
        // The picked image is a real file holding the PNG bytes, so the page can decode and upload
        // it.
        try (OutputStream out = new FileOutputStream(picked)) {
            out.write(image);
        }
        // A gallery result carries the image URI as the intent's data.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        assertNotNull(((android.widget.ImageView) page.getView().findViewById(R.id.image_view)).getDrawable());
        // Send becomes visible once an image is shown.
        assertTrue(menuVisible(R.id.menu_send));
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // Share starts a chooser whose wrapped SEND intent carries the picked file's URI as its
        // stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(picked), share.getParcelableExtra(Intent.EXTRA_STREAM));
        shadowOf(activity).clickMenuItem(R.id.menu_send);
        settle();
        // Send uploads the exact bytes, after which it hides again.
        assertArrayEquals(image, serverImage("10001"));
        assertFalse(menuVisible(R.id.menu_send));

        // A photo taken with the camera goes the same way; leaving drops the taken file.
        activity.onBackPressed();
        settle();
        // A second product, since the first one now has an image.
        page = openImage("elbow", "10003");
        page.getView().findViewById(R.id.upload_prd_btn).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        other = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        capture = MediaStore.ACTION_IMAGE_CAPTURE.equals(target.getAction()) ? target : other;
        // The capture intent names where the camera should write, and the test writes the PNG
        // there itself.
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(photo)) {
            out.write(image);
        }
        // A camera result has no data intent, so the page must read the photo from the output URI
        // it supplied.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        settle();
        shadowOf(activity).clickMenuItem(R.id.menu_send);
        settle();
        assertArrayEquals(image, serverImage("10003"));
        activity.onBackPressed();
        settle();
        // Leaving the page deletes the taken photo, so opening it must throw
        // FileNotFoundException.
        try (InputStream gone = app.getContentResolver().openInputStream(photo)) {
            fail("the taken photo is kept");
        } catch (java.io.FileNotFoundException expected) {
            // deleted
        }
    }
}
