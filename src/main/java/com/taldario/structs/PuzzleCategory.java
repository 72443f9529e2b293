/*
 * Describes one puzzle category: a category code, two image fields and titles keyed by the
 * language codes "it", "en" and "de". It can be built from literal values or parsed from JSON.
 */
package com.taldario.structs;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleCategory {

    public String category = "";
    public HashMap<String,String> title = new HashMap<>();
    public String image = "";
    public String s3_image = "";

    public String title_to_display = "";

    public PuzzleCategory (String category,String title) {
        this.category = category;
    }

    /**
     * The three titles are stored under their language codes, so title.get("en") returns en_title.
     * s3_image is set here, but image stays empty.
     */
    public PuzzleCategory (String category,String s3_image, String it_title, String en_title, String de_title) {
        this.category = category;
        this.s3_image = s3_image;
        title.put("it",it_title);
        title.put("en",en_title);
        title.put("de",de_title);
    }

    /**
     * Titles come from the top-level it, en and de keys, not from a nested object. A language
     * missing from the JSON gets no entry, so title.get for it returns null, and a parse error is
     * printed after keeping the fields read so far.
     */
    public PuzzleCategory (String jres) {
        try {
            JSONObject obj = new JSONObject(jres);

            if (obj.has("category")) {
                category = obj.getString("category");
            }

            if (obj.has("image")) {
                image = obj.getString("image");
            }

            if (obj.has("s3_image")) {
                s3_image = obj.getString("s3_image");
            }


            if (obj.has("it")) {
                title.put("it",obj.getString("it"));
            }

            if (obj.has("en")) {
                title.put("en",obj.getString("en"));
            }

            if (obj.has("de")) {
                title.put("de",obj.getString("de"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
