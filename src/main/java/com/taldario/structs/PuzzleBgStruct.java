/*
 * Holds a list of background image names parsed from JSON and builds a full image address by
 * appending prefix and suffix to a fixed base path.
 */
package com.taldario.structs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PuzzleBgStruct {
    public ArrayList<String> bg = new ArrayList<>();
    public PuzzleBgStruct () {

    }

    public String getImage(String prefix,String suffix) {
        // No separator is added, so prefix and suffix are joined directly after the fixed path.
        return ("https://cdn.app-host.example/app.magic.puzzle/bg/"+prefix+suffix);
    }

    /**
     * Every exception, including malformed JSON, is swallowed silently, so bg may be empty or hold
     * only the entries read before the error.
     */
    public PuzzleBgStruct (String jres) {
        try {
            JSONObject obj = new JSONObject(jres);

            bg.clear();

            if (obj.has("bg")) {
                JSONArray bgList = new JSONArray(obj.getString("bg"));

                for (int i = 0; i < bgList.length(); i++) {
                    bg.add(bgList.getString(i));
                }

            }

        } catch (Exception e) {}
    }

}
