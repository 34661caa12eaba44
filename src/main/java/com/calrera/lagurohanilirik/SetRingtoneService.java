/*
 * Reads the item, folder and type extras, opens a stream on the source audio, describes the new
 * media row in ContentValues, inserts it and copies the bytes into the stream MediaStore returns.
 * Only after the copy is the new row's URI made the default sound. Every step sits in one try
 * block, so the broadcast action starts as RINGTONE_SET and becomes ERROR on any exception.
 */
package com.calrera.lagurohanilirik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the audio of AUDIO_ITEM (an asset under AUDIO_FOLDER, a local file, or the cached copy of
 * a remote file) into the shared Ringtones, Notifications or Alarms folder for RINGTONE_TYPE,
 * registered with MediaStore, and makes it the default sound of that type. Broadcasts RINGTONE_SET
 * when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.calrera.lagurohanilirik.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = PREFIX + "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // Without a RINGTONE_TYPE extra the item becomes the phone ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            String uri = item.getUri();
            // Asset paths get the folder prefixed only when it is non-empty: folder "a" and uri
            // "b.mp3" open "a/b.mp3". Remote items are read from the path AudioCacheMap builds for
            // their uri.
            InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? uri : folder + "/" + uri)
                : new FileInputStream(item.isLocal() ? uri : new AudioCacheMap().createPath(uri));
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
            // The last path segment of the uri is both the stored file name and the source of the
            // extension used for the MIME type lookup.
            String name = new File(uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Each flag is true only for its own type, so the media row is listed under that sound
            // category alone.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 MediaStore places the file itself; before, the path is given.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            Uri ringtoneUri;
            OutputStream out = null;
            try {
                // The finally block closes the source stream even when insert or openOutputStream
                // throws; out is closed only if it was opened.
                ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(ringtoneUri);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        } catch (Exception e) {
            // Catching Exception also covers a missing AUDIO_ITEM extra, which fails at
            // item.getUri(), and any failed copy.
            action = PREFIX + "ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}
