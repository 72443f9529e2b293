/*
 * Holds a cached response body together with the time it was stored, in milliseconds.
 */
package com.taldario.utilities;

public class DownloadDataCacheContainer {

	public String data = "";
	public long written = 0;

	public DownloadDataCacheContainer (String data , long written) {
		this.data = data;
		this.written = written;
	}
}
