/*
 * Stores strings and PNG images as files in the app's private files directory and reads them back,
 * with age limits based on each file's modification time. read_data_with_cache rejects files older
 * than data_cache seconds, and RemoveOldElements deletes every file older than data_cache_image
 * seconds. Failures are swallowed: reads return null and writes do nothing.
 */
package com.taldario.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CacheManager {

	public Activity main = null;

	/**
	 * Both limits are in seconds: 259200 is 3 days, and data_cache below is 2 days.
	 */
	public int data_cache_image = 259200;
	public int data_cache = 172800;

	public CacheManager (Activity main) {
		this.main = main;
	}
	
	/**
	 * Reads line by line and appends "\n" after each line, so CRLF endings become LF and any
	 * non-empty result ends with a newline. An empty stream gives "". The stream is closed before
	 * returning.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	public void InvalidateCache(String file) {

		File ftest = new File( main.getFilesDir(),file);

		if (ftest.exists()) {
			try {
				ftest.delete();
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Covers every file in the files directory, including files this class did not write. A file
	 * modified 4 days ago is older than the 3-day limit and is deleted.
	 */
	public void RemoveOldElements() {

		File[] files = main.getFilesDir().listFiles();

		if ( files!=null ) {

			for (File file : files) {

				Long unix_tstamp = System.currentTimeMillis() / 1000L;

				// A file is kept only while its modification second is strictly newer than now
				// minus the limit; a file exactly at the limit is deleted.
				if ((file.lastModified() / 1000L) > ( unix_tstamp - data_cache_image) ){
					//It's ok
				}else{
					//No..delete
					file.delete();
				}
			}

		}
	}

	public Bitmap getImageBitmap(Context context, final String name) {

		try {

			// openFileInput resolves the name in the same files directory used by the File checks
			// in this class. Any exception while opening or reading makes the method return null.
			FileInputStream fis = context.openFileInput(name);
			Bitmap b = BitmapFactory.decodeStream(fis);
			fis.close();

			return b;

		}catch(Exception e) {
		}

		return null;
	}

	public String read_data(String file) {

		File ftest = new File( main.getFilesDir(),file);

		if (ftest.exists()) {
			try {
				FileInputStream fis = new FileInputStream(ftest);
				return convertStreamToString(fis);
			} catch (Exception e) {
			}
		}

		return null;
	}

	/**
	 * Returns null when the file is missing, unreadable or too old. The check is inclusive: with
	 * data_cache at 172800, a file written 47 hours ago is returned and one written 49 hours ago
	 * is not.
	 */
	public String read_data_with_cache(String file) {

		File ftest = new File( main.getFilesDir(),file);

		if (ftest.exists())	{

			try {

				Long unix_tstamp = System.currentTimeMillis() / 1000L;

				if ((ftest.lastModified() / 1000L) >= ( unix_tstamp - data_cache) ) {

					FileInputStream fis = new FileInputStream(ftest);

					return convertStreamToString(fis);
				}

			}catch(Exception e) {
			}
		}

		return null;
	}

	public Bitmap read_image(String fname) {

		File ftest = new File( main.getFilesDir(),fname);
		if (ftest.exists())
			return getImageBitmap(main,fname);

		return null;
	}

	public Bitmap read_image_with_cache(String fname) {

		File ftest = new File( main.getFilesDir(),fname);

		if (ftest.exists())
			return getImageBitmap(main,fname);

		//Not Cached
		return null;
	}

	/**
	 * openFileOutput with MODE_PRIVATE replaces any existing content. The string is stored in the
	 * platform default charset.
	 */
	public void write_data(String file,String data)
	{
		File ftest = new File( main.getFilesDir(),file);
		

		try {

			FileOutputStream os = main.openFileOutput(file, Context.MODE_PRIVATE);
			
			os.write(data.getBytes());
			os.close();

		} catch (Exception e) {
		}
	}

	public void write_image(String fname, Bitmap image) {

		if (image == null) return;

		try {

			FileOutputStream os = main.openFileOutput(fname, Context.MODE_PRIVATE);
			// PNG is lossless, so compress ignores the quality value of 90.
			image.compress(Bitmap.CompressFormat.PNG, 90, os);
			os.close();

		} catch (Exception e) {
		}
		
	}

}
