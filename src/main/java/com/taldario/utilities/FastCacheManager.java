/*
 * Process-wide in-memory caches for response bodies and bitmaps, created on the first getInstance
 * call and shared through static fields. A response is keyed by its rif plus its POST parameters.
 * It is stored only when it is OK, has do_cache set and parses as a JSON object or array; at most
 * five are held. Two bitmap caches are each sized to an eighth of the app's memory class: one is
 * keyed by name plus loader parameters, the other by a key the caller gives.
 */
package com.taldario.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FastCacheManager {

	private Boolean is_enabled = true;

	private static class DataTCLruCache extends LruCache<String, DownloadDataCacheContainer> {
		public DataTCLruCache(int maxSize) {
			super(maxSize);
		}
	}

	private static class ImageTCLruCache extends LruCache<String,Bitmap> {
		public ImageTCLruCache(int maxSize) {
			super(maxSize);
		}
		@Override
		protected int sizeOf(@NonNull String key, Bitmap value) {
			// Sizes are counted in kilobytes, the same unit as the capacities set in getInstance.
			return value.getByteCount() / 1024;
		}
	}

	private static DataTCLruCache Datacache = null;
	private static ImageTCLruCache Imagecache = null;
	private static ImageTCLruCache ImagecacheFast = null;

	private static FastCacheManager me = null;
	private FastCacheManager() { }

	/**
	 * The Activity is used only on the first call, to read the memory class; every later call
	 * returns the same instance and the same caches.
	 */
	public static FastCacheManager getInstance(Activity main) {

		if (me == null) {
			me = new FastCacheManager();
			final ActivityManager activityManager = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
			final int memoryClass = activityManager.getMemoryClass();
			// getMemoryClass is in megabytes, so memoryClass*1024/8 is in kilobytes. For example,
			// 256 gives a 32768 KB (32 MB) budget for each image cache.
			Imagecache = new ImageTCLruCache(memoryClass * 1024 / 8);
			ImagecacheFast = new ImageTCLruCache(memoryClass * 1024 / 8);
			// DataTCLruCache keeps the default size of 1 per entry, so this limit counts
			// responses, not bytes: the least recently used of six is evicted.
			Datacache = new DataTCLruCache(5);
		}

		return me;
	}

	private String get_req_as_string(Map<String,String> params) {

		String result = "";

		for (Map.Entry<String, String> entry : params.entrySet()) {
			result += entry.getKey() + entry.getValue();
		}

		return result;
	}

	public DownloadDataCacheContainer Get(DataRequest req) {

		if (!is_enabled) return null;
		// For example, rif "news" with post_parameter {p=2} gives the key "news_p2".
		String req_name = req.rif + "_" + get_req_as_string(req.post_parameter);
		return Datacache.get(req_name);
	}

	public Bitmap ReadImage(String name,Map<String, String> parameters) {

		if (!is_enabled) return null;

		// The parameters are copied so the caller's map is left unchanged. Removing "tag" and
		// "animation" keeps them out of the key, so requests that differ only in those share one
		// entry.
		Map<String, String> keyParameters = new HashMap<>(parameters);

		keyParameters.remove("tag");
		keyParameters.remove("animation");

		String my_key = name + get_req_as_string(keyParameters);
		return Imagecache.get(my_key);
	}

	public Bitmap ReadImageFast(String key) {

		if (!is_enabled) return null;
		return ImagecacheFast.get(key);
	}

	public void Write(DataRequest req) {

		if (!is_enabled) return;

		// All three conditions must hold. Answers restored from a file copy in DownloadData also
		// arrive with status OK, so they can be cached here too.
		if ( req.response_code == HttpURLConnection.HTTP_OK && req.do_cache && !req.data.trim().equals("")) {

			boolean canBeJSON = true;

			try {

				Object json = new JSONTokener(req.data).nextValue();
				// Only the first value is parsed. A body whose first value is a bare string or
				// number, or that fails to parse, is not cached.
				if (!(json instanceof JSONObject) && !(json instanceof JSONArray)) {
					canBeJSON = false;
				}

			} catch(Exception e) {
				canBeJSON = false;
			}

			if (canBeJSON) {

				DownloadDataCacheContainer c = new DownloadDataCacheContainer(req.data, System.currentTimeMillis());
				String req_name = req.rif + "_" + get_req_as_string(req.post_parameter);
				Datacache.put(req_name, c);

			}
		}
	}

	/**
	 * Null bitmaps are ignored. An entry already stored under the same key is kept rather than
	 * replaced.
	 */
	public void WriteImage(String name, Map<String, String> parameters, Bitmap value) {

		if (value != null){

			Map<String, String> keyParameters = new HashMap<>(parameters);
			keyParameters.remove("tag");
			keyParameters.remove("animation");

			String my_key = name + get_req_as_string(keyParameters);
			if (Imagecache.get(my_key) == null) {
				Imagecache.put(my_key, value);
			}
		}
	}

	public void WriteImageFast(String key, Bitmap value) {

		// Unlike WriteImage, this replaces any existing entry for the key.
		if (value != null) ImagecacheFast.put(key,value);
	}

}
