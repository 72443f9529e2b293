/*
 * Parses one cell of a piece, its row and column, from a JSON string; missing keys or unparseable
 * input leave the cell at row 0, column 0.
 */
package com.taldario.atlantis;

import org.json.JSONException;
import org.json.JSONObject;

class AtlantisSinglePieceNormalizedStruct {
    public int row = 0;
    public int col = 0;

    public AtlantisSinglePieceNormalizedStruct(String str)
    {
        try {
            JSONObject jObject = new JSONObject(str);
            if(jObject.has("row"))
                row = jObject.getInt("row");
            if(jObject.has("col"))
                col = jObject.getInt("col");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
