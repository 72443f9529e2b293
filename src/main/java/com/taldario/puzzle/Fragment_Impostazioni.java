package com.taldario.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings screen: language, sounds and push notifications, stored as ints in "preferenze".
 * A tap on a row moves the setting to its next value.
 */
public class Fragment_Impostazioni extends _MainTemplate
{
    public ListView listview = null;
    public ImpostazioniAdapter adapter = null;
    /**
     * Rows in display order; the clicked position indexes this list.
     */
    public ArrayList<Impostazione> config = new ArrayList<>();

    /** One row; the index of a value in valori is the int stored under key. */
    public static class Impostazione {
        public String key, title, description;
        public List<String> valori;
        /**
         * Index of the current value in valori; indexOf gives -1 for a language not in the list.
         */
        public int scelta_vera;

        Impostazione(String key, String title, String description, int scelta_vera, String... valori) {
            this.key = key;
            this.title = title;
            this.description = description;
            this.scelta_vera = scelta_vera;
            this.valori = Arrays.asList(valori);
        }
    }

    public Fragment_Impostazioni() {}

    @Override public void initialize()
    {
        // Setup runs once, only after both the host is handed on and the view exists; whichever
        // comes second starts it.
        if (has_main_class_initialized && has_view_initialized && !has_initialized)
        {
            has_initialized = true;
            initialize_app();
        }
    }

    public void initialize_app()
    {
        listview = view.findViewById(R.id.listview);
        adapter = new ImpostazioniAdapter(getContext(), this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener((parent, v, position, id) -> change_setting(position));
        load_config();
    }

    /**
     * Language: the index of the language in use (display_language 1 is "it", 2 "de", any other
     * "en", as Language.get_language reads it). Sounds and push: 0 is on, anything else off, as the
     * games and MyFirebaseMessagingService read them.
     */
    public void load_config()
    {
        SharedPreferences prefs = getActivity().getSharedPreferences("preferenze", Context.MODE_PRIVATE);
        // The order en, it, de matches display_language 0, 1, 2 and the order of the string arrays
        // indexed by lang.
        int lang = Arrays.asList("en", "it", "de").indexOf(api.language.language);
        String on = api.language.get_("sound_enabled"), off = api.language.get_("sound_disabled");

        config.clear();
        config.add(new Impostazione("display_language", api.language.get_("lingua"), api.language.get_("lingua_descr"),
                lang, getResources().getStringArray(R.array.impostazioni_lingue)));
        // Any stored value other than 0 shows as off, at index 1.
        config.add(new Impostazione("sounds_status", api.language.get_("sound_"), api.language.get_("sound__descr"),
                prefs.getInt("sounds_status", 0) == 0 ? 0 : 1, on, off));
        config.add(new Impostazione("push_notification", getResources().getStringArray(R.array.impostazioni_push)[lang],
                getResources().getStringArray(R.array.impostazioni_push_descr)[lang],
                prefs.getInt("push_notification", 0) == 0 ? 0 : 1, on, off));
        adapter.notifyDataSetChanged();
    }

    /** A new language is applied by recreating the activity, so its menu and every screen read it. */
    public void change_setting(int position)
    {
        Impostazione item = config.get(position);
        // Cycles through the values, e.g. language 2 -> 0 or sound 1 -> 0; -1 becomes 0.
        int value = (item.scelta_vera + 1) % item.valori.size();
        // commit writes before returning, so the recreated activity reads the new value.
        getActivity().getSharedPreferences("preferenze", Context.MODE_PRIVATE).edit().putInt(item.key, value).commit();
        if (item.key.equals("display_language")) {
            getActivity().recreate();
            return;
        }
        load_config();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The flags are set before the view exists; initialize must run after view is assigned.
        on_create_view();
        view = inflater.inflate(R.layout.fragment_impostazioni, container, false);
        initialize();
        on_view_initialized();
        return view;
    }
}
