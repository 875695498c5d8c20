/*
 * Downloads bitmaps from URLs on background threads and keeps them in one shared map keyed by URL.
 * Each bitmap is held through a SoftReference, so the garbage collector may reclaim it under
 * memory pressure. loadModeImage starts a download when the URL is absent or its bitmap was
 * reclaimed, then posts a message to the caller's Handler. The message carries the view tag and
 * the URL, and the receiver reads the image back with getCachedBitmap.
 */
package com.welrerio.homeani.market;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageOnLineLoader {
	private static AsyncImageOnLineLoader mInstance = null;
	/**
	 * The map is synchronized because download threads write to it while the UI thread reads it.
	 */
	private Map<String, SoftReference<Bitmap>> mImageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/**
	 * Lazily creates the one shared instance on first call.
	 */
	public static AsyncImageOnLineLoader getInstance() {
		if (mInstance == null) {
			mInstance = new AsyncImageOnLineLoader();
		}

		return mInstance;
	}

	private AsyncImageOnLineLoader() {

	}

	public void clearImageCache() {
		mImageCache.clear();
	}

	/**
	 * Returns null both for a URL never loaded and for one whose bitmap has been reclaimed.
	 */
	public Bitmap getCachedBitmap(String imageUrl) {
		SoftReference<Bitmap> bitmap = mImageCache.get(imageUrl);
		if (bitmap != null) {
			return bitmap.get();
		}
		return null;
	}

	/**
	 * Three cases: a live cached bitmap causes no download and no message; a reclaimed entry or a
	 * missing URL each start a new thread.
	 */
	public void loadModeImage(final String imageUrl, final String viewTag,
			final Handler handler) {
		SoftReference<Bitmap> cache;
		if (mImageCache.containsKey(imageUrl)) {
			cache = mImageCache.get(imageUrl);
			Bitmap cs = cache.get();
			if (cs == null) {
				new Thread() {
					@Override
					public void run() {
						Bitmap bmp = loadImageFromUrl(imageUrl);
						// A failed download leaves the map unchanged, yet the message is still
						// sent, so the receiver may find null in the cache.
						if (null != bmp) {
							mImageCache.put(imageUrl,
									new SoftReference<Bitmap>(bmp));
						}

						// The receiver must match what 65537 and read the "view_tag" and
						// "preview_url" keys.
						Message message = handler.obtainMessage(65537);
						Bundle bundle = new Bundle();
						bundle.putString("view_tag", viewTag);
						bundle.putString("preview_url", imageUrl);
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}.start();
			}
		} else {
			new Thread() {
				@Override
				public void run() {
					Bitmap bmp = loadImageFromUrl(imageUrl);
					if (null != bmp) {
						mImageCache.put(imageUrl, new SoftReference<Bitmap>(bmp));
					}

					Message message = handler.obtainMessage(65537);
					Bundle bundle = new Bundle();
					bundle.putString("view_tag", viewTag);
					bundle.putString("preview_url", imageUrl);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}.start();
		}
	}

	/**
	 * Blocks the calling thread; returns null for a malformed URL, an I/O error, or data
	 * BitmapFactory cannot decode.
	 */
	public Bitmap loadImageFromUrl(String request) {
		URL url;
		InputStream inputStream = null;
		Bitmap bitmap = null;
		try {
			url = new URL(request);
			inputStream = (InputStream) url.getContent();
			bitmap = BitmapFactory.decodeStream(inputStream);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed in finally so it is released even when decoding throws.
			if (null != inputStream) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}
}
