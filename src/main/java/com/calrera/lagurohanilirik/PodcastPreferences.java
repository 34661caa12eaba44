package com.calrera.lagurohanilirik;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Presents the user with options to customize the podcasting, e.g. the default play mode.
 * 
 */
public class PodcastPreferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static method to fetch the current {@link PlayMode} of this application
	 * 
	 * @return the current {@link PlayMode}, {@link PlayMode#STREAM} by default unless previously changed by the user
	 */
	public static PlayMode getPlayMode(Context context) {
		// STREAM is used when nothing is stored. A stored value must be a PlayMode constant name,
		// or valueOf throws IllegalArgumentException.
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
		if (shared != null) {
			// This key must match the preference key in podcast_prefs, which onCreate looks up by
			// the same string.
			String name = shared.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
			playMode = PlayMode.valueOf(name);
		}
		return playMode;
	}

	/**
	 * Static method to fetch the {@link RepeatMode} that the list screens store under "REPEAT_MODE"
	 * 
	 * @return the stored {@link RepeatMode}, {@link RepeatMode#OFF} while none is stored
	 */
	public static RepeatMode getRepeatMode(Context context) {
		SharedPreferences shared = context.getSharedPreferences("com.calrera.lagurohanilirik.SoundBoardActivity", Context.MODE_PRIVATE);
		return RepeatMode.valueOf(shared.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	private ListPreference playModePreference;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.podcast_prefs);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setDisplayOptions(actionBar, true, false);
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}

		// Look up the play mode preference
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		// getEntry() is null when the stored value matches none of the list values, so the summary
		// below needs a stored value from the list.
		super.onResume();

		// Show the selected play mode as summary
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
		super.onPause();
	}

	/**
	 * {@inheritDoc}. Used to dynamically update the summary of changed list preferences
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys with no preference on this screen give null and are skipped by the instanceof
		// check.
		Preference pref = findPreference(key);
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onStop() {
		super.onStop();
		LifecycleHooks.onStop(this);
	}

}
