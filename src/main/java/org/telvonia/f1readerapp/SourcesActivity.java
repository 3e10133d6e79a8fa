/*
 * Lets the user choose news sources through a SourcesFragment looked up by its tag after the
 * layout is set, and forwards the options menu and the Up button to it. Select All marks every
 * source and then redraws the list. Save stores the choice. Up and Back both let the fragment warn
 * about an unsaved choice before the activity closes.
 */
package org.telvonia.f1readerapp;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.telvonia.f1readerapp.fragments.SourcesFragment;

/**
 * Hosts SourcesFragment (layout sources), reached from the settings: its menu selects every
 * source or saves the choice; leaving with the choice unsaved says so.
 */
public class SourcesActivity extends AppCompatActivity {

	static final int MENU_SAVE = 1;
	static final int MENU_SELECT_ALL = 2;

	private SourcesFragment sources;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		F1Reader.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sources);
		setSupportActionBar((Toolbar) findViewById(R.id.f1ractionbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The lookup must follow setContentView, because the tagged fragment exists only once the
		// layout is inflated.
		sources = (SourcesFragment) getSupportFragmentManager().findFragmentByTag("sources");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SELECT_ALL, Menu.NONE, "Select All");
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SAVE:
				sources.saveSources();
				return true;
			case MENU_SELECT_ALL:
				sources.selectAll();
				sources.updateList();
				return true;
			case android.R.id.home:
				// Up goes through onBackPressed, so it gets the same unsaved-choice warning as the
				// Back key.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		sources.alertNotSaved();
		super.onBackPressed();
	}
}
