package com.taldario.utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One latest puzzle of the home gallery. On malformed input the fields stay empty strings.
 */
public class LastNews {

    public String title = "";
    public String s3_image = "";

    public LastNews(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            // A missing key keeps its empty string. A value that fails to read keeps any field set
            // before it.
            if (obj.has("title")) {
                title = obj.getString("title");
            }
            if (obj.has("s3_image")) {
                s3_image = obj.getString("s3_image");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
