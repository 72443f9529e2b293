/*
 * Parses a whole level from JSON: reference, name and image at the top, then a nested game object
 * holding the piece count, the board grid, its width and height, and the pieces keyed by name. The
 * grid is flattened into game_map under row/column keys, and each piece's JSON is passed on to
 * AtlantisPieceStruct. A JSONException is only printed, leaving whatever was read before it in
 * place.
 */
package com.taldario.atlantis;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtlantisStruct {
    public String level_rif = "";
    public String level_name = "";
    public String image = "";
    public HashMap<String, String> game_map = new HashMap<>();
    public HashMap<String, Integer> matrix_sizes = new HashMap<>();
    public HashMap<String, AtlantisPieceStruct> pieces = new HashMap<>();
    /**
     * Default used when the game object has no piece_count.
     */
    public int piece_count = 3;

    AtlantisStruct(String str)
    {
        try {
            JSONObject jObject = new JSONObject(str);
            if(jObject.has("level_rif"))
                level_rif = jObject.getString("level_rif");
            if(jObject.has("level_name"))
                level_name = jObject.getString("level_name");
            if(jObject.has("image"))
                image = jObject.getString("image");

            if(jObject.has("game"))
            {
                JSONObject jGame = new JSONObject(jObject.getString("game"));
                if(jGame.has("piece_count"))
                    piece_count = jGame.getInt("piece_count");
                if(jGame.has("game_matrix"))
                {
                    JSONArray jArray = new JSONArray(jGame.getString("game_matrix"));
                    for(int i = 0; i < jArray.length(); i++)
                    {
                        JSONArray jCurrentArray = new JSONArray(jArray.getString(i));
                        for(int j = 0; j < jCurrentArray.length(); j++)
                        {
                            // Row and column are joined with their prefixes and no separator, e.g.
                            // the cell at row 2, column 10 is stored as "r:2c:10"; lookups must
                            // build keys the same way.
                            String key = "r:"+String.valueOf(i)+"c:"+String.valueOf(j);
                            game_map.put(key,jCurrentArray.getString(j));
                        }
                    }
                }
                if(jGame.has("matrix_sizes"))
                {
                    JSONObject jMatrix = new JSONObject(jGame.getString("matrix_sizes"));
                    if(jMatrix.has("w"))
                        matrix_sizes.put("w",jMatrix.getInt("w"));
                    if(jMatrix.has("h"))
                        matrix_sizes.put("h",jMatrix.getInt("h"));
                }
                if(jGame.has("pieces"))
                {
                    JSONObject jPieces = new JSONObject(jGame.getString("pieces"));
                    // names() gives the keys of the pieces object; an empty object has length 0,
                    // so the loop never runs and pieces stays empty.
                    for(int j = 0; j < jPieces.length(); j++)
                    {
                        AtlantisPieceStruct ps = new AtlantisPieceStruct(jPieces.getString(jPieces.names().getString(j)));
                        pieces.put(jPieces.names().getString(j),ps);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


}
