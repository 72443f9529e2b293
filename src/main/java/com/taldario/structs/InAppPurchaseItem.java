/*
 * Parses one purchase entry from JSON into rif, type, act and visible, each read only when its key
 * is present. AppConfiguration.fillData builds one of these for each element of its items array.
 */
package com.taldario.structs;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseItem {
    public String rif = "";
    public String type = "";
    public String act = "";
    public Boolean visible = false;

    public InAppPurchaseItem(String jcatcategory)  {
        try {
            JSONObject obj = new JSONObject(jcatcategory);

            if (obj.has("rif")) {
                rif = obj.getString("rif");
            }
            if (obj.has("type")) {
                type = obj.getString("type");
            }

            if (obj.has("act")) {
                act = obj.getString("act");
            }

            // visible stays false unless the key exists and reads as a boolean; otherwise the
            // exception is printed.
            if (obj.has("visible")) {
                visible = obj.getBoolean("visible");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
