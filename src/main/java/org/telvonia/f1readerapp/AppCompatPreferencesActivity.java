/*
 * Wraps a PreferenceActivity so that inflation, content views, title, configuration changes and
 * lifecycle steps all pass through one AppCompatDelegate, and mirrors each lifecycle step into a
 * LifecycleRegistry that getLifecycle exposes. The delegate is made on first use by getDelegate
 * and then reused, so every call reaches the same instance. Subclasses inherit this wiring and
 * only add their own preferences and toolbar.
 */
package org.telvonia.f1readerapp;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * A PreferenceActivity that uses AppCompat through an AppCompatDelegate, so that the settings
 * screens get the support toolbar, and that is a LifecycleOwner, so that they can observe
 * LiveData.
 */
public abstract class AppCompatPreferencesActivity extends PreferenceActivity implements LifecycleOwner {

	private AppCompatDelegate delegate;
	private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// installViewFactory has to run before super.onCreate inflates any view, or the AppCompat
		// widget substitution would not apply to this screen.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		// Upward events (create, start, resume) are sent after the superclass step. Downward ones
		// (pause, stop, destroy) are sent before it. Observers therefore see a state only while
		// the activity is really in it.
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		getDelegate().onStart();
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
	}

	@Override
	protected void onResume() {
		super.onResume();
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onPause() {
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
		super.onPause();
	}

	@Override
	protected void onStop() {
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public Lifecycle getLifecycle() {
		return lifecycleRegistry;
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	public void setSupportActionBar(Toolbar toolbar) {
		getDelegate().setSupportActionBar(toolbar);
	}

	/**
	 * Content goes through the delegate so it sits inside the delegate's own decor, where the
	 * support toolbar is placed.
	 */
	@Override
	public void setContentView(int layoutResID) {
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		// Passes the new title to the delegate so the support action bar shows it too.
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	private AppCompatDelegate getDelegate() {
		// A null callback is passed, so this activity receives no AppCompat action mode callbacks.
		if (delegate == null)
			delegate = AppCompatDelegate.create(this, null);
		return delegate;
	}
}
