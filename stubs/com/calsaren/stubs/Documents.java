/*
 * Stand-in for the system document picker and the document provider behind it. The app's
 * ACTION_OPEN_DOCUMENT request stays open until answer() picks a file, handed to the app as a
 * content URI that this provider (registered by Device.boot) serves read-only, or cancels it; the
 * console's pick command and the tests answer it.
 */
package com.calsaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public final class Documents extends ContentProvider {
    private static final String AUTHORITY = "com.calsaren.stubs.documents";

    static void install() {
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
    }

    /** The open picker's request, or null when no picker is open. */
    public static Intent open(Activity activity) {
        ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
        return next != null && Intent.ACTION_OPEN_DOCUMENT.equals(next.intent.getAction())
                ? next.intent : null;
    }

    /** Picks this file in the open picker, or cancels it when file is null; false when none is open. */
    public static boolean answer(Activity activity, File file) {
        Intent request = open(activity);
        if (request == null) return false;
        shadowOf(activity).getNextStartedActivityForResult();
        if (shadowOf(activity).peekNextStartedActivity() == request) {
            shadowOf(activity).getNextStartedActivity();
        }
        Intent picked = file == null ? null : new Intent()
                .setData(new Uri.Builder().scheme("content").authority(AUTHORITY)
                        .path(file.getAbsolutePath()).build())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shadowOf(activity).receiveResult(request,
                file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(uri.getPath());
        if (!"r".equals(mode) || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/svg+xml";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
            String order) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
