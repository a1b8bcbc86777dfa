package com.cytanex.android.services;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;

/**
 * Serves the ringing sound of the incoming-call notification channel,
 * "content://<package>.call_sound_provider/start_ringing" (NotificationHelper), from res/raw, so
 * the notification service can play it.
 */
public class CallSoundProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        int resId = name == null ? 0 : getContext().getResources().getIdentifier(name, "raw", getContext().getPackageName());
        if (resId == 0) {
            throw new FileNotFoundException(uri.toString());
        }
        return getContext().getResources().openRawResourceFd(resId);
    }

    @Override
    public String getType(Uri uri) {
        return "audio/wav";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
