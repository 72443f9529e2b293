/*
 * Parses one category entry from JSON, taking rif and image only when present; a parse error is
 * printed and leaves the fields read so far.
 */
package com.taldario.structs;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    public String rif = "";
    public String image = "";
    public HashMap<String,String> title = new HashMap<String,String>();

    public Category(String jres)  {
        try {
            JSONObject obj = new JSONObject(jres);

            if (obj.has("rif")) {
                rif = obj.getString("rif");
            }
            if (obj.has("image")) {
                image = obj.getString("image");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
