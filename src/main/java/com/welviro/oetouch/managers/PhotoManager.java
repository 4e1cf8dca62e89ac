/*
 * Wraps the photos content provider, exposing cursor loaders for reading and background tasks for
 * inserting, updating and deleting photo rows. createImageUri picks a destination file for a new
 * picture in a public Pictures album, and addPhotoTask records that URI with the current time.
 * Deleting goes through PhotoDeleteTask, which first looks up each row's stored uri and removes
 * the image behind it, then removes the row. All queries share the PhotoColumns projection, so
 * column positions read by index depend on its order.
 */
package com.welviro.oetouch.managers;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;

import com.welviro.oetouch.R;
import com.welviro.oetouch.provider.ProviderContract;
import com.welviro.sdk.tasks.NovoAsyncTask;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PhotoManager {

	//# Data Access

	/**
	 * loader to retrieve all photos, sorted newest to oldest
	 */
	public static Loader<Cursor> newAllPhotosLoader(Context context) {

		// Uses the shared projection, so cursor column indexes match PhotoColumns.projection;
		// newest photos come first because taken_time holds epoch milliseconds.
		return new CursorLoader(context, ProviderContract.PhotosContract.contentUri, PhotoColumns.projection, null, null,
				"taken_time DESC");
	}

	/**
	 * loader to retrieve a single photo
	 */
	public static Loader<Cursor> newPhotoLoader(Context context, long photoId) {
		// The id is bound as a selection argument rather than concatenated; a missing id yields an
		// empty cursor.
		return new CursorLoader(context, ProviderContract.PhotosContract.contentUri, PhotoColumns.projection,
				"_id = ?", new String[]{Long.toString(photoId)}, null);
	}

	/**
	 * deletes the photo content; the uri may point either at a content provider or at a file
	 */
	public static void deletePhotoFile(Uri photoUri, ContentResolver content) {

		// Content URIs, such as those from FileProvider, are removed through the resolver; any
		// other scheme is treated as a plain file path.
		if ("content".equals(photoUri.getScheme())) {
			content.delete(photoUri, null, null);
		} else {
			File photo = new File(photoUri.getPath());
			// A file that no longer exists is skipped silently.
			if (photo.exists()) {
				photo.delete();
			}
		}
	}

	//------------ Photo Creation / Sending

	/**
	 * create a uri for a taken photo
	 */
	@SuppressLint("SimpleDateFormat")
	public static Uri createImageUri(Context context) {

		// The result stays null unless external storage is mounted and the album directory exists
		// or can be created.
		String albumName = context.getResources().getString(R.string.photos_album_name);
		File albumDir = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			albumDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
			if (!albumDir.exists()) {
				if (!albumDir.mkdirs()) {
					albumDir = null;
				}
			}
		}
		Uri imageUrl = null;
		if (albumDir != null) {
			// Names have one-second resolution, e.g. IMG_20240102_030405.jpg, so two captures in
			// the same second get the same file name.
			String newFileTime = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String fname = "IMG_" + newFileTime + ".jpg";
			File destination = new File(albumDir, fname);
			// API 15 and below get a raw file URI; newer versions get a content URI, and
			// getUriForFile needs this authority to be configured as a FileProvider for the app.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				imageUrl = Uri.fromFile(destination);
			} else {
				imageUrl = FileProvider.getUriForFile(context, "com.welviro.oetouch.provider.fileProvider", destination);
			}
		}
		return imageUrl;
	}

	/**
	 * this takes a photo and creates a record for it
	 */
	public static NovoTask addPhotoTask(Uri photoUri) {
		return new PhotoInsertTask(photoUri);
	}

	/**
	 * Inserts one photo row with the given uri and taken_time, and returns the new row id, or -1
	 * when the provider returns no URI.
	 */
	private static class PhotoInsertTask extends NovoAsyncTask<Long> {

		private Uri uri;
		private Date takenTime;

		public PhotoInsertTask(Uri photoUri) {
			uri = photoUri;
			// The taken time is captured when the task is built, not when it runs.
			takenTime = new Date();
		}

		@Override
		protected Long performTask(Context context) throws Exception {

			ContentResolver content = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("uri", uri.toString());
			values.put("taken_time", takenTime.getTime());

			Uri insertedUri = content.insert(ProviderContract.PhotosContract.contentUri, values);
			long result = -1;

			if (insertedUri != null) {
				result = ProviderContract.PhotosContract.getIdFromUri(insertedUri);
			}

			return result;
		}
	}


	/**
	 * delete all photos for the given list of ids
	 */
	public static NovoTask deletePhotosTask(List<Long> photoIds) {
		return new PhotoDeleteTask(photoIds);
	}

	private static class PhotoDeleteTask extends NovoAsyncTask<Void> {

		private List<Long> photoIds;

		public PhotoDeleteTask(List<Long> photos) {
			this.photoIds = photos;
		}

		@Override
		protected Void performTask(Context context) throws Exception {

			if (!CollectionUtils.hasItems(photoIds)) {
				return null;
			}

			ContentResolver content = context.getContentResolver();
			for (Long photoId : photoIds) {
				deletePhotoRecord(photoId, content);
			}

			return null;
		}

		/**
		 * The stored uri has to be read before the row is deleted, otherwise the image could no
		 * longer be located.
		 */
		private void deletePhotoRecord(long photoId, ContentResolver content) throws Exception {

			String whereClause = "_id = ?";
			String[] params = new String[]{Long.toString(photoId)};
			Cursor c = content.query(ProviderContract.PhotosContract.contentUri, PhotoColumns.projection, whereClause, params, null);

			if (c != null) {
				if (c.moveToFirst()) {

					// Index 1 is "uri" in PhotoColumns.projection.
					Uri uri = Uri.parse(c.getString(1));
					deletePhotoFile(uri, content);
				}
				c.close();
			}

			// Runs even if no row or file was found; in that case it simply matches nothing.
			content.delete(ProviderContract.PhotosContract.contentUri, whereClause, params);
		}

	}

	/**
	 * Both update factories put a single column into ContentValues, and PhotoUpdateTask applies it
	 * to the row with that _id.
	 */
	public static NovoTask updateDescriptionTask(long photoId, String description) {

		ContentValues values = new ContentValues();
		values.put("description", description);
		return new PhotoUpdateTask(photoId, values);
	}

	public static NovoTask updateSentTimeTask(long photoId, Date sentTime) {

		ContentValues values = new ContentValues();
		// Stored as epoch milliseconds, the same format as taken_time.
		values.put("sent_time", sentTime.getTime());
		return new PhotoUpdateTask(photoId, values);
	}

	private static class PhotoUpdateTask extends NovoAsyncTask<Void> {

		private long photoId;
		private ContentValues values;

		public PhotoUpdateTask(long id, ContentValues cv) {
			this.photoId = id;
			this.values = cv;
		}

		@Override
		protected Void performTask(Context context) throws Exception {

			ContentResolver content = context.getContentResolver();

			String whereClause = "_id = ?";
			String[] params = new String[]{Long.toString(photoId)};

			content.update(ProviderContract.PhotosContract.contentUri, values, whereClause, params);

			return null;
		}
	}

	///------------------ Schema

	public interface PhotoColumns {

		/**
		 * Order matters: PhotoDeleteTask reads column 1 as the uri.
		 */
		static final String[] projection = {
				"_id",
				"uri",
				"description",
				"taken_time",
				"sent_time"
		};


	}


}
