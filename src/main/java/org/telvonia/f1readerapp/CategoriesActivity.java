/*
 * Applies the saved theme, shows the categories layout with its toolbar, and finds the settings
 * fragment by the tag "categories". The Save menu item hands saving to that fragment. Up and Back
 * both go through onBackPressed, where the fragment raises its unsaved-changes alert before the
 * activity finishes.
 */
package org.telvonia.f1readerapp;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.telvonia.f1readerapp.fragments.CategorySettingsFragment;

/**
 * Hosts CategorySettingsFragment (layout categories), reached from the settings: its menu saves
 * the choice and order; leaving with them unsaved says so.
 */
public class CategoriesActivity extends AppCompatActivity {

	static final int MENU_SAVE = 1;

	private CategorySettingsFragment categories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView, so the views take it.
		F1Reader.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categories);
		setSupportActionBar((Toolbar) findViewById(R.id.f1ractionbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		categories = (CategorySettingsFragment) getSupportFragmentManager().findFragmentByTag("categories");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SAVE:
				categories.saveCategories();
				return true;
			case android.R.id.home:
				// Up is routed through onBackPressed so that it also shows the unsaved-changes
				// alert.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		categories.alertNotSaved();
		super.onBackPressed();
	}
}
