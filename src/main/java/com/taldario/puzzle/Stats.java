package com.taldario.puzzle;

import android.app.Activity;

/**
 * Logs that a game (or a picture) was opened, as an analytics event of the player's language.
 */
public class Stats {
    public Stats(Activity activity, String lang, String key, _Api api) {
        _AppShared.getInstance(activity.getApplicationContext()).LogEvent(lang, key);
    }
}
