/*
 * Shows the app's preference screen from an XML resource and reacts to two keys while it is open.
 * A change to the theme key opens a confirmation dialog: OK relaunches the app from its launch
 * intent, and Cancel flips the stored value back between dark and light. A change to the show-new
 * key sets the activity result so the caller can tell a reload is needed, and copies the new
 * boolean into RageComicView's static flag.
 */
package com.cytetec.ragecomics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

public class SettingsActivity extends SherlockPreferenceActivity {
	public static final int REQUIRES_RELOAD_RESULT_CODE = 100;
	public static final int CONFIRM_THEME_CHANGE_DIALOG_ID = 1;
	/**
	 * Held in a field because SharedPreferences keeps its listeners only weakly; a listener held
	 * nowhere else could be garbage collected and stop firing.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener mListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so that the views built during creation
		// already use it.
		Utils.setCurrentTheme(this);
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.rage_comics_settings);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs,
					String key) {
				if (key.equals("theme_option")) {
					// showDialog routes to onCreateDialog with this id; the dialog is built once
					// and shown again on later changes.
					showDialog(CONFIRM_THEME_CHANGE_DIALOG_ID);
				}
				else if (key.equals("show_new_option")) {
					// The caller receives this code when the screen finishes.
					setResult(REQUIRES_RELOAD_RESULT_CODE);
					RageComicView.ShowsNewIndicators = prefs.getBoolean(key,
							false);
				}
			}
		};

		prefs.registerOnSharedPreferenceChangeListener(mListener);

		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The action-bar Up button just closes this screen, handing back any result already
			// set.
			finish();
			return true;
		}

		// Every other item is reported as not handled.
		return res;
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == CONFIRM_THEME_CHANGE_DIALOG_ID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.changing_theme);
			builder.setMessage(R.string.changing_theme_summary);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = getBaseContext().getPackageManager()
									.getLaunchIntentForPackage(
											getBaseContext().getPackageName());
							// With CLEAR_TOP, if the launch activity is already in the task, the
							// activities above it are finished before it is delivered.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
				});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(SettingsActivity.this);
							// Cancel treats the stored value as the newly chosen theme and writes
							// the other one. "dark" becomes "light", and any other value,
							// including a missing key, becomes "dark".
							String currentOption = prefs.getString("theme_option", "");
							String newOption = "";
							if (currentOption.equals("dark"))
								newOption = "light";
							else
								newOption = "dark";
							SharedPreferences.Editor edit = prefs.edit();
							edit.putString("theme_option", newOption);
							edit.commit();
							
							// Setting the ListPreference keeps the on-screen selection matching
							// the reverted value.
							Preference pref = findPreference("theme_option");
							if (pref != null && pref instanceof ListPreference) {
								((ListPreference) pref).setValue(newOption);
							}
						}
				});
			dialog = builder.create();
		}

		return dialog;
	}
}
