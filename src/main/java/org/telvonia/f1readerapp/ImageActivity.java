/*
 * Shows one image full-screen with pinch zoom, loading it from the "url" extra through
 * UrlImageViewHelper under a transparent toolbar that offers back navigation. The load callback
 * hides the progress bar and error text, attaches a PhotoViewAttacher on success, and on failure
 * tries rewritten URL forms for some image hosts before showing the error text. Each rewrite
 * reloads with the same callback, so every retry passes through this same handling. onDestroy
 * releases the drawable, the attacher and the helper's cached entry for the url.
 */
package org.telvonia.f1readerapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.lang.reflect.Method;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageActivity  extends AppCompatActivity {

	String urlString;
	ImageView mImageView;
	PhotoViewAttacher mAttacher;
	ProgressBar bar;
	TextView errorText;
	F1Reader f1reader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is set before setContentView so the layout inflates with the dark style.
		setTheme(R.style.F1readerStyle_Dark);
		getWindow().setStatusBarColor(Color.BLACK);
		getWindow().setNavigationBarColor(Color.BLACK);

		setContentView(R.layout.image);
		f1reader = (F1Reader) getApplicationContext();

		Bundle b = getIntent().getExtras();
		// A missing extra gives "", which the helper then tries to load like any other url.
		urlString = F1Reader.getBundleString(b, "url", "");

		mImageView = findViewById(R.id.enlarged_image);
		errorText = findViewById(R.id.imageloadertext);
		LinearLayout llayout = findViewById(R.id.imagebackground);
		bar = findViewById(R.id.imageprogress);
		bar.setBackgroundColor(Color.BLACK);
		llayout.setBackgroundColor(Color.BLACK);

		UrlImageViewHelper.setUseBitmapScaling(true);
		UrlImageViewCallback callback = new UrlImageViewCallback() {
			@Override
			public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {

				try {
					if (bar != null) bar.setVisibility(View.INVISIBLE);
					if (errorText != null) errorText.setVisibility(View.INVISIBLE);

					if (loadedBitmap != null && imageView != null) {
						imageView.setBackgroundColor(Color.BLACK);
						// A new attacher is made on every successful load, including after a
						// reload, so mAttacher holds the latest one that onDestroy cleans up.
						mAttacher = new PhotoViewAttacher(imageView);
						mAttacher.setMaximumScale(6.0f);
						mAttacher.setMediumScale(2.0f);
						// For one host, a bitmap under 2 pixels tall from the org path triggers a
						// second load of the same file from the large path.
						if (url.contains("gpupdate.net/org/") && loadedBitmap.getHeight() < 2) {
							UrlImageViewHelper.setUrlDrawable(imageView, url.replace("gpupdate.net/org/", "gpupdate.net/large/"), null, 10000, this);
						}
					} else if (errorText != null) {
						// A failed load first tries replacing a /s<digits>/ segment with /s7/, for
						// example /s1/x.jpg becomes /s7/x.jpg. If that also fails, replaceAll
						// returns the url unchanged and the error text is shown, which ends the
						// loop. The suffix rewrite adds an underscore, so it is also tried at most
						// once.
						if (url.contains("motorsport.com/") && !url.contains("/s/") && !url.replaceAll("/s\\d+/", "/s7/").equals(url))
							UrlImageViewHelper.setUrlDrawable(imageView, url.replaceAll("/s\\d+/", "/s7/"), null, 10000, this);
						else if (url.contains("espncdn.com/") && !url.contains("_") && url.contains(".jpg"))
							UrlImageViewHelper.setUrlDrawable(imageView, url.replace(".jpg", "_1296x729_16-9.jpg"), null, 10000, this);
						else
							errorText.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		UrlImageViewHelper.setUrlDrawable(mImageView, urlString, null, 10000, callback);


		// start custom toolbar
		NonClickableToolbar toolbar = new NonClickableToolbar(this);
		// 168 px is the fallback height, used only when the theme has no actionBarSize attribute.
		LinearLayout.LayoutParams linlayoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 28 * 6);
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
		{
			linlayoutparams.height = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		toolbar.setLayoutParams(linlayoutparams);

		toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
		toolbar.setTitleTextColor(getResources().getColor(R.color.white));

		toolbar.setTitle("");

		toolbar.setVisibility(View.VISIBLE);
		RelativeLayout rel = findViewById(R.id.image_root);

		RelativeLayout.LayoutParams relaparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// -1 is RelativeLayout.TRUE for the rule argument.
		relaparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);

		// Added after the layout's own views, so the toolbar is drawn over the image.
		rel.addView(toolbar, relaparams);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// end custom toolbar
	}

	/**
	 * onTouchEvent returns false, so touches on the toolbar's empty area are not consumed and fall
	 * through to the zoomable image underneath; the navigation button still handles its own
	 * touches as a child view.
	 */
	public class NonClickableToolbar extends Toolbar {
		public NonClickableToolbar(Context context) { super(context); }

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			return false;
		}
	}

	@Override
	public void onDestroy() {
		if(mImageView != null)
		{
			Drawable d = mImageView.getDrawable();
			if(d != null)
				d.setCallback(null);

			mImageView.setImageDrawable(null);
			mImageView = null;
		}
		if(mAttacher != null)
		{
			mAttacher.cleanup();
			mAttacher = null;
		}
		// Drops the helper's cached entry for this url before releasing its other resources for
		// this context.
		UrlImageViewHelper.remove(urlString);
		UrlImageViewHelper.cleanup(this);

		bar=null;errorText=null;
		super.onDestroy();
		NewsReaderActivity.unbindDrawables(findViewById(R.id.enlarged_image));
		System.gc();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow and the exit-fullscreen item both just finish the activity.
		switch (item.getItemId()) {
			case android.R.id.home:
			case R.id.exitfullscreen:
				finish();
				return true;
		  	default:
	        	return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated into the menu, but returning true still lets it be displayed.
		getMenuInflater();

		return true;
	}

	@Override
	protected boolean onPrepareOptionsPanel(View view, Menu menu) {
		if (menu != null) {
			// Reflection on the support MenuBuilder makes overflow items show their icons; if the
			// method is missing, the error is only logged.
			if(menu.getClass().getSimpleName().equals("MenuBuilder")) {
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
				}
			}
		}

		return super.onPrepareOptionsPanel(view, menu);
	}
	
	
}
