/*
 * Holds app settings parsed from one JSON string: an image server, a background image, min/max
 * pairs for puzzle, atlantis and sudoku, purchase items and a filtered list of menu categories.
 * fillData stores the raw text and overwrites only the fields whose keys are present. It hands
 * each purchase element to InAppPurchaseItem and each category element to Category.
 */
package com.taldario.structs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfiguration {

    public String image_server = "";
    public HashMap<String,String> whats_new = new HashMap<>();
    public Boolean enable_vote_plugin = false;

    public Integer im_cache_seconds = 0;
    public String bg_image = "";
    public ArrayList<Category> category = new ArrayList<>();
    public ArrayList<InAppPurchaseItem> purchases = new ArrayList<>();
    public String AppConfigurationdata = "";

    /**
     * These defaults apply when fillData finds no matching int_ key; each pair spans 1 to 4.
     */
    public int min_puzzle = 1;
    public int max_puzzle = 4;

    public int min_atlantis = 1;
    public int max_atlantis = 4;

    public int min_sudoku = 1;
    public int max_sudoku = 4;


    public void fillData(String jres) {

        // inizializzo dati
        AppConfigurationdata = jres;
        try {
            JSONObject obj = new JSONObject(AppConfigurationdata);

            if (obj.has("image_server")) {
                image_server = obj.getString("image_server");
            }

            if (obj.has("whats_new")) {
                JSONObject childObj = new JSONObject(obj.getString("whats_new"));

                // entries are only read, whats_new is not filled
                Iterator<String> keys = childObj.keys();
                while (keys.hasNext()) {
                    String keyValue = keys.next();
                    try {
                        childObj.get(keyValue);
                    } catch (JSONException e) {
                    }
                }

            }

            // Once a key like int_puzzle is present, both min and max must be there. With only
            // min, min_puzzle is updated, getInt("max") throws and max_puzzle keeps 4, and the
            // jump to the outer catch skips bg_image, items and category.
            if (obj.has("int_puzzle")) {
                JSONObject childObj = new JSONObject(obj.getString("int_puzzle"));
                min_puzzle = childObj.getInt("min");
                max_puzzle = childObj.getInt("max");
            }
            if (obj.has("int_atlantis")) {
                JSONObject childObj = new JSONObject(obj.getString("int_atlantis"));
                min_atlantis = childObj.getInt("min");
                max_atlantis = childObj.getInt("max");
            }
            if (obj.has("int_sudoku")) {
                JSONObject childObj = new JSONObject(obj.getString("int_sudoku"));
                min_sudoku = childObj.getInt("min");
                max_sudoku = childObj.getInt("max");
            }

            if (obj.has("bg_image")) {
                bg_image = obj.getString("bg_image");
            }

            // The purchase list is emptied and rebuilt only when items is present, so a later
            // fillData call without that key keeps the old entries.
            if (obj.has("items")) {
                JSONArray menu = new JSONArray(obj.getString("items"));
                this.purchases.clear();
                for (int i = 0; i < menu.length(); i++) {
                    InAppPurchaseItem cs = new InAppPurchaseItem(menu.getString(i));
                    this.purchases.add(cs);
                }
            }

            if (obj.has("category")) {
                category.clear();
                JSONArray categories = new JSONArray(obj.getString("category"));
                HashMap<String,String> types = new HashMap<>();
                types.put("puzzle_list","ok");
                types.put("your_photo","ok");
                types.put("sudoku","ok");
                types.put("atlantis","ok");
                // Only categories whose rif is one of the four keys in types are kept, in array
                // order. An entry with rif "video" is dropped, and so is one whose JSON failed to
                // parse, because its rif stays "".
                for (int i = 0; i < categories.length(); i++) {
                    Category cs = new Category(categories.getString(i));
                    if (types.get(cs.rif)!=null) {
                        category.add(cs);
                    }

                }
            }


        } catch (JSONException e) {
            // Fields set before the failure keep their new values, and the rest keep what they
            // held before.
            e.printStackTrace();
        }

    }

}
