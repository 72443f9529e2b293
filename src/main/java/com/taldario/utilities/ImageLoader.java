package com.taldario.utilities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.squareup.picasso.Picasso;
import com.taldario.puzzle.SubApp;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads images off the main thread with the app's OkHttp client and hands them over on the main
 * thread. Options (all optional):
 * resample + resample_w/resample_h: shrink, keeping the aspect ratio, to fit that box (values may
 * be decimals, "200.0"); tag: the view is only set while its tag still equals this value (recycled
 * rows); cache: file name for CacheManager, read before the network and written after it;
 * store_fast_version: also keep the bitmap in FastCacheManager's fast cache under the URL;
 * animation: fade the view in. Every loaded image also enters FastCacheManager's image cache.
 */
public class ImageLoader {

	public Activity main = null;
	public CacheManager cache_file = null;

	public ImageLoader(Activity main) {
		this.main = main;
		cache_file = new CacheManager(main);
	}

	public void queueImage(String url, ImageView view, Map<String, String> options) {
		queueImageWithHandler(url, view, options, null);
	}

	/**
	 * handler (may be null) is told on the main thread, with null when the image could not be
	 * loaded; the view (may be null) is then left as it is.
	 */
	public void queueImageWithHandler(final String url, final ImageView view, Map<String, String> options, final ImageComplete handler) {

		// a Picasso load still pending on a recycled view would arrive after this one and cover it
		if (view != null) Picasso.get().cancelRequest(view);
		// This is a copy, so later changes to the caller's map do not reach the background task.
		final Map<String, String> opt = options == null ? new HashMap<String, String>() : new HashMap<String, String>(options);
		final SubApp app = (SubApp) main.getApplication();
		final FastCacheManager memory = FastCacheManager.getInstance(main);

		// A memory hit is still posted to the main thread, so the handler never runs inside this
		// call.
		final Bitmap in_memory = memory.ReadImage(url, opt);
		if (in_memory != null) {
			app.getExecutors().mainThread().execute(() -> deliver(in_memory, view, opt, handler));
			return;
		}

		app.getExecutors().networkIO().execute(() -> {
			Bitmap b = null;
			String cache = opt.get("cache");
			// A blank cache name skips the file cache.
			boolean use_file = cache != null && !cache.trim().equals("");
			try {
				if (use_file) b = cache_file.read_image(cache);
				if (b == null) {
					b = download(app, url, opt);
					// Only network results are written to the file cache.
					if (b != null && use_file) cache_file.write_image(cache, b);
				}
				if (b != null) {
					// File cache hits enter the memory cache too.
					memory.WriteImage(url, opt, b);
					if (opt.get("store_fast_version") != null) memory.WriteImageFast(url, b);
				}
			} catch (Exception e) {
				// Any failure delivers null, including a failed file write after a good download.
				b = null;
			}
			final Bitmap result = b;
			app.getExecutors().mainThread().execute(() -> deliver(result, view, opt, handler));
		});
	}

	private void deliver(Bitmap b, ImageView view, Map<String, String> opt, ImageComplete handler) {
		if (view != null && b != null) {
			String tag = opt.get("tag");
			// A view with no tag compares as "null".
			if (tag == null || tag.equals(String.valueOf(view.getTag()))) {
				view.setImageBitmap(b);
				if (opt.get("animation") != null) {
					view.setAlpha(0f);
					view.animate().alpha(1f).setDuration(300);
				}
			}
		}
		// The handler gets the bitmap even when a changed tag kept it off the view.
		if (handler != null) handler.onImageGet(b);
	}

	private Bitmap download(SubApp app, String url, Map<String, String> opt) throws Exception {
		Request request = new Request.Builder().url(url).build();
		byte[] data;
		Response response = FirebasePerfOkHttpClient.execute(app.getClient().newCall(request));
		try {
			// A non-2xx answer gives null without an exception.
			if (!response.isSuccessful()) return null;
			data = response.body().bytes();
		} finally {
			response.close();
		}

		if (opt.get("resample") == null) return BitmapFactory.decodeByteArray(data, 0, data.length);

		// Both sizes must be given with resample. A missing one throws, and the load delivers
		// null.
		int box_w = (int) Float.parseFloat(opt.get("resample_w"));
		int box_h = (int) Float.parseFloat(opt.get("resample_h"));

		// decode at the largest power-of-two reduction that still covers the box, then fit it
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// This reads only the size. Undecodable data leaves outWidth at -1, so the loop does not
		// run and the decode below returns null.
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		int sample = 1;
		while (o.outWidth / (sample * 2) >= box_w && o.outHeight / (sample * 2) >= box_h) sample *= 2;
		o = new BitmapFactory.Options();
		o.inSampleSize = sample;
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
		// Images already inside the box are never enlarged.
		if (b == null || (b.getWidth() <= box_w && b.getHeight() <= box_h)) return b;

		float scale = Math.min((float) box_w / b.getWidth(), (float) box_h / b.getHeight());
		return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)), Math.max(1, Math.round(b.getHeight() * scale)), true);
	}
}
