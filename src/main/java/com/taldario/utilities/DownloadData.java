/*
 * Runs HTTP GET and POST requests on a pool of worker threads and hands each finished DataRequest
 * back to its caller on the UI thread. get_data first checks FastCacheManager and, if it holds a
 * copy under 30 minutes old, answers at once on the calling thread. Otherwise a DataLoader makes
 * the request. When the answer is not OK, it falls back to the file named by req.cache; it saves
 * good answers to that file and to the memory cache, then posts the callback. The same request
 * object carries the input and the result throughout.
 */
package com.taldario.utilities;

import android.app.Activity;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.InflaterInputStream;

public class DownloadData {

	public Activity main = null;
	public ExecutorService executorService = null;
	public CacheManager cache_file = null;

	public Map<String, DownloadDataCacheContainer> DataCache = new HashMap<String, DownloadDataCacheContainer>();

	public DownloadData(Activity main){

		this.main = main;
		cache_file = new CacheManager(main);
		// At most five requests run at the same time; the rest wait in the pool's queue.
		executorService = Executors.newFixedThreadPool(5);
	}

	/**
	 * Lets the callback be posted with runOnUiThread. Any exception thrown by the caller's handler
	 * is caught and dropped there.
	 */
	class UIThreadCaller implements Runnable {

		DataRequest req = null;

		public UIThreadCaller(DataRequest req) {
			this.req = req;
		}

		public void run() {

			if (req.caller != null) {

				try {
					req.caller.get_data(req);
				} catch(Exception e) {
				}

			}

		}
	}

	public void get_data(DataRequest req, dataRequestProtocol caller) {

		req.caller = caller;

		// A blank url returns without any callback, even though caller is already stored on req.
		if (req.url.trim().equals("")) return;

		DownloadDataCacheContainer dc = FastCacheManager.getInstance(main).Get(req);
		if (dc != null) {
			// Memory copies stay valid for 1000*60*30 = 1,800,000 ms. A copy written 10 minutes
			// ago is served; one written 40 minutes ago leads to a new request. This callback runs
			// synchronously on the caller's thread, not posted to the UI thread.
			if (dc.written > System.currentTimeMillis()-1000*60*30) {
				req.response_code = HttpURLConnection.HTTP_OK;
				req.data = dc.data;
				caller.get_data(req);
				return;
			}
		}

		executorService.submit(new DataLoader(req));
	}

	/**
	 * Joins the keys and values in the map's iteration order with no separator; for example, {a=1,
	 * b=2} can give "a1b2".
	 */
	public String get_req_as_string(Map<String,String> params) {

		String result = "";

		for (Map.Entry<String, String> entry : params.entrySet()) {
			result += entry.getKey() + entry.getValue();
		}

		return result;
	}

	class DataLoader implements Runnable {

		DataRequest req = null;

		DataLoader(DataRequest req) {
			this.req = req;
		}

		public void do_rest_get_request() {

			String response = "";

			try {

				URL url = new URL(req.url);
				// FirebasePerfUrlConnection.instrument wraps the connection so Firebase
				// Performance Monitoring records its network timing.
				HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

				int responseCode;

				connection.setRequestMethod("GET");

				if (!req.cookie.trim().equals("")) {
					connection.setRequestProperty("Cookie", req.cookie);
				}

				// Headers are applied after the cookie, and setRequestProperty replaces earlier
				// values, so a "Cookie" entry in header_data wins.
				for (Map.Entry<String, String> entry : req.header_data.entrySet()) {
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}

				responseCode = connection.getResponseCode();

				// For any status other than 200, the body is not read, so data stays "" while the
				// status is still recorded.
				if (responseCode == HttpURLConnection.HTTP_OK) {

					InputStream inputStream = connection.getInputStream();
					response = convertStreamToString(inputStream);

				}

				// set once the whole body is read, so a body cut off counts as no answer
				req.response_code = responseCode;
				req.data = response;

			} catch (Exception e) {
				// On failure, GET leaves data empty while POST sets "no_connection". response_code
				// keeps its previous value if no status or no whole body was read.
				req.data = "";
			}
		}

