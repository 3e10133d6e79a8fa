/*
 * Builds the reminders settings screen, where each checkbox stands for one session type and adds
 * or removes alarms for every upcoming session of that type. onCreate loads the calendar into ce,
 * sets each checkbox from the alarms already set, and wires the test, disable-all and sound/tone
 * preferences. onSharedPreferenceChanged, registered only between onResume and onPause, turns
 * checkbox and lead-time changes into alarm updates on the F1Reader application object and sets
 * CalendarActivity.reminderChanged. When that flag is set, onDestroy reschedules the next reminder
 * from ce. onPostCreate puts a toolbar above the preference list and makes it the action bar.
 */
package org.telvonia.f1readerapp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class RemindersSettings extends AppCompatPreferencesActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Gates the debug log line in onSharedPreferenceChanged.
	 */
	boolean dbg = false;
	F1Reader f1reader;
	final String TAG = "Tomas";
	/**
	 * Counts test-reminder taps on this activity instance; nothing resets it.
	 */
	private int countclicks;
	long toastTime = 0; // time when last time shown "notifications are blocked" message
	/**
	 * Calendar events shared by onCreate, the disable handler, onSharedPreferenceChanged and
	 * onDestroy; the last two reload it when it is null.
	 */
	ArrayList<CalendarEvent> ce;

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		F1Reader.setTheme(this);

		super.onCreate(savedInstanceState);
		f1reader = (F1Reader) getApplication();
		addPreferencesFromResource(R.xml.reminders_preferences);

		ce = CalendarActivity.getCalendar(this);
		refreshActiveAlarms();

		// Lead time in seconds, since getReminderTime is in minutes: 5 gives 300.
		int reminderTime = 60 * f1reader.getReminderTime();
		int ceSize = ce.size();
		// Every flag starts true, so a session type with no upcoming session shows as checked.
		boolean race=true, quali=true, p3=true, p2=true, p1=true, sq=true, sr=true;

		// a session type is checked only if every upcoming session of that type has an alarm
		for(int i=0; i<ceSize; i++){
			// A session counts only while its reminder is still ahead: with timestamp 10000 and
			// lead time 300 it counts until the clock reaches 9700 seconds.
			if ((System.currentTimeMillis()/1000) < (ce.get(i).getTimestamp()-reminderTime)) {
				if ("Race".equals(ce.get(i).getSession())) {
					race &= f1reader.isAlarmSet(ce.get(i).getUrl());
				} else if ("Qualifying".equals(ce.get(i).getSession())) {
					quali &= f1reader.isAlarmSet(ce.get(i).getUrl());
				} else if ("Practice 3".equals(ce.get(i).getSession())) {
					p3 &= f1reader.isAlarmSet(ce.get(i).getUrl());
				} else if ("Practice 2".equals(ce.get(i).getSession())) {
					p2 &= f1reader.isAlarmSet(ce.get(i).getUrl());
				} else if ("Practice 1".equals(ce.get(i).getSession())) {
					p1 &= f1reader.isAlarmSet(ce.get(i).getUrl());
				} else if ("Sprint Qualifying".equals(ce.get(i).getSession())) {
					sq &= f1reader.isAlarmSet(ce.get(i).getUrl());
				} else if ("Sprint Race".equals(ce.get(i).getSession())) {
					sr &= f1reader.isAlarmSet(ce.get(i).getUrl());
				}
			}
		}

		((CheckBoxPreference) findPreference("reminders_race")).setChecked(race);
		((CheckBoxPreference) findPreference("reminders_quali")).setChecked(quali);
		((CheckBoxPreference) findPreference("reminders_p3")).setChecked(p3);
		((CheckBoxPreference) findPreference("reminders_p2")).setChecked(p2);
		((CheckBoxPreference) findPreference("reminders_p1")).setChecked(p1);
		((CheckBoxPreference) findPreference("reminders_sq")).setChecked(sq);
		((CheckBoxPreference) findPreference("reminders_sr")).setChecked(sr);

		Preference test = findPreference("test_reminder");
		test.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// From Android 13, posting notifications needs the POST_NOTIFICATIONS runtime
				// permission; without it the tap is refused and a toast says why.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(RemindersSettings.this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
					// toastTime limits that toast to one per 4 seconds, so repeated taps don't
					// stack toasts.
					if (System.currentTimeMillis() - toastTime > 4000) {
						toastTime = System.currentTimeMillis();
						Toast.makeText(RemindersSettings.this, getString(R.string.notifications_blocked), Toast.LENGTH_LONG).show();
					}
					return false;
				}
					// test reminders are limited per screen visit
					countclicks++;
					// countclicks is raised before this check, so taps one and two send a test and
					// tap three onward only shows the toast.
					if(countclicks>2) {
						Toast.makeText(RemindersSettings.this, "Test Reminder limit reached", Toast.LENGTH_SHORT).show();
						return true;
					}

					((F1Reader) getApplication()).isDevDevice();

					// The test starts SchedulingService directly with the last calendar event,
					// giving the url as data and the event and session as the "gp" and "type"
					// extras that the service reads.
					Intent testIntent = new Intent(preference.getContext(), SchedulingService.class);
					// This local list hides the field and is loaded fresh for each tap.
					ArrayList<CalendarEvent> ce = CalendarActivity.getCalendar(preference.getContext());
					if (ce != null && !ce.isEmpty()) {
						testIntent.setData(Uri.parse("custom://" + ce.get(ce.size() - 1).getUrl()));
						testIntent.putExtra("gp", ce.get(ce.size() - 1).getEvent());
						testIntent.putExtra("type", ce.get(ce.size() - 1).getSession());
						startService(testIntent);
					} else {
						Toast.makeText(preference.getContext(), "Sorry, cannot complete this test.", Toast.LENGTH_LONG).show();
						return true;
					}
				return true;
			}
		});

		// Unchecking persists each checkbox, and while the listener is registered a changed value
		// goes through onSharedPreferenceChanged; removeAllAlarms then drops any alarm that is
		// still left.
		Preference disablePref = findPreference("disable_reminders");
		disablePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((CheckBoxPreference) findPreference("reminders_race")).setChecked(false);
				((CheckBoxPreference) findPreference("reminders_quali")).setChecked(false);
				((CheckBoxPreference) findPreference("reminders_p3")).setChecked(false);
				((CheckBoxPreference) findPreference("reminders_p2")).setChecked(false);
				((CheckBoxPreference) findPreference("reminders_p1")).setChecked(false);
				((CheckBoxPreference) findPreference("reminders_sq")).setChecked(false);
				((CheckBoxPreference) findPreference("reminders_sr")).setChecked(false);

				F1Reader f1reader = (F1Reader)getApplication();
				f1reader.removeAllAlarms();
				// The stored next alarm is cleared before setNextReminder recomputes it from ce.
				f1reader.setNextAlarm("");
				f1reader.setNextReminder(ce);
				// Makes onDestroy reschedule the next reminder.
				CalendarActivity.reminderChanged = true;
				refreshActiveAlarms();
				return true;
			}
		});

		// The tone picker is usable only while sound is checked; its first state is set here and
		// the click listener keeps it in step.
		findPreference("reminder_tone").setEnabled(((CheckBoxPreference) findPreference("reminder_sound")).isChecked());
		findPreference("reminder_sound").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean isEnabled = ((CheckBoxPreference)preference).isChecked();
				findPreference("reminder_tone").setEnabled(isEnabled);
				return true;
			}
		});
	}

	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so preference changes are handled only while the
		// screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(dbg) Log.d("Tomas", "onSharedPreferenceChanged " + key);

		F1Reader f1reader = (F1Reader)getApplication();
		int reminderTime = 60 * f1reader.getReminderTime();
		String session = "";
		boolean alarmState;

		if (ce == null) ce = CalendarActivity.getCalendar(this);

		// The session is chosen by substring in this order, e.g. "reminders_sq" matches none of
		// race, quali, p3, p2 or p1 and ends on "sq". A key that matches none leaves session
		// empty, so no event matches and only the save and title refresh run.
		if (key.startsWith("reminders_")) {
			if (key.contains("race")) {
				session = "Race";
			} else if (key.contains("quali")) {
				session = "Qualifying";
			} else if (key.contains("p3")) {
				session = "Practice 3";
			} else if (key.contains("p2")) {
				session = "Practice 2";
			} else if (key.contains("p1")) {
				session = "Practice 1";
			} else if (key.contains("sq")) {
				session = "Sprint Qualifying";
			} else if (key.contains("sr")) {
				session = "Sprint Race";
			}
			// The new checked state decides whether each matching upcoming session gets an alarm
			// or loses it.
			alarmState = sharedPreferences.getBoolean(key, false);

			int ceSize = ce.size();
			for(int i=0; i<ceSize; i++){
			CalendarEvent calendarEvent = ce.get(i);

				if ((System.currentTimeMillis()/1000) < (calendarEvent.getTimestamp()-reminderTime) &&
							session.equals(calendarEvent.getSession())) {

						// Alarms change one event at a time, and saveAlarms stores them once after
						// the loop.
						if(alarmState) f1reader.addAlarm(calendarEvent.getUrl(), false);
						else f1reader.removeAlarm(calendarEvent.getUrl(), false);
				}
			}
			f1reader.saveAlarms();
			refreshActiveAlarms();
		}
		else if (key.equals("reminderTime")) {
			// The next reminder is rescheduled before setReminderTime runs; F1Reader reads the
			// lead time from this same preference, so it already has the new value.
			f1reader.setNextReminder(ce, true);
			// Falls back to 5 when the stored value is missing.
			f1reader.setReminderTime(sharedPreferences.getInt("reminderTime", 5));
		}
		else if (key.equals("reminderTimeString")) {
			// The text value is parsed to an int, and Integer.parseInt throws
			// NumberFormatException on non-numeric text; here the lead time is stored before
			// rescheduling.
			f1reader.setReminderTime(Integer.parseInt(sharedPreferences.getString("reminderTimeString", "5")));
			f1reader.setNextReminder(ce, true);
		}
		// Set after every key, even ones no branch handled.
		CalendarActivity.reminderChanged = true;
	}

	@SuppressWarnings("ConstantConditions")
	public void refreshActiveAlarms() {
		// The title shows the alarm count from F1Reader, e.g. "Reminders (3 active)".
		findPreference("reminders_alerts").setTitle("Reminders (" + f1reader.getNumberOfAlarms() + " active)");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The next reminder is rescheduled once, on leaving the screen, and only if a handler
		// above changed something.
		if (CalendarActivity.reminderChanged) {
			if (ce == null) ce = CalendarActivity.getCalendar(this);
			f1reader.setNextReminder(ce);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Needs a LinearLayout three parents above the list view, otherwise the cast throws
		// ClassCastException; the toolbar goes in at index 0, above everything else.
		LinearLayout viewgrp = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		View bar = LayoutInflater.from(this).inflate(R.layout.toolbar, viewgrp, false);
		viewgrp.addView(bar, 0);

		findViewById(android.R.id.list).setPadding(0, 0, 0, 0);

		Toolbar toolbar = (Toolbar) findViewById(R.id.f1ractionbar);
		setSupportActionBar(toolbar);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		View v = super.onCreateView(name, context, attrs);
		if (v != null) return v;
		return null;
	}
}
