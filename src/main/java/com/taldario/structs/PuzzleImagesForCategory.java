/*
 * Holds one image entry of a category. The JSON constructor reads only image and s3_image, so
 * category stays empty there, while the two-argument constructor sets only category.
 */
package com.taldario.structs;

import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleImagesForCategory {
    public String image = "";
    public String category = "";
    public String s3_image = "";

    public PuzzleImagesForCategory (String category,String image) {
        this.category = category;

    }

    /**
     * Each key is read only if present, and a parse error is printed.
     */
    public PuzzleImagesForCategory (String jres) {
        try {
            JSONObject obj = new JSONObject(jres);

            if (obj.has("image")) {
                image = obj.getString("image");
            }

            if (obj.has("s3_image")) {
                s3_image = obj.getString("s3_image");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
