/*
 * Builds the "Our apps" screen. onCreate sets the localized title and the list adapter, then asks
 * DownloadData for getOurApps with this activity as the receiver. get_data takes the answer,
 * ignores any other request or any status but 200, rebuilds list from the JSON array and tells the
 * adapter to redraw.
 */
package com.taldario.puzzle;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.taldario.utilities.DataRequest;
import com.taldario.utilities.DownloadData;
import com.taldario.utilities.ImageLoader;
import com.taldario.utilities.dataRequestProtocol;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Our apps": the maker's other apps, as the server lists them (getOurApps: [{title, desc, image}]).
 */
public class LeNostreApp extends Activity implements dataRequestProtocol
{
    public _Api api = null;
    public ImageLoader image_loader = null;
    public LeNostreAppAdapter adapter = null;
    public ArrayList<OurApp> list = new ArrayList<>();

    public static class OurApp {
        public String title, desc, image;
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_le_nostre_app);
        api = new _Api(this);
        image_loader = api.imageloader;

        ((TextView) findViewById(R.id.title)).setText(api.language.get_("our_app"));
        adapter = new LeNostreAppAdapter(this);
        ((ListView) findViewById(R.id.listview)).setAdapter(adapter);

        DataRequest req = new DataRequest();
        // rif tags the request so get_data can tell its answer apart; it must match the string
        // checked there.
        req.rif = "getOurApps";
        req.url = _ApiV2.server + "getOurApps";
        new DownloadData(this).get_data(req, this);
    }

    @Override public void get_data(DataRequest request)
    {
        // Any other request or status leaves the list as it was.
        if (!request.rif.equals("getOurApps") || request.response_code != HttpURLConnection.HTTP_OK) return;
        try
        {
            // Parsing comes before clear, so a body that is not a JSON array keeps the previous
            // entries.
            JSONArray apps = new JSONArray(request.data);
            list.clear();
            for (int i = 0; i < apps.length(); i++)
            {
                JSONObject json = apps.getJSONObject(i);
                OurApp app = new OurApp();
                // optString gives "" for a missing key, so an entry without a title or image is
                // still listed.
                app.title = json.optString("title");
                app.desc = json.optString("desc");
                app.image = json.optString("image");
                list.add(app);
            }
            adapter.notifyDataSetChanged();
        }
        catch (JSONException e) {
        }
    }
}
