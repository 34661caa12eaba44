/*
 * Runs SetRingtoneService directly with the extras the list screens send, and takes the action of
 * the last broadcast as the outcome. One test copies a bundled asset into the media store as the
 * default alarm. It then checks the row's alarm flag, its Alarms folder and that the content
 * matches byte for byte. The other test asks for an asset that does not exist and expects an ERROR
 * broadcast with no ringtone default set.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and broadcast action the service uses is this prefix followed by a short
     * name, such as AUDIO_ITEM or RINGTONE_SET.
     */
    private static final String PREFIX = "com.calrera.lagurohanilirik.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void assetBecomesDefaultAlarmSound() throws Exception {
        String folder = "Podcast12945/podcast_playlist_478088_495624_12945";
        assertEquals(PREFIX + "RINGTONE_SET",
            setRingtone(new AudioItem("welcome.ogg", "Welcome", "", TrackType.ASSET), folder, RingtoneManager.TYPE_ALARM));
        // After success, the alarm default must point at a media-store row, and querying that row
        // shows what the service wrote.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        Cursor cursor = app.getContentResolver().query(alarm,
            new String[] {MediaStore.Audio.AudioColumns.IS_ALARM, MediaStore.MediaColumns.DATA}, null, null, null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        // Only the parent folder name is compared, so the check does not depend on where the
        // emulated storage is.
        assertEquals("Alarms", new File(cursor.getString(1)).getParentFile().getName());
        // The whole content is compared, so a partial copy of the asset fails.
        assertArrayEquals(read(app.getAssets().open(folder + "/welcome.ogg")), read(app.getContentResolver().openInputStream(alarm)));
    }

    @Test
    public void missingFileBroadcastsError() {
        assertEquals(PREFIX + "ERROR",
            setRingtone(new AudioItem("missing.ogg", "", "", TrackType.ASSET), "none", RingtoneManager.TYPE_RINGTONE));
        // A null default shows that the failed request set no ringtone.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Hands the extras to the service as the list screens do; returns the action it broadcast. */
    private String setRingtone(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
            .putExtra(PREFIX + "AUDIO_ITEM", item)
            .putExtra(PREFIX + "AUDIO_FOLDER", folder)
            .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called on the test thread rather than through startService, so the
        // service's work is finished when the call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> broadcasts = Shadows.shadowOf(app).getBroadcastIntents();
        // The shadow keeps every broadcast sent so far, so the last one belongs to this call.
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies one byte at a time until read returns -1 at the end of the stream.
        for (int b; (b = in.read()) >= 0; ) {
            bytes.write(b);
        }
        in.close();
        return bytes.toByteArray();
    }
}
