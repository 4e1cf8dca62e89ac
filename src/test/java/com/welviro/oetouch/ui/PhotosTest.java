/*
 * Runs photo flows from the program's start against shadowed storage and the app's content
 * provider. mountStorage must run before anything uses the Pictures folder. photos reads the
 * stored rows back, and storePicture writes a blank JPEG of a given size through a content URI.
 * One test covers the camera permission, the capture result, resizing, the description and sending
 * by e-mail. The other seeds three photo rows with their files and deletes two of them through the
 * list's action mode.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.PhotoManager;
import com.welviro.oetouch.provider.ProviderContract;
import com.welviro.oetouch.ui.navigation.PageId;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

/** Photos, from the program's start: take one, describe and send it, delete photos with their files. */
public class PhotosTest extends PadsHarness {

    /** A device's shared storage, with its Pictures folder in it. */
    private static void mountStorage() {
        // Storage is reported as mounted, and its root is set to the parent of the public Pictures
        // directory, so Pictures lies inside that root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getParentFile().toPath());
    }

    /** The stored photos, oldest first. */
    private List<ContentValues> photos() {
        List<ContentValues> rows = new ArrayList<>();
        // Sorted by "_id" ascending, so insertion order gives oldest first; try-with-resources
        // closes the cursor.
        try (Cursor c = app.getContentResolver().query(ProviderContract.PhotosContract.contentUri,
                PhotoManager.PhotoColumns.projection, null, null, "_id")) {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        }
        return rows;
    }

    private Uri storePicture(Uri uri, int width, int height) throws Exception {
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            // A blank ARGB bitmap of width × height, compressed to JPEG at quality 90; the stream
            // is closed afterwards.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    @Test
    public void takesDescribesAndSendsAPhoto() throws Exception {
        startAsSalesperson();
        // Registering a resolver for ACTION_IMAGE_CAPTURE makes a camera app look installed to the
        // package manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "com.example.camera", "Camera"));
        mountStorage();
        open(PageId.Photos, PhotoHistoryPage.class);
        ShadowActivity shadow = shadowOf(main.get());

        // The camera permission is asked once; refused, the page says so then and later.
        clickMenu(R.id.menu_new_photo);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // The request asks for CAMERA alone, and answering it with PERMISSION_DENIED brings up the
        // dialog that is checked next.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        settle();
        assertTrue(dialogText(dialog()).contains("may not use the camera"));
        dialog().dismiss();
        // The activity started after the refusal is taken off the shadow's queue, so the null
        // check below sees only what the second tap started.
        shadow.getNextStartedActivity();   // the system's permission screen
        clickMenu(R.id.menu_new_photo);
        // The same request object means the second tap made no new permission request, and the
        // null check shows it started no activity either.
        assertSame(asked, shadow.getLastRequestedPermission());
        assertNull(shadow.getNextStartedActivity());

        // Allowed in the settings, the camera takes a large picture; it is kept at 640 px.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        clickMenu(R.id.menu_new_photo);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Acts as the camera, writing a 1600 × 1200 picture to the EXTRA_OUTPUT uri the page
        // handed over.
        storePicture((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 1600, 1200);
        Thread.sleep(1100);   // taken a second before the resized copy is named
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        settle();

        assertTrue(currentPage() instanceof PhotoDetailsFragment);
        assertEquals(1, photos().size());
        Uri stored = Uri.parse(photos().get(0).getAsString("uri"));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        try (InputStream in = app.getContentResolver().openInputStream(stored)) {
            BitmapFactory.decodeStream(in, null, size);
        }
        // A 1600 px wide original becomes 640 px wide; only the width is checked.
        assertEquals(640, size.outWidth);
        // only the resized copy stays in the album
        assertEquals(1, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OE Touch").list().length);
        assertTrue(pageText().contains("Taken "));

        // The description is kept when leaving the page, and shown again from the list.
        EditText desc = pageView().findViewById(R.id.photo_desc_input);
        desc.setText("Cracked valve body at the Harbor View job");
        // The description typed before back() is read from the provider, which shows it was stored
        // on leaving the page.
        back();
        assertTrue(currentPage() instanceof PhotoHistoryPage);
        assertEquals("Cracked valve body at the Harbor View job", photos().get(0).getAsString("description"));
        assertTrue(screenText(row(0)).contains("Not sent"));
        tapRow(0);
        desc = pageView().findViewById(R.id.photo_desc_input);
        assertEquals("Cracked valve body at the Harbor View job", desc.getText().toString());

        // Sent by e-mail to the feedback address with the photo attached; the sent time is kept.
        desc.setText("Cracked valve body, Harbor View job, 2nd floor");
        clickMenu(R.id.menu_send_email);
        ShadowActivity.IntentForResult email = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, email.intent.getAction());
        // The recipient list must hold exactly one address.
        assertArrayEquals(new String[]{"app-support@acme-supply.example"},
                email.intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(stored, email.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(email.intent.getStringExtra(Intent.EXTRA_TEXT).contains("Harbor View job, 2nd floor"));
        // sent_time stays null until the mail activity returns RESULT_OK; after that it must be
        // positive.
        assertNull(photos().get(0).get("sent_time"));
        shadow.receiveResult(email.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals("Photo sent", ShadowToast.getTextOfLatestToast());
        assertTrue(photos().get(0).getAsLong("sent_time") > 0);
    }

    @Test
    public void deletingPhotosRemovesTheirFiles() throws Exception {
        startAsSalesperson();
        mountStorage();
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OE Touch");
        // mkdirs must return true, so the album folder must not exist when the test starts.
        assertTrue(album.mkdirs());
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            files[i] = new File(album, "IMG_" + i + ".jpg");
            // Each file gets a content URI from the FileProvider authority, and a 64 × 48 JPEG is
            // written through it.
            Uri uri = storePicture(FileProvider.getUriForFile(app, "com.welviro.oetouch.provider.fileProvider", files[i]), 64, 48);
            ContentValues cv = new ContentValues();
            cv.put("uri", uri.toString());
            // The taken times are 1000, 2000 and 3000 for i = 0, 1 and 2.
            cv.put("taken_time", 1000L * (i + 1));
            app.getContentResolver().insert(ProviderContract.PhotosContract.contentUri, cv);
            assertTrue(files[i].exists());
        }
        open(PageId.Photos, PhotoHistoryPage.class);
        // newest first: the rows show the photos 3, 2, 1; delete the newest two
        longPressRow(0);
        tapRow(1);
        clickActionMode("Delete");

        assertEquals(1, photos().size());
        // Only the row taken at 1000 is left; its file, files[0], stays on disk.
        assertEquals(1000L, (long) photos().get(0).getAsLong("taken_time"));
        assertTrue(files[0].exists());
        assertFalse(files[1].exists());
        assertFalse(files[2].exists());
        // The list's adapter drops to one row along with the stored rows.
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Photos deleted", ShadowToast.getTextOfLatestToast());
    }
}
