/*
 * Tests the static helpers against Robolectric's application context or a new Activity. Section
 * titles come from a screen's class name, with the app name as fallback, and Home finishes the
 * screen. Time and byte values are formatted, and date parsing gives null for text it does not
 * accept. A row tap starts an intent, and PlaylistAdapter rows show a title with either the play
 * state or the cache status.
 */
package com.calrera.lagurohanilirik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void sectionsAreFoundByListScreenNameElseTheAppNameIsTheTitle() {
        // getTitleId takes a fully qualified screen class name; a name with no matching section
        // gives a negative index, which getTitle turns into the app_name string.
        int index = ActionBarHelper.getTitleId(context, "com.calrera.lagurohanilirik.Podcast12948");
        assertEquals("Podcast 12948", ActionBarHelper.getTitle(context, index));
        int missing = ActionBarHelper.getTitleId(context, "com.calrera.lagurohanilirik.Podcast12946");
        assertTrue(missing < 0);
        assertEquals(context.getString(R.string.app_name), ActionBarHelper.getTitle(context, missing));
        // resolveThemeId gives a negative value for the application context.
        assertTrue(ActionBarHelper.resolveThemeId(context) < 0);
    }

    @Test
    public void homeFinishesTheScreenAndOtherItemsAreLeftToIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // An item whose id is not android.R.id.home returns false and leaves the activity running,
        // so the caller handles it; Home returns true and finishes the activity.
        assertFalse(ActionBarHelper.handleMenuItem(activity, new ActionMenuItem(activity, 0, R.id.title_text, 0, 0, "x")));
        assertFalse(activity.isFinishing());
        assertTrue(ActionBarHelper.handleMenuItem(activity, new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, "up")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timesAndSizesAreFormatted() {
        // Seconds are padded to two digits, and hours appear only when nonzero: 3723000 ms is 1 h
        // 2 min 3 s, giving 1:02:03, while 999 ms truncates to 0:00.
        assertEquals("0:00", FormatUtils.formatMillis(999));
        assertEquals("1:05", FormatUtils.formatMillis(65000));
        assertEquals("1:02:03", FormatUtils.formatMillis(3723000));
        assertEquals("1:30", FormatUtils.formatSeconds(90));
        // 2000000 bytes print as 2.00 MB, so a megabyte here is 1000000 bytes; the format string
        // places the two sizes by position.
        assertEquals("500 B of 2.00 MB", FormatUtils.formatProgress(context, 500, 2000000, "%1$s of %2$s"));
        assertEquals("got 500 B", FormatUtils.formatProgress(context, 500, "got %1$s"));
        assertEquals(2, FormatUtils.toProgressUnits(2048));
    }

    @Test
    public void datesParseInTheirFormsAndOtherTextGivesNull() {
        // A bare year and a year-month-day string are read in the default time zone, while the
        // weekday form carries its own GMT zone, so only that case is checked in GMT.
        assertEquals(2012, year(DateParser.parse("2012")));
        Calendar day = calendar(DateParser.parse("2012-05-01"));
        assertEquals(Calendar.MAY, day.get(Calendar.MONTH));
        assertEquals(1, day.get(Calendar.DAY_OF_MONTH));
        Date pubDate = DateParser.parse("Tue, 01 May 2012 10:00:00 GMT");
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        utc.setTime(pubDate);
        assertEquals(10, utc.get(Calendar.HOUR_OF_DAY));
        // Partial forms and trailing text give null rather than a partial date, and a null string
        // gives null instead of throwing.
        assertNull(DateParser.parse("May 2012"));
        assertNull(DateParser.parse("2012-05-01 and more"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void rowTapRunsTheIntentRunnable() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Intent intent = new Intent(activity, PodcastPreferences.class);
        // runAction runs the IntentRunnable, which starts the intent from the activity, and
        // Robolectric records it as the next started activity.
        LifecycleHooks.runAction(activity, new IntentRunnable(activity, intent));
        assertEquals(intent, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rowsShowTitleAndPlayStateOrCacheStatus() {
        // The second item has an empty title, so its row falls back to showing the URI.
        Playlist playlist = new Playlist("p", "Podcast", Arrays.asList(
                new AudioItem("http://h/a.ogg", "A", "", TrackType.REMOTE),
                new AudioItem("http://h/b.ogg", "", "", TrackType.REMOTE),
                new AudioItem("http://h/c.ogg", "C", "", TrackType.REMOTE)));
        playlist.setCurrentIndex(0);
        playlist.setPlayerState(PlayerState.Paused);
        // The proxy answers every store call by its first argument: NONE for the c track's URI and
        // DOWNLOADED for anything else.
        AudioCacheStore store = (AudioCacheStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AudioCacheStore.class}, (proxy, method, args) ->
                        args[0].equals("http://h/c.ogg") ? CacheStatus.NONE : CacheStatus.DOWNLOADED);
        PlaylistAdapter adapter = new PlaylistAdapter(context, playlist, store, R.layout.podcast_list_row_podcast12947);
        FrameLayout parent = new FrameLayout(context);

        // Row 0 is the current item and paused, so its play state replaces the cache status; row 2
        // has no cached copy and shows an empty status.
        assertRow(adapter.getView(0, null, parent), "A", "Paused");
        assertRow(adapter.getView(1, null, parent), "http://h/b.ogg", "Downloaded");
        assertRow(adapter.getView(2, null, parent), "C", "");
    }

    private static void assertRow(View row, String title, String status) {
        assertEquals(title, ((TextView) row.findViewById(R.id.title_text)).getText().toString());
        assertEquals(status, ((TextView) row.findViewById(R.id.status_text)).getText().toString());
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static int year(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }
}
