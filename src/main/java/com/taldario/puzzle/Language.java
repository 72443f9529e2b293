/*
 * Holds the app's user-interface texts in Italian, English and German and hands back the one for
 * the chosen display language. The static get_language reads a saved language index from the
 * shared preferences; on first use it derives the index from the device locale and saves it. The
 * constructor stores the resulting code in language and then fills the get table, keyed first by
 * text key and then by language code. Later calls to get_ look a key up in that table with
 * whatever language holds at that moment. They fall back to an empty string when the key is
 * absent.
 */
package com.taldario.puzzle;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;

/**
 * Each instance builds its own copy of the whole text table. An instance created after the saved
 * language index changes picks up the new choice. An existing instance keeps the code it read at
 * construction unless language is assigned directly.
 */
public class Language {
    /**
     * Language code used by get_ for every lookup. Once the constructor has run it is "it", "de"
     * or "en", since get_language returns only those three. The "en" initializer is always
     * overwritten in the constructor before any lookup can happen. The field is public and not
     * final, so assigning it later switches all following lookups without rebuilding the table.
     */
    public String language="en";
    /**
     * Two-level table: the outer key is a text key such as "settings", and the inner map goes from
     * a language code to the text in that language. Every key added in the constructor gets an
     * entry for each of "it", "en" and "de". Keys are case-sensitive, so "lingua" and "Lingua__"
     * are separate entries. The field has package access, so other classes in the package can read
     * or change it.
     */
    HashMap<String,HashMap<String,String>> get=new HashMap<String, HashMap<String, String>>();
    /**
     * Needs a Context only to reach the shared preferences through get_language, and it does not
     * keep the context. The table is rebuilt from scratch on every construction, so the cost of
     * filling it is paid once per instance.
     */
    Language(Context context){
        // Resolves the language before the table is filled. The order does not affect the table,
        // but on a first run constructing this object also writes the locale-derived index to
        // preferences as a side effect.
        language=get_language(context);
        // Every key follows the same pattern: put a fresh inner map, then fetch it back with get
        // and add the three translations. The put must come first, because get on a key not yet
        // added returns null and the chained put would throw NullPointerException, aborting the
        // constructor. Putting the same key a second time would replace its inner map and drop the
        // texts already added.
        get.put("purchase",new HashMap<String, String>());
        // The order in which the three languages are inserted has no effect, because HashMap
        // lookups depend only on the key.
        get.get("purchase").put("it","Versione premium");
        get.get("purchase").put("en","Premium Version");
        get.get("purchase").put("de","Premium Version");
        // Entries are listed here in a fixed sequence, but HashMap keeps no insertion order, so
        // iterating over get would not follow this listing.
        get.put("settings",new HashMap<String, String>());
        get.get("settings").put("it","Impostazioni");
        get.get("settings").put("en","Settings");
        get.get("settings").put("de","Einstellungen");
        get.put("about",new HashMap<String, String>());
        get.get("about").put("it","Chi siamo");
        get.get("about").put("en","About us");
        get.get("about").put("de","Über uns");
        get.put("email",new HashMap<String, String>());
        get.get("email").put("it","Contattaci");
        get.get("email").put("en","Contact us");
        get.get("email").put("de","Kontakt");
        get.put("lingua",new HashMap<String, String>());
        get.get("lingua").put("it","Lingua");
        get.get("lingua").put("en","Language");
        get.get("lingua").put("de","Sprache");
        get.put("lingua_descr",new HashMap<String, String>());
        get.get("lingua_descr").put("it","Cambia la lingua dell'app");
        get.get("lingua_descr").put("en","Change the language of the app");
        get.get("lingua_descr").put("de","Hier kannst du die Sprache der App ändern");
        // Differs from "lingua" above only in spelling and case, and the texts are identical. Both
        // stay as separate entries, so each caller gets a value only with the exact key string it
        // passes.
        get.put("Lingua__",new HashMap<String, String>());
        get.get("Lingua__").put("it","Lingua");
        get.get("Lingua__").put("en","Language");
        get.get("Lingua__").put("de","Sprache");
        // The value ends with a space in every language. Text appended directly reads correctly,
        // e.g. "Current: " followed by "English" gives "Current: English".
        get.put("impostazione_corrente",new HashMap<String, String>());
        get.get("impostazione_corrente").put("it","Impostazione corrente: ");
        get.get("impostazione_corrente").put("en","Current: ");
        get.get("impostazione_corrente").put("de","Jetzt: ");
        get.put("annulla_",new HashMap<String, String>());
        get.get("annulla_").put("it","Annulla");
        get.get("annulla_").put("en","Close");
        get.get("annulla_").put("de","Annullieren");
        get.put("inizio",new HashMap<String, String>());
        get.get("inizio").put("it","Scegli il numero di pezzi del tuo puzzle.");
        get.get("inizio").put("en","Choose the number of pieces of your puzzle");
        get.get("inizio").put("de", "Wähle die Anzahl deiner Puzzle-Stücke");
        get.put("inizio_s",new HashMap<String, String>());
        get.get("inizio_s").put("it", "Per il Sudoku Puzzle il numero di pezzi è sempre 9x9");
        get.get("inizio_s").put("en", "For the Sudoku Puzzle the number of pieces is always 9x9");
        get.get("inizio_s").put("de", "Für das Sudoku Puzzle die Anzahl der Stücke ist immer 9x9");
        get.put("continue_",new HashMap<String, String>());
        get.get("continue_").put("it","Continua");
        get.get("continue_").put("en","Continue");
        get.get("continue_").put("de","Weiter spielen");
        get.put("help_sudoku",new HashMap<String, String>());
        // Multi-line text: the lines are joined with CR LF pairs and concatenated with +. The
        // result is a single constant string with embedded line breaks, which a text view showing
        // it splits into separate lines.
        get.get("help_sudoku").put("it","I campi vuoti devono essere compilati con i numeri da 1 a 9.\r\n" +
                "Valgono le seguenti regole:\r\n" +
                "-Il numero può apparire solo una volta per riga\r\n" +
                "-Il numero può apparire solo una volta per colonna\r\n" +
                "-Il numero può apparire solo una volta per regione (la regione è una delle 9 griglie 3x3)");
        get.get("help_sudoku").put("en","The empty fields should be filled with numbers from 1 to 9.\r\n" +
                "The rules are the following:\r\n" +
                "-A number should appear only once in a row\r\n" +
                "-A number should appear only once in a column\r\n" +
                "-A number should appear only once in a region (a region is one of the 9 grids 3x3)");
        get.get("help_sudoku").put("de","Die leeren Felder sollen mit Ziffern von 1 bis 9 ausgefüllt werden.\r\n" +
                "Gelten die folgenden Regeln:\r\n" +
                "-Eine Ziffer genau einmal in jeder Zeile, jeder Spalte und jedem Unterquadrat auftritt (ein Unterquadrat ist ein von den 9 Unterquadraten3x3)");
        get.put("help",new HashMap<String, String>());
        get.get("help").put("it","Aiuto");
        get.get("help").put("en","Help");
        get.get("help").put("de","Hilfe");
        get.put("lista",new HashMap<String, String>());
        get.get("lista").put("it","Lista dei puzzle");
        get.get("lista").put("en","List of puzzles");
        get.get("lista").put("de","Liste der Puzzle");
        get.put("lista_pu",new HashMap<String, String>());
        get.get("lista_pu").put("it","Puzzle");
        get.get("lista_pu").put("en","Jigsaw puzzles");
        get.get("lista_pu").put("de","Puzzles");
        get.put("create",new HashMap<String, String>());
        get.get("create").put("it","Crea il tuo puzzle");
        get.get("create").put("en","Create your puzzle");
        get.get("create").put("de","Erstelle dein Puzzle");
        // "back" and "back_sudoku" have the same English and German texts and differ only in
        // Italian. As separate keys, each screen asks for its own key and gets its own wording.
        get.put("back",new HashMap<String, String>());
        get.get("back").put("it","Riprendi il puzzle");
        get.get("back").put("en","Continue");
        get.get("back").put("de","Weiter spielen");
        get.put("back_sudoku",new HashMap<String, String>());
        get.get("back_sudoku").put("it","Riprendi il sudoku");
        get.get("back_sudoku").put("en","Continue");
        get.get("back_sudoku").put("de","Weiter spielen");
        get.put("title_problem",new HashMap<String, String>());
        get.get("title_problem").put("it","Ops, c'è un problema");
        get.get("title_problem").put("en","Ops, there is a problem");
        get.get("title_problem").put("de","Ops, es gibt ein Problem");
        get.put("description_problem",new HashMap<String, String>());
        get.get("description_problem").put("it","La pagina non può essere caricata, controlla la tua connessione internet.");
        get.get("description_problem").put("en","The page cannot be loaded, check your internet connection.");
        get.get("description_problem").put("de","Die Seite kann nicht geladen werden, überprüfe deine Internetverbindung.");
        get.put("button_problem",new HashMap<String, String>());
        get.get("button_problem").put("it","Chiudi");
        get.get("button_problem").put("en","Close");
        get.get("button_problem").put("de","Schliessen");
        get.put("sound_",new HashMap<String, String>());
        get.get("sound_").put("it","Suoni");
        get.get("sound_").put("en","Sounds");
        get.get("sound_").put("de","Audio");
        get.put("sound__descr",new HashMap<String, String>());
        get.get("sound__descr").put("it","Attiva o disattiva le musiche e i suoni");
        get.get("sound__descr").put("en","Enable or disable the music and sounds");
        get.get("sound__descr").put("de","Hier kannst du aktivieren oder deaktivieren Musik und Audio");
        get.put("sound_enabled",new HashMap<String, String>());
        get.get("sound_enabled").put("it","Attivati");
        get.get("sound_enabled").put("en","Enabled");
        get.get("sound_enabled").put("de","Aktiviert");
        get.put("sound_disabled",new HashMap<String, String>());
        get.get("sound_disabled").put("it","Disattivati");
        get.get("sound_disabled").put("en","Disabled");
        get.get("sound_disabled").put("de","Deaktiviert");
        // "close", "button_problem", "annulla_opt" and "close_internet_" map to the same three
        // texts but are separate keys. Editing one of them changes only the lookups that use that
        // key.
        get.put("close",new HashMap<String,String>());
        get.get("close").put("it","Chiudi");
        get.get("close").put("en","Close");
        get.get("close").put("de","Schliessen");
        // "restart" and "restart_" differ only by the trailing underscore and store the same
        // texts. A lookup succeeds only with the exact spelling, and a mistyped key yields "" from
        // get_.
        get.put("restart",new HashMap<String,String>());
        get.get("restart").put("it","Ricomincia");
        get.get("restart").put("en","Restart");
        get.get("restart").put("de","Neustart");
        get.put("exit",new HashMap<String,String>());
        get.get("exit").put("it","Esci");
        get.get("exit").put("en","Exit");
        get.get("exit").put("de", "Exit");
        get.put("change_bg",new HashMap<String,String>());
        get.get("change_bg").put("it","Sfondo");
        get.get("change_bg").put("en","Background");
        get.get("change_bg").put("de","Background");
        // "sound" and "sound_" are separate keys with different Italian texts ("Suono" and
        // "Suoni"), even though their German texts match. Which one appears depends on which key
        // the caller passes.
        get.put("sound",new HashMap<String,String>());
        get.get("sound").put("it","Suono");
        get.get("sound").put("en","Sound");
        get.get("sound").put("de","Audio");
        get.put("greatwork",new HashMap<String,String>());
        get.get("greatwork").put("it","Ottimo Lavoro!");
        get.get("greatwork").put("en","Great work!");
        get.get("greatwork").put("de","Tolle Arbeit!");
        // Each language's value ends with a space, so a number can be appended directly, e.g.
        // "You've earned " plus "50" gives "You've earned 50".
        get.put("haiottenuto",new HashMap<String,String>());
        get.get("haiottenuto").put("it","Hai ottenuto ");
        get.get("haiottenuto").put("en","You've earned ");
        get.get("haiottenuto").put("de","Dein Gewinn ");
        // "points_" differs from the later "points" key only by the underscore, yet the texts
        // differ: "points" holds "Classifica" / "Top Player". A caller that drops the underscore
        // gets a different word.
        get.put("points_",new HashMap<String,String>());
        get.get("points_").put("it","punti");
        get.get("points_").put("en","Points");
        get.get("points_").put("de","Punkte");
        get.put("restart_",new HashMap<String,String>());
        get.get("restart_").put("it","Ricomincia");
        get.get("restart_").put("en","Restart");
        get.get("restart_").put("de","Neustart");
        get.put("new_",new HashMap<String,String>());
        get.get("new_").put("it","Nuovo");
        get.get("new_").put("en","New");
        get.get("new_").put("de","Neu");
        get.put("share_",new HashMap<String,String>());
        get.get("share_").put("it","Condividi");
        get.get("share_").put("en","Share");
        get.get("share_").put("de","Teilen");
        get.put("titolo_premium",new HashMap<String,String>());
        get.get("titolo_premium").put("it","Abbonati alla versione premium di Magic Puzzle.");
        get.get("titolo_premium").put("en","Subscribe to the premium version of Magic Jigsaw Puzzle.");
        get.get("titolo_premium").put("de","Hier kannst du die Premium-Version von Magic Puzzle abonnieren.");
        get.put("spiegazione_premium",new HashMap<String,String>());
        // The Italian text uses a doubled CR LF to leave an empty line before its closing
        // paragraph. The bullet-like lines are plain text with a leading dash and carry no list
        // formatting.
        get.get("spiegazione_premium").put("it","Magic Puzzle Premium, potrai giocare senza il fastidio della pubblicità.\r\n" +
                "Perchè costa sbloccare la pubblicità?\r\n" +
                " - Regolarmente aggiungiamo nuovi puzzle, tutte immagini selezionate e ad alta qualità\r\n" +
                " - Più di 1000 puzzle nuovi ogni anno\r\n" +
                " - Perchè la pubblicità è l'unico modo che abbiamo per provare a sostenere i costi di gestione dell'app\r\n\r\n" +
                "Se però la pubblicità non ti infastidisce o ritieni il prezzo troppo alto puoi continuare a giocare a Magic Puzzle senza limitazioni. Una volta scelta la versione Premium puoi tornare alla versione base quando vuoi: è sufficiente annullare l'abbonamento nello store");
        // The English and German versions are single long literals with the same embedded CR LF
        // separators rather than a chain of + pieces. The stored value has the same shape either
        // way.
        get.get("spiegazione_premium").put("en","Magic Jigsaw Puzzle Premium, you'll be able to play without the advertising banners.\r\nWhy does it cost to remove advertising?\r\n- Periodically we add new jigsaw puzzles, all pictures are selected and are of high quality\r\n - More than 1000 new jigsaw puzzles every year\r\n - Because advertising is the only way we have to try to pay all the costs related to the app\r\n\r\nIf advertising doesn't bother your or if you think that the price is too high, you can play without limits. Once you choose the Premium Version, you can return to the Basic Version whenever you want, you just have to remove the subcription on the store");
        get.get("spiegazione_premium").put("de","Magic Puzzle Premium, du wirst ohne Werbung weiter spielen können.\r\nWarum kostet es die Werbung zu entfernen?\r\n - Regelmäßig fügen wir neue Puzzles hinzu, alle Bilder sind von hoher Qualität\r\n - Mehr als 1000 neue Puzzles pro Jahr\r\n - Werbung ist die einzige Möglichkeit, die wir haben, alle Kosten der App zu bezahlen.\r\n\r\nWenn dich die Werbung nicht stört oder wenn du denkst dass der Preis zu hoch ist, kannst du trotzdem unbegrenzt weiter spielen. Nachdem du die Premium-Version gewählt hast, kannst du jederzeit in die Basis-Version zurückkehren, du musst nur das Abonnement im Store entfernen");
        get.put("bottone_premium",new HashMap<String,String>());
        get.get("bottone_premium").put("it","Acquista ora");
        get.get("bottone_premium").put("en","Purchase it now");
        get.get("bottone_premium").put("de","Jetzt kaufen");
        get.put("magic_puzzle",new HashMap<String,String>());
        get.get("magic_puzzle").put("it","Magic Puzzle");
        get.get("magic_puzzle").put("en","Magic Puzzle");
        get.get("magic_puzzle").put("de", "Magic Puzzle");
        get.put("magic_puzzle_title",new HashMap<String,String>());
        get.get("magic_puzzle_title").put("it", "Magic Puzzle");
        get.get("magic_puzzle_title").put("en", "Magic Jigsaw Puzzle");
        get.get("magic_puzzle_title").put("de", "Magic Jigsaw Puzzle");
        get.put("categorie",new HashMap<String,String>());
        get.get("categorie").put("it","Categorie");
        get.get("categorie").put("en","Category");
        get.get("categorie").put("de","Kategorien");
        // Share texts are complete ready-to-send messages that end with a web address. They are
        // stored and returned like any other entry, with no formatting applied here.
        get.put("share_text_",new HashMap<String,String>());
        get.get("share_text_").put("it","Magic Puzzle: il tuo puzzle personalizzabile https://goo.gl/kBZnSf");
        get.get("share_text_").put("en","Magic Puzzle: your customizable puzzle https://goo.gl/kBZnSf");
        get.get("share_text_").put("de","Magic Puzzle: dein anpassbares Puzzle https://goo.gl/kBZnSf");
        get.put("share_app",new HashMap<String,String>());
        get.get("share_app").put("it","Consiglia l'app");
        get.get("share_app").put("en","Suggest this app");
        get.get("share_app").put("de", "App empfehlen");
        get.put("random",new HashMap<String,String>());
        get.get("random").put("it", "Inizia a giocare");
        get.get("random").put("en", "Start Playing");
        get.get("random").put("de", "Spielen");
        get.put("points",new HashMap<String,String>());
        get.get("points").put("it", "Classifica");
        get.get("points").put("en", "Top Player");
        get.get("points").put("de", "Top Player");
        get.put("set_user_name",new HashMap<String,String>());
        get.get("set_user_name").put("it", "Nome utente");
        get.get("set_user_name").put("en", "User name");
        get.get("set_user_name").put("de", "Benutzername");
        get.put("set_user_name_d",new HashMap<String,String>());
        get.get("set_user_name_d").put("it", "Imposta il tuo nome utente");
        get.get("set_user_name_d").put("en", "Set your username");
        get.get("set_user_name_d").put("de", "Hier kannst du deine Benutzername schreiben");
        get.put("annulla_opt",new HashMap<String,String>());
        get.get("annulla_opt").put("it", "Chiudi");
        get.get("annulla_opt").put("en", "Close");
        get.get("annulla_opt").put("de","Schliessen");
        get.put("profile_button",new HashMap<String,String>());
        get.get("profile_button").put("it","Profilo");
        get.get("profile_button").put("en","Profile");
        get.get("profile_button").put("de","Profil");
        get.put("hit_button",new HashMap<String,String>());
        get.get("hit_button").put("it","Classifica");
        get.get("hit_button").put("en","Top player");
        get.get("hit_button").put("de", "Top player");
        get.put("sudoku_puzzle",new HashMap<String,String>());
        get.get("sudoku_puzzle").put("it", "Sudoku Puzzle");
        get.get("sudoku_puzzle").put("en", "Sudoku Puzzle");
        get.get("sudoku_puzzle").put("de", "Sudoku Puzzle");
        get.put("set_name",new HashMap<String,String>());
        get.get("set_name").put("it","Cambia nome");
        get.get("set_name").put("en","Change name");
        get.get("set_name").put("de","Name ändern");
        get.put("welcome",new HashMap<String,String>());
        get.get("welcome").put("it","Benvenuto!");
        get.get("welcome").put("en","Welcome!");
        get.get("welcome").put("de","Willkommen!");
        get.put("who_",new HashMap<String,String>());
        get.get("who_").put("it","Acme Games è una start up che si occupa di sviluppare apps per dispositivi mobili Android e iOS. Il nostro lavoro ci appassiona e se siamo riusciti a farti trascorrere un po' di tempo in modo spensierato abbiamo raggiunto il nostro obiettivo");
        get.get("who_").put("en","Acme Games is a start up that develops apps for mobile devices Android and iOS. We love our job and we've reached our goal if you, thanks to this app, have spent some time enjoying yourself");
        get.get("who_").put("de","Acme Games ist ein Start-up Unternehmen das Apps für Mobilgeräte Android und iOS entwickelt. Wir lieben unseren Job und wir haben unser Ziel erreicht, wenn du, dank dieser App, eine sorglose Zeit verbracht hast");
        get.put("magic_puzzle_home",new HashMap<String,String>());
        get.get("magic_puzzle_home").put("it", "Home");
        get.get("magic_puzzle_home").put("en", "Home");
        get.get("magic_puzzle_home").put("de","Home");
        get.put("magic_puzzle_shop",new HashMap<String,String>());
        get.get("magic_puzzle_shop").put("it", "Negozio");
        get.get("magic_puzzle_shop").put("en", "Shop");
        get.get("magic_puzzle_shop").put("de", "Shop");
        get.put("magic_puzzle_play_puzzle_now",new HashMap<String,String>());
        get.get("magic_puzzle_play_puzzle_now").put("it", "Puzzle");
        get.get("magic_puzzle_play_puzzle_now").put("en", "Jigsaw Puzzle");
        get.get("magic_puzzle_play_puzzle_now").put("de", "Puzzlespiele");
        get.put("custom_picture",new HashMap<String,String>());
        get.get("custom_picture").put("it","Tua foto");
        get.get("custom_picture").put("en","Your picture");
        get.get("custom_picture").put("de","Dein Foto");
        get.put("atlantis_play",new HashMap<String,String>());
        get.get("atlantis_play").put("it","Atlantis");
        get.get("atlantis_play").put("en","Atlantis");
        get.get("atlantis_play").put("de","Atlantis");
        get.put("reg_account",new HashMap<String,String>());
        get.get("reg_account").put("it", "Login");
        get.get("reg_account").put("en", "Login");
        get.get("reg_account").put("de", "Login");
        get.put("vote",new HashMap<String,String>());
        get.get("vote").put("it", "Votaci");
        get.get("vote").put("en", "Vote us");
        get.get("vote").put("de", "Vote us");
        get.put("our_app",new HashMap<String,String>());
        get.get("our_app").put("it", "Le nostre app");
        get.get("our_app").put("en", "Our apps");
        get.get("our_app").put("de", "Unsere Apps");
        get.put("sudoku_puzzle_play",new HashMap<String,String>());
        get.get("sudoku_puzzle_play").put("it","Sudoku Puzzle");
        get.get("sudoku_puzzle_play").put("en", "Sudoku Puzzle");
        get.get("sudoku_puzzle_play").put("de","Sudoku Puzzle");
        get.put("ultimiPuzzle",new HashMap<String,String>());
        get.get("ultimiPuzzle").put("it","Ultimi puzzle");
        get.get("ultimiPuzzle").put("en","Last Jigsaw Puzzles");
        get.get("ultimiPuzzle").put("de","Letzte Puzzles");
        get.put("size",new HashMap<String,String>());
        get.get("size").put("it","Dimensioni");
        get.get("size").put("en", "Size");
        get.get("size").put("de","Stücke");
        get.put("predefinito_ok",new HashMap<String,String>());
        get.get("predefinito_ok").put("it","Ricorda limpostazione");
        get.get("predefinito_ok").put("en","Remember this setting");
        get.get("predefinito_ok").put("de","Speichern");
        get.put("predefinito_no",new HashMap<String,String>());
        get.get("predefinito_no").put("it","Non ricordare l'impostazione");
        get.get("predefinito_no").put("en","Do not remember this setting");
        get.get("predefinito_no").put("de","Nicht speichern");
        // %x% is kept as a literal token inside the text. get_ returns it unchanged, so any
        // substitution happens outside this class. For example, replacing "%x%" with "120" turns
        // the English value into "Your account has been created! You have 120 points."
        get.put("account_linked",new HashMap<String,String>());
        get.get("account_linked").put("it","Abbiamo creato il tuo account! Hai %x% punti.");
        get.get("account_linked").put("en","Your account has been created! You have %x% points.");
        get.get("account_linked").put("de","Wir haben dein Konto erstellt: du hast %x% Punkte.");
        get.put("welcome_1",new HashMap<String, String>());
        get.get("welcome_1").put("it", "Ciao!");
        get.get("welcome_1").put("en","Welcome!");
        get.get("welcome_1").put("de","Hallo!");
        get.put("help_intro_1",new HashMap<String, String>());
        get.get("help_intro_1").put("it","Per giocare a puzzle premi sul bottone qui sotto con la scritta Puzzle");
        get.get("help_intro_1").put("en", "If you want to play jigsaw puzzle click on the button Puzzle shown below");
        get.get("help_intro_1").put("de", "Wenn du Puzzle spielen möchtest, klick auf die Puzzle-Taste");
        get.put("help_intro_2",new HashMap<String, String>());
        get.get("help_intro_2").put("it","Preferisci il Sudoku? Premi sul bottone corrispondente");
        get.get("help_intro_2").put("en", "Do you prefer Sudoku? Click on the button Sudoku");
        get.get("help_intro_2").put("de","Möchtest du lieber Sudoku spielen? Klick auf die Sudoku-Taste");
        get.put("help_intro_3",new HashMap<String, String>());
        get.get("help_intro_3").put("it","Vuoi giocare su più dispositivi salvando i tuoi risultati? Nel menu scegli la voce Login e accedi al tuo account gmail. Quando vorrai giocare con un altro dispositivo effettua nuovamente il login e il punteggio verrà condiviso");
        get.get("help_intro_3").put("en","Do you want to play with different devices? In order to share the score choose Login in the menu and link your gmail account. When you'll with another device you just have to login again and the score will be shared");
        get.get("help_intro_3").put("de","Möchtest du mit verschiedenen Geräten spielen? Du solltest nur die Login-Taste im Menü wählen und dein Gmail-Konto verbinden. Wenn du mit einem anderen Gerät spielen wirst, melde bitte wieder an und die Punktzahl wird synchronisiert");
        get.put("help_intro_4",new HashMap<String, String>());
        get.get("help_intro_4").put("it","Riprendi: puoi riprendere il puzzle con cui hai giocato l'ultima volta");
        get.get("help_intro_4").put("en","Continue: you can keep on playing with the jigsaw puzzle you played the last time");
        get.get("help_intro_4").put("de","Weiterspielen: du kannst mit dem Puzzle weiterspielen, mit dem du das letzte Mal gespielt hast");
        get.put("help_intro_5",new HashMap<String, String>());
        get.get("help_intro_5").put("it","Custom: scegli una foto dal tuo archivio e trasformala in un puzzle");
        get.get("help_intro_5").put("en","Custom: choose a picture from your archive and transform it in a jigsaw puzzle");
        get.get("help_intro_5").put("de","Custom: wähle ein Foto aus deinem Archiv, um ein anpassbares Puzzle zu erstellen.");
        get.put("help_intro_6",new HashMap<String, String>());
        get.get("help_intro_6").put("it","Gioca subito: potrai giocare con un'immagine scelta a caso dall'app");
        get.get("help_intro_6").put("en","Play now: you'll play with a random picture");
        get.get("help_intro_6").put("de","Jetzt spielen: du wirst mit einem zufälligen Bild spielen");
        get.put("help_intro_7",new HashMap<String, String>());
        get.get("help_intro_7").put("it","Oppure per te una vastissima scelta di immagini suddivise per categorie");
        get.get("help_intro_7").put("en","Or a wide range of pictures divided into categories is available for you");
        get.get("help_intro_7").put("de"," Oder wähle aus den nachstehenden Kategorien ein Bild aus");
        get.put("anno_",new HashMap<String, String>());
        get.get("anno_").put("it","anno");
        get.get("anno_").put("en","year");
        get.get("anno_").put("de", "Jahr");
        get.put("warn_internet_",new HashMap<String, String>());
        get.get("warn_internet_").put("it", "Connessione non disponibile");
        get.get("warn_internet_").put("en", "Internet not available");
        get.get("warn_internet_").put("de","Internet nicht verfügbar");
        get.put("close_internet_",new HashMap<String, String>());
        get.get("close_internet_").put("it", "Chiudi");
        get.get("close_internet_").put("en", "Close");
        get.get("close_internet_").put("de","Schliessen");
        get.put("custom_image_error",new HashMap<String, String>());
        get.get("custom_image_error").put("it", "Immagine");
        get.get("custom_image_error").put("en","Picture");
        get.get("custom_image_error").put("de","Bild");
        get.put("custom_image_error_msg",new HashMap<String, String>());
        get.get("custom_image_error_msg").put("it", "Immagine non disponibile sul tuo dispositivo");
        get.get("custom_image_error_msg").put("en","Picture not available on your device");
        get.get("custom_image_error_msg").put("de","Bild nicht verfügbar");
        get.put("sudoku_puzzle_title_",new HashMap<String, String>());
        get.get("sudoku_puzzle_title_").put("it", "Sudoku Puzzle");
        get.get("sudoku_puzzle_title_").put("en","Sudoku Puzzle");
        get.get("sudoku_puzzle_title_").put("de","Sudoku Puzzle");
        get.put("sudoku_puzzle_msg_",new HashMap<String, String>());
        get.get("sudoku_puzzle_msg_").put("it","Vuoi riprendere il tuo Sudoku Puzzle precedente?");
        get.get("sudoku_puzzle_msg_").put("en", "Do you want to continue with the previous Sudoku Puzzle?");
        get.get("sudoku_puzzle_msg_").put("de","Möchtest du mit dem gespeicherten Spiel fortsetzen?");
        get.put("sudoku_puzzle_nuovo_",new HashMap<String, String>());
        get.get("sudoku_puzzle_nuovo_").put("it", "Nuovo");
        get.get("sudoku_puzzle_nuovo_").put("en","New");
        get.get("sudoku_puzzle_nuovo_").put("de","Neues Spiel");
        get.put("sudoku_puzzle_riprendi_",new HashMap<String, String>());
        get.get("sudoku_puzzle_riprendi_").put("it", "Riprendi");
        get.get("sudoku_puzzle_riprendi_").put("en","Continue");
        get.get("sudoku_puzzle_riprendi_").put("de","Fortsetzen");
        get.put("nuovo_menu_sudoku",new HashMap<String, String>());
        get.get("nuovo_menu_sudoku").put("it", "Nuovo");
        get.get("nuovo_menu_sudoku").put("en","New");
        get.get("nuovo_menu_sudoku").put("de","Neues Spiel");
        get.put("atlantis_intro_1",new HashMap<String, String>());
        get.get("atlantis_intro_1").put("it","In fondo al mare c'è una grotta con una porta chiusa, scopri cosa nasconde risolvendo tutti i puzzles.");
        get.get("atlantis_intro_1").put("en","Under the sea there is a cave with a closed door, find out the mistery beyond the door by solving all the puzzles");
        get.get("atlantis_intro_1").put("de","Under the sea there is a cave with a closed door, find out the mistery beyond the door by solving all the puzzles");
        get.put("continue_play_atlantis",new HashMap<String, String>());
        get.get("continue_play_atlantis").put("it","Riprendi");
        get.get("continue_play_atlantis").put("en","Continue");
        get.get("continue_play_atlantis").put("de", "Weiter spielen");
        get.put("levels_atlantis",new HashMap<String,String>());
        get.get("levels_atlantis").put("it","Livelli");
        get.get("levels_atlantis").put("en","Levels");
        get.get("levels_atlantis").put("de","Levels");
        get.put("atlantis_share_text_",new HashMap<String,String>());
        get.get("atlantis_share_text_").put("it","Sto giocando ad Atlantis, il gioco di incastri e abilità https://goo.gl/kBZnSf");
        get.get("atlantis_share_text_").put("en","I'm playing Atlantis, the interlocking puzzle https://goo.gl/kBZnSf");
        get.get("atlantis_share_text_").put("de","I'm playing Atlantis, the game of skill https://goo.gl/kBZnSf");
        // Uses the same %x% token as "account_linked", so whatever code fills in one of these
        // texts can use the same replacement for both.
        get.put("atlantis_well_done_",new HashMap<String,String>());
        get.get("atlantis_well_done_").put("it","Livello completato! Hai ottenuto %x% punti.");
        get.get("atlantis_well_done_").put("en","Level completed! You've earned %x% points.");
        get.get("atlantis_well_done_").put("de","Level completed! You've earned %x% points.");
        get.put("atlantis_next_",new HashMap<String,String>());
        get.get("atlantis_next_").put("it", "Prossimo livello");
        get.get("atlantis_next_").put("en", "Next level");
        get.get("atlantis_next_").put("de", "Next Level");
        get.put("atlantis_end_1",new HashMap<String,String>());
        get.get("atlantis_end_1").put("it", "Complimenti! I cancelli di Atlantide sommersa si aprono per te!");
        get.get("atlantis_end_1").put("en", "Well done! The gates of the lost city of Atlantis open for you!");
        get.get("atlantis_end_1").put("de", "Well done! The gates of the lost city of Atlantis open for you!");
        get.put("atlantis_end_2",new HashMap<String,String>());
        // The Italian value separates the quote from its attribution with CR LF pairs, while the
        // English and German values use bare \n. Both forms are stored and returned exactly as
        // written.
        get.get("atlantis_end_2").put("it", "...tutto in massa si sprofondò sotto terra, e l'isola Atlantide similmente ingoiata dal mare scomparve\r\n\r\nPlatone, Timeo");
        get.get("atlantis_end_2").put("en", "...and the island of Atlantis in like manner disappeared in the depths of the sea\n\nPlato,Timeo");
        get.get("atlantis_end_2").put("de", "...and the island of Atlantis in like manner disappeared in the depths of the sea\n\nPlato,Timeo");
        get.put("riprendi_puzzle",new HashMap<String,String>());
        get.get("riprendi_puzzle").put("it","Riprendi Puzzle");
        get.get("riprendi_puzzle").put("en","Continue Jigsaw Puzzle");
        get.get("riprendi_puzzle").put("de","Puzzle weiterspielen");
        get.put("riprendi_suk",new HashMap<String,String>());
        get.get("riprendi_suk").put("it","Riprendi Sudoku");
        get.get("riprendi_suk").put("en","Continue last Sudoku");
        get.get("riprendi_suk").put("de","Sudoku weiterspielen");
        get.put("riprendi_at",new HashMap<String,String>());
        get.get("riprendi_at").put("it","Riprendi Atlantis");
        get.get("riprendi_at").put("en","Continue Atlantis");
        get.get("riprendi_at").put("de","Atlantis weiterspielen");
        get.put("riprendi_slid",new HashMap<String, String>());
        get.get("riprendi_slid").put("it","Riprendi Sliding Puzzle");
        get.get("riprendi_slid").put("en","Continue Sliding Puzzle");
        get.get("riprendi_slid").put("de","Continue Sliding Puzzle");
        get.put("sliding_puzzle",new HashMap<String, String>());
        get.get("sliding_puzzle").put("it","Sliding Puzzle");
        get.get("sliding_puzzle").put("en","Sliding Puzzle");
        get.get("sliding_puzzle").put("de","Sliding Puzzle");
        get.put("sliding_puzzle_no_number",new HashMap<String, String>());
        get.get("sliding_puzzle_no_number").put("it","Challenging puzzle");
        get.get("sliding_puzzle_no_number").put("en","Challenging puzzle");
        get.get("sliding_puzzle_no_number").put("de","Challenging puzzle");
        get.put("bg_change_text",new HashMap<String, String>());
        get.get("bg_change_text").put("it","Cambia lo sfondo");
        get.get("bg_change_text").put("en","Change the background");
        // The table is complete when the constructor ends. This class never removes or changes
        // entries afterwards; only code that writes to get or language directly alters what get_
        // returns.
        get.get("bg_change_text").put("de","Change the background");
    }