		public void do_rest_post_request() {

			String response = "";

			try {

				URL url = new URL(req.url);
				HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
				int responseCode;

				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				if (!req.cookie.trim().equals("")) {
					connection.setRequestProperty("Cookie", req.cookie);
				}

				for (Map.Entry<String, String> entry : req.header_data.entrySet()) {
					connection.setRequestProperty(entry.getKey(), entry.getValue());
				}

				String urlParameters = "";

				// Only values are URL-encoded; keys go in unchanged, and every pair ends with "&".
				// For example, {q="a b"} becomes "q=a+b&".
				for (Map.Entry<String, String> entry : req.post_parameter.entrySet()) {
					urlParameters = urlParameters + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8" ) + "&";
				}

				connection.setRequestProperty("charset", "utf-8");
				// The URL-encoded body is pure ASCII, so its byte count equals its character
				// count.
				connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));

				DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
				wr.writeBytes(urlParameters);
				wr.flush();
				wr.close();

				responseCode = connection.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) {

					InputStream input = connection.getInputStream();

					// If a "c" parameter is present with any value, the body is read as
					// zlib-deflated bytes and inflated one byte at a time. Otherwise it is read as
					// text lines.
					if ( req.post_parameter.get("c")!= null ) {

						InflaterInputStream decompresser = new InflaterInputStream(input);

						int buffer_size = 512;
						ByteArrayOutputStream bos = new ByteArrayOutputStream(buffer_size);
						int b;
						while ((b = decompresser.read()) != -1) {
							bos.write(b);
						}

						decompresser.close();
						bos.close();

						response = new String(bos.toByteArray());

					} else {
						response = convertStreamToString(input);
					}
				}

				req.response_code = responseCode;
				req.data = response;

			} catch (Exception e) {
				e.printStackTrace();
				req.data = "no_connection";
			}
		}

		@Override
		public void run() {

			// The method type is matched exactly after trimming. Any other value makes no request,
			// and response_code and data stay as the caller set them.
			if (req.type.trim().equals("GET")) {
				do_rest_get_request();
			}

			if (req.type.trim().equals("POST")) {
				do_rest_post_request();
			}

			if (cache_file != null) {
				// First fallback: when the status is not OK and a cache file is named, a file copy
				// no older than data_cache replaces the answer and is marked OK.
				if (req.response_code != HttpURLConnection.HTTP_OK && !req.cache.trim().equals("")) {
					String temp = cache_file.read_data_with_cache(req.cache);
					if (temp != null && !temp.trim().equals("")) {
						req.response_code = HttpURLConnection.HTTP_OK;
						req.data = temp;
					}
				}
			}

			if (cache_file != null) {

				// Only a non-empty answer with status OK is written. A copy just loaded from the
				// file also passes this check, so it is written back and its modification time is
				// refreshed.
				if ( !req.data.trim().equals("") && !req.data.trim().equals("no_connection") && !req.cache.trim().equals("") ) {
					if (req.response_code == HttpURLConnection.HTTP_OK && !req.cache.trim().equals("") ) {
						cache_file.write_data(req.cache,req.data);
					}
				}

				// A status still at 0 means no whole answer came back; in that case a file copy of
				// any age is used.
				if (req.response_code == 0 && !req.cache.trim().equals("") ) {
					String temp = cache_file.read_data(req.cache);
					if (temp != null && !temp.trim().equals("")) {
						req.data = temp;
						req.response_code = HttpURLConnection.HTTP_OK;
					}
				}
			}

			// The memory cache keeps this answer only if it is OK, has do_cache set and parses as
			// JSON.
			FastCacheManager.getInstance(main).Write(req);

			UIThreadCaller tc = new UIThreadCaller(req);
			// The callback receives the same DataRequest object the caller passed to get_data, now
			// holding the result.
			main.runOnUiThread(tc);

		}

		/**
		 * Joins lines the same way as CacheManager's version, but closes the input stream in a
		 * finally block, so it is closed even when a read fails.
		 */
		private String convertStreamToString(InputStream is) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return sb.toString();
		}

	}
}
