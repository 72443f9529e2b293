/*
 * Checks how Language turns the display_language integer stored in the "preferenze" preferences
 * into a language code and translated text. It also checks that the first call with nothing stored
 * saves a choice taken from the JVM default locale.
 */
package com.taldario.puzzle;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    /**
     * The same private preferences file is used for writing and reading, and it is where
     * display_language lives.
     */
    private SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
    }

    @Test
    public void storedChoicePicksTheLanguageAndUnknownKeysGiveEmptyText() {
        Context c = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the Language built next reads 2, which the assertions
        // expect to mean German.
        prefs(c).edit().putInt("display_language", 2).commit();
        Language de = new Language(c);
        assertEquals("de", de.language);
        assertEquals("Einstellungen", de.get_("settings"));
        assertEquals("", de.get_("no_such_key"));

        // An out-of-range value such as 7 is expected to fall back to English.
        prefs(c).edit().putInt("display_language", 7).commit();
        assertEquals("en", Language.get_language(c));
    }

    @Test
    public void firstRunTakesTheDeviceLocaleAndKeepsIt() {
        Context c = RuntimeEnvironment.getApplication();
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ITALY);
            assertEquals("it", Language.get_language(c));
            // The default 10 would only come back if nothing had been stored; 1 proves that
            // get_language wrote the Italian choice.
            assertEquals(1, prefs(c).getInt("display_language", 10));
            Locale.setDefault(Locale.GERMANY);
            // A stored choice now exists, so changing the default locale no longer changes the
            // answer.
            assertEquals("it", Language.get_language(c));
        } finally {
            // Locale.setDefault is JVM-wide, so the previous default is restored even when an
            // assertion fails.
            Locale.setDefault(before);
        }
    }
}