    /**
     * Returns the language code to display: "it" for a stored index of 1, "de" for 2 and "en"
     * otherwise. The index lives under "display_language" in the "preferenze" preferences. When
     * none is stored yet, the device locale decides and the result is saved, so the locale is read
     * only until an index exists. Being static, it can be called without building the text table.
     */
    public static String get_language(Context c){
        // MODE_PRIVATE limits the preferences file to this app. Any code in the app that opens the
        // same name and key sees and changes the same index.
        SharedPreferences s=c.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
        // 10 is the value returned when the key has never been written. This method never stores
        // 10, so it marks the first run; the values it stores are 0, 1 or 2.
        int pos=s.getInt("display_language",10);

        // First run only: once this block stores an index, getInt stops returning the default and
        // the locale is not consulted again, even if the device language later changes.
        if(pos==10){
            //Lingua predefinita del dispositivo
            String lng= Locale.getDefault().getLanguage();
            int val=0;
            // Only Italian and German are recognised; every other language, e.g. "fr" or "es",
            // becomes 0 and so English. Example: a German device gives "de", val becomes 2, 2 is
            // stored, and the method returns "de".
            if(lng.equals("it"))val=1;else if(lng.equals("de"))val=2;else val=0;
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later call in the same process already sees the stored index. It
            // returns nothing, so a failed disk write is not reported here.
            SharedPreferences.Editor editor=s.edit();
            editor.putInt("display_language",val);
            editor.apply();
            // pos takes the freshly derived index so the mapping below uses it without reading the
            // preferences again.
            pos=val;
        }
        // Any stored number other than 1 or 2 yields "en", including 0 and out-of-range values
        // such as 5. Such a value is not rewritten, because only the default 10 leads into the
        // locale branch.
        if(pos==1) return "it";
        else if(pos==2) return "de";
        else return "en";
    }
    /**
     * Looks up key s for the current language. An unknown or null key makes get.get(s) return
     * null, the chained get throws NullPointerException, and the catch turns that into "". A known
     * key with a language code that has no entry can occur only if language was assigned something
     * other than "it", "en" or "de". In that case the result is null rather than "", since no
     * exception is thrown.
     */
    public String get_(String s){
        try{
            // Returns the String instance stored in the table. String is immutable, so the
            // returned value cannot alter the entry it came from.
            return get.get(s).get(language);
        }catch (Exception e){
            // The empty string is the fallback for a failed lookup, so a missing key shows as
            // blank text instead of propagating an exception to the caller. The catch covers every
            // Exception, but on this populated HashMap only the NullPointerException case arises.
            return "";
        }
    }
}
