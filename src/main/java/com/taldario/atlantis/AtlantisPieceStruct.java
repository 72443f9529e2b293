/*
 * Builds one puzzle piece from a JSON string: its index, width, height, color, the list of cells
 * it covers, and a name, mirror flag and rotation read from a nested piece_info object whose info
 * member is nested again. Each key is optional and keeps its default when absent. Nested values
 * are fetched as strings and parsed a second time.
 */
package com.taldario.atlantis;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtlantisPieceStruct {
    public String index = "";
    public int w = 0;
    public int h = 0;
    public String name = "";
    public Boolean mirrored = false;
    public int rotation = 0;
    public String color = "";
    public ArrayList<AtlantisSinglePieceNormalizedStruct> n_piece_map = new ArrayList<>();

    public AtlantisPieceStruct(String str)
    {
        try {
            JSONObject jObject = new JSONObject(str);

            if(jObject.has("color"))
                color = jObject.getString("color");
            if(jObject.has("index"))
                index = jObject.getString("index");
            if(jObject.has("w"))
                w = jObject.getInt("w");
            if(jObject.has("h"))
                h = jObject.getInt("h");
            if(jObject.has("n_piece_map"))
            {
                n_piece_map.clear();
                // Each element of the array is handed as a string to the cell parser, so the cells
                // keep the array's order.
                JSONArray jArray = new JSONArray(jObject.getString("n_piece_map"));
                for(int i = 0; i < jArray.length(); i++)
                    n_piece_map.add(new AtlantisSinglePieceNormalizedStruct(jArray.getString(i)));
            }
            if(jObject.has("piece_info"))
            {
                JSONObject jPieceInfo = new JSONObject(jObject.getString("piece_info"));
                if(jPieceInfo.has("piece"))
                    name = jPieceInfo.getString("piece");
                if(jPieceInfo.has("info"))
                {
                    JSONObject jInfo = new JSONObject(jPieceInfo.getString("info"));
                    if(jInfo.has("mirrored"))
                        mirrored = jInfo.getBoolean("mirrored");
                    if(jInfo.has("rotation"))
                        rotation = jInfo.getInt("rotation");
                }
            }
        } catch (JSONException e) {
            // A parse failure is only printed; fields set before it keep their values and the rest
            // keep their defaults.
            e.printStackTrace();
        }

    }
}
