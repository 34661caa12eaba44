/*
 * Checks that the play-mode list preference of PodcastPreferences shows the entry of the stored
 * value as its summary. It also checks that the summary follows a later change and that
 * getPlayMode reads the new value back as a PlayMode.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;

import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void summaryShowsStoredPlayModeAndFollowsChanges() {
        // commit writes the value before it returns, so the activity already finds DOWNLOAD stored
        // when setup builds its preference screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference pref = (ListPreference) activity.findPreference("DEFAULT_PLAY_MODE");
        // The summary is the entry label for the stored value, here "Download first" for DOWNLOAD.
        assertEquals("Download first", pref.getSummary().toString());

        // No rebuild happens after setValue, so the summary must update from the value change
        // alone.
        pref.setValue("STREAM");

        assertEquals("Stream", pref.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(activity));
    }
}
