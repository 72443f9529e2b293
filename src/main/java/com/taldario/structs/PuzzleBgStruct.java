package com.taldario.structs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PuzzleBgStruct {
    public ArrayList<String> bg = new ArrayList<>();
    public PuzzleBgStruct () {

    }

    public String getImage(String prefix,String ktest) {
        // No separator is added, so prefix and ktest are joined directly after the fixed path.
        return ("https://cdn.app-host.example/app.magic.puzzle/bg/"+prefix+ktest);
    }

    public PuzzleBgStruct (String jres) {
        try {
            JSONObject obj = new JSONObject(jres);

            // Any exception, including malformed JSON, is swallowed, which leaves bg empty or
            // partly filled.
            bg.clear();

            if (obj.has("bg")) {
                JSONArray category = new JSONArray(obj.getString("bg"));

                for (int i = 0; i < category.length(); i++) {
                    bg.add(category.getString(i));
                }

            }

        } catch (Exception e) {}
    }

}
