/*
 * Mutable request-and-response record passed through DownloadData. The caller fills in the method,
 * url, parameters, headers, cookie and cache file name; the loader writes response_code and data
 * before the callback runs.
 */
package com.taldario.utilities;

import java.util.HashMap;
import java.util.Map;

public class DataRequest {

	public String type = "GET";
	public String url = "";
	public String rif = "";

	public String data = "";
	public int response_code = 0;
	public int data_compression = 0;

	public Map<String, String> post_parameter = new HashMap<String, String>();
	public Map<String, String> header_data = new HashMap<String, String>();

	public String cookie = "";
	public String cache = "";

	public Boolean do_cache = false;

	public dataRequestProtocol caller = null;
}
