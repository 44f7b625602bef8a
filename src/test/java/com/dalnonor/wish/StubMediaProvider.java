/*
 * Registers a test content provider under MediaStore's authority, so the app's media-store calls
 * and gallery queries reach these methods instead of the platform's. install must run before the
 * code under test resolves the provider. Tests set the static picture path before a gallery pick.
 */
package com.dalnonor.wish;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The system's media provider as the app's tests need it ({@link #install}): MediaStore's scan call
 * answers the scanned file's URI, and every gallery URI's DATA column names {@link #picture}.
 * {@link #writeJpeg} writes a real JPEG, as the camera answers into the file the app names.
 */
public class StubMediaProvider extends ContentProvider {
	/** The file that every picture chosen from the gallery is. */
	public static String picture;

	/** Mounts the external storage and serves this provider under MediaStore's authority. */
	public static void install() {
		// Makes Environment.getExternalStorageState report the storage as mounted to the code
		// under test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(StubMediaProvider.class, MediaStore.AUTHORITY);
	}

	/** Writes a JPEG of the given size in one colour to the path. */
	public static void writeJpeg(String path, int width, int height, int color) throws IOException {
		Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// eraseColor fills every pixel; JPEG keeps no alpha, so only the colour's RGB part
		// survives.
		photo.eraseColor(color);
		// try-with-resources closes the stream even if compress throws.
		try (FileOutputStream out = new FileOutputStream(path)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle out = new Bundle();
		// Whatever the method, the argument is read as a file path and answered as its file URI.
		out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Every query returns one row, ignoring the URI, projection, selection and order. The row
		// holds null if picture was never set.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { picture });
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	// Nothing else is asked of it.
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
