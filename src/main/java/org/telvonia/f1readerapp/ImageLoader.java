package org.telvonia.f1readerapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads thumbnails off the UI thread into list rows, through a memory cache keyed by URL.
 */
public class ImageLoader {

	/**
	 * Decoded images by URL, sized by their bytes up to an eighth of the heap.
	 */
	public LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/**
	 * The URL each view should show last; a recycled row gets a new URL, and a load that finishes
	 * for the old one is then dropped.
	 */
	private final Map<ImageView, String> imageViews =
			Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Only the memory cache is kept, so the context is not needed.
	 */
	public ImageLoader(Context context) {
	}

	/**
	 * Shows the image at url in imageView: at once from the cache, otherwise cleared until the
	 * download finishes. An empty url just clears the view.
	 */
	public void DisplayImage(final String url, final ImageView imageView) {
		imageViews.put(imageView, url == null ? "" : url);
		Bitmap bitmap = url == null || url.isEmpty() ? null : memoryCache.get(url);
		imageView.setImageBitmap(bitmap);
		if (bitmap != null || url == null || url.isEmpty())
			return;
		executor.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = getBitmap(url);
				if (loaded != null)
					memoryCache.put(url, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	/**
	 * Downloads and decodes the image at url; null when it can't be fetched or decoded. Blocks.
	 */
	public Bitmap getBitmap(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public void clearCache() {
		memoryCache.evictAll();
	}
}
