/*
 * Runs a level-based puzzle screen: it hosts an AtlantisMainGameView, fetches the level list and
 * the player's progress from the server, and loads one level at a time. Each network reply comes
 * back through get_data, which chains the steps. The level list comes first, then the player's
 * current level, then GetNextLevel, then the chosen level's data, whose pieces are initialized two
 * seconds later. current_game, max_reached_game and the two indexes derived from them are shared
 * by the level picker, the completion flow and the adapters, so ComputeLevelIndexes has to run
 * after they change. The menu popup, level picker, intro and final screen each toggle
 * game_view.show_game together with the bottom controls.
 */
package com.taldario.atlantis;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldario.common.AdManager_InsideActivity;
import com.taldario.common.Interstitial;
import com.taldario.puzzle.MainActivity;
import com.taldario.puzzle.R;
import com.taldario.puzzle.Stats;
import com.taldario.puzzle._Api;
import com.taldario.puzzle._AppShared;
import com.taldario.structs.AppConfiguration;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.dataRequestProtocol;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Atlantis extends AppCompatActivity implements dataRequestProtocol {

    /**
     * Created in onCreate right after setContentView; requests, translations, screen sizes and
     * image loading all go through it, so the methods below that touch it cannot run before
     * onCreate reaches that point.
     */
    public _Api api = null;
    /**
     * Bound from the layout in onCreate, which also points its main field back at this activity.
     */
    public AtlantisMainGameView game_view = null;
    public Boolean hasInitialized = false;           //Main load element to control the whole app

    /**
     * Parsed reply of the last getAtlantisSingleLevel request; check_for_end_game reads its
     * piece_count to compute the score.
     */
    public AtlantisStruct atlantis_game_data = null;
    /**
     * Filled from the getAtlantisLevels reply; its positions are what the level adapter shows and
     * what max_reached_index and current_game_index point into.
     */
    public ArrayList<AtlantisLevelsStruct> levels_list =new ArrayList();
    LinearLayoutManager levels_layout_manager;
    public LevelContentAdapter adapter = null;
    /**
     * Ref of the level being played, compared as trimmed text against level_rif; stays "0" until
     * the server reports the player's level.
     */
    public String current_game = "0";
    /**
     * True while the level list slides out; ShowLevels and level-cell taps return at once in the
     * meantime.
     */
    public Boolean in_progress = false;
    /**
     * Set when a level is finished and sent with RegisterAtlantisLevel once the RegisterPoints
     * reply arrives.
     */
    String completed_game = "";
    /**
     * Highest level ref reached, kept as text and raised numerically in GetNextLevel.
     */
    String max_reached_game = "0";
    /**
     * Both indexes are positions in levels_list set by ComputeLevelIndexes: the first limits which
     * cells can be opened, the second is where ShowLevels scrolls.
     */
    int max_reached_index = 0;
    int current_game_index = 0;
    /**
     * Read from the "sounds_status" preference in onCreate and written back whenever the menu
     * toggles it.
     */
    public int sound_muted = 0;
    public MenuAdapter menu_adapter = null;
    public AppConfiguration configuration = new AppConfiguration ();
    public String app_data = "";
    /**
     * Cancelled, purged and cleared in onPause.
     */
    public Timer timer = null;
    public Boolean isLoadedBanner = false;
    AdManager_InsideActivity mAdManager_InsideActivity;
    public int table_piece_h = 0;    //Size of the bottom area with the pieces

    /**
     * Slides the level list down by the screen height over 500 ms and hides it when the animation
     * ends. It returns early when the list is already hidden, so a second call does not restart
     * the slide. in_progress stays true until the end callback.
     */
    public void CloseLevels() {
        final RecyclerView listview =  findViewById(R.id.listview);
        if(listview.getVisibility()==View.GONE)return;
        RelativeLayout level_bg = findViewById(R.id.level_bg);
        level_bg.setVisibility(View.GONE);
        in_progress = true;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Animation slide = new TranslateAnimation(0, 0 ,0, displayMetrics.heightPixels);
        slide.setDuration(500);
        listview.startAnimation(slide);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                listview.setVisibility(View.GONE);
                in_progress = false;
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

    }
    /**
     * Turns the level refs into list positions for the adapter. max_reached_index is
     * the index of the highest reached level. Positions up to it are shown as done and can be
     * opened.
     */
    public void ComputeLevelIndexes(){
        // Fallback when no ref equals max_reached_game: positions 0 and 1 then count as reached.
        // current_game_index is not reset, so it keeps its previous value when no ref matches
        // current_game.
        max_reached_index = 1;
        for (int i=0;i<levels_list.size();i++)
        {
            // Entries with a blank ref are skipped for both matches.
            if (!levels_list.get(i).level_rif.trim().equals(""))
            {
                if(levels_list.get(i).level_rif.trim().equals(max_reached_game))
                {
                    max_reached_index = i;
                }
                if(levels_list.get(i).level_rif.trim().equals(current_game))
                {
                    current_game_index = i;
                }
            }
        }
        // Rebinds every cell so the highlight and the done marks follow the new indexes; the
        // adapter is created in onCreate by initialize_levels_list.
        adapter.notifyDataSetChanged();
    }
    /**
     * Reached from GetNextLevel when no level follows the current one; shows the final screen.
     */
    public void GameComplete()
    {
        set_activity_atlantis_end();
    }
    /**
     * Moves current_game to the entry after the one that matches it and loads it. With refs
     * "1","2","3" and current "2", current becomes "3", load_game runs and max_reached_game rises
     * from "2" to "3". With current "3", get(3) throws before current_game changes, so
     * GameComplete runs and "3" stays current.
     */
    public void GetNextLevel() {
        Boolean found_current_game = false;
        for (int i=0;i<levels_list.size();i++)
        {
            if (!levels_list.get(i).level_rif.trim().equals(""))
            {
                if(levels_list.get(i).level_rif.trim().equals(current_game)) {
                    found_current_game = true;
                    try {
                        // The increment only reaches the following entry; the break below ends the
                        // loop, so the loop's own i++ never runs after this.
                        i++;
                        current_game = levels_list.get(i).level_rif;
                        load_game();
                    }
                    catch (IndexOutOfBoundsException e)
                    {
                        GameComplete();
                    }
                    try {
                        // Numeric max, so loading a lower ref (for example one picked from the
                        // list) never lowers progress; a ref that is not a number leaves
                        // max_reached_game as it was.
                        max_reached_game = String.valueOf(Math.max(Integer.parseInt(current_game), Integer.parseInt(max_reached_game)));
                    } catch (Exception e){}
                    break;
                }
            }
        }
        //No level matched the current game, start from the first one
        if (!found_current_game)
        {
            // An empty levels_list makes get(0) throw; the exception is swallowed and no level is
            // loaded.
            try {
                current_game = levels_list.get(0).level_rif;
                max_reached_game = String.valueOf(Math.max(Integer.parseInt(current_game), Integer.parseInt(max_reached_game)));
                load_game();
            } catch (Exception e){}
        }
        // Runs on every path, including after GameComplete and after the swallowed failure.
        ComputeLevelIndexes();
    }

    /**
     * Each flag hides its button when true and shows it when false; the three buttons are
     * independent.
     */
    public void HideButtons(Boolean hide_help,Boolean hide_levels, Boolean hide_menu)
    {
        Button help_buttonref = (Button) findViewById(R.id.help);
        Button levels_buttonref = (Button) findViewById(R.id.livelli);
        Button menu_buttonref = (Button) findViewById(R.id.menu);
        if(hide_help) {
            help_buttonref.setVisibility(View.GONE);
        }else{
            help_buttonref.setVisibility(View.VISIBLE);
        }

        if(hide_levels) {
            levels_buttonref.setVisibility(View.GONE);
        }else{
            levels_buttonref.setVisibility(View.VISIBLE);
        }
        if(hide_menu) {
            menu_buttonref.setVisibility(View.GONE);
        }else{
            menu_buttonref.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Asks the shared Interstitial instance for a new view with an empty completion callback; it
     * is called right after a level is completed and through showIntNow.
     */
    public void LoadIntersitial()
    {
        Interstitial mInterstitial = Interstitial.getInstance(this);
        mInterstitial.TriggerNewView(this,false,true, () -> {});
    }
    public void PlayIncastroSound()
    {
        playSound(R.raw.water_drop);
    }
    //Shows or hides the game elements
    public void SetGameVisibility(Boolean show)
    {
        // Touches only the piece table and the help button; the menu and levels buttons are
        // handled by HideButtons.
        ImageView table_piece = (ImageView) findViewById(R.id.table_piece);
        Button help_button = (Button) findViewById(R.id.help);
        if (show) {
            table_piece.setVisibility(View.VISIBLE);
            help_button.setVisibility(View.VISIBLE);
        }else{
            table_piece.setVisibility(View.GONE);
            help_button.setVisibility(View.GONE);
        }
    }
    /**
     * Ignored while the list is still sliding out, which keeps a slide-in from overlapping a
     * slide-out.
     */
    public void ShowLevels() {
        if(in_progress)return;
        adapter.notifyDataSetChanged();
        RelativeLayout level_bg = findViewById(R.id.level_bg);
        level_bg.setVisibility(View.VISIBLE);
        // Tapping the backdrop around the list closes it and brings the game back.
        level_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseLevels();
                game_view.show_game = true;
                SetGameVisibility(true);
            }
        });
        //Let's close popup
        closePopup();
        // closePopup above sets show_game and shows the game views, so these two lines have to
        // come after it to keep the game hidden behind the list.
        game_view.show_game = false;
        SetGameVisibility(false);
        final RecyclerView listview =  findViewById(R.id.listview);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Animation slide = new TranslateAnimation(0, 0 ,displayMetrics.heightPixels , 0);
        slide.setDuration(500);
        listview.startAnimation(slide);
        listview.setVisibility(View.VISIBLE);
        // current_game_index is only current if ComputeLevelIndexes ran after the last change to
        // current_game.
        levels_layout_manager.scrollToPosition(current_game_index);
    }
    /**
     * A level counts as finished once every piece is_positioned; an empty piece list also counts
     * as finished.
     */
    public void check_for_end_game(){
        Boolean is_end = true;
        for (int i=0;i<game_view.pieces_to_render.size();i++)
        {
            if (!game_view.pieces_to_render.get(i).is_positioned)
            {
                is_end = false;
            }
        }
        if (is_end)
        {
            // Must be stored before register_points, because the RegisterPoints reply handler
            // reads completed_game.
            completed_game = current_game;
            // Two points per piece, for example 12 pieces give 24 points, which the dialog later
            // shows.
            final int points = atlantis_game_data.piece_count*2;
            register_points(points);
            Handler handler = new Handler();
            // The "well done" dialog appears 1 s after completion, unless the player has left the
            // game by then, while the interstitial request below starts right away.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) show_popupAfter(points);
                }
            }, 1000);
            LoadIntersitial();
        }
    }
    /**
     * Hides the menu popup and shows the game again; used by the popup backdrop, the "riprendi"
     * row and ShowLevels.
     */
    public void closePopup(){
        final RelativeLayout popup_bg = (RelativeLayout) findViewById(R.id.popup_bg);
        popup_bg.setVisibility(View.GONE);
        game_view.show_game = true;
        SetGameVisibility(true);
    }
    public void get_current_user_level (){
        //Get the last level done
        SharedPreferences prefs_user = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
        // The reply is handled in get_data under "getAtlantisCurrentLevel" and ends in
        // GetNextLevel.
        api.getAtlantisCurrentLevel(this, prefs_user.getString("_rif_user_", ""));
    }


    /**
     * Dispatches each reply on its trimmed rif. Apart from the level list, which shows a dialog on
     * failure, replies with a code other than HTTP_OK are ignored.
     */
    @Override
    public void get_data(DataRequest result) {

        if (result.rif.trim().equals("getAtlantisCurrentLevel")) {
            if (result.response_code == HttpURLConnection.HTTP_OK) {
                //Got data
                try {
                    JSONObject obj = new JSONObject(result.data);
                    current_game = obj.getString("atlantis_level");
                    // Both start from the level the server reports; GetNextLevel then advances
                    // current_game past it.
                    max_reached_game = current_game;
                    // A reported level of "100" is replaced by "0". GetNextLevel then matches no
                    // level with that ref, unless one exists, and restarts from the first entry.
                    // max_reached_game still keeps the "100".
                    if (current_game.equals("100"))
                        current_game="0";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when parsing failed, in which case current_game keeps whatever value
                // it had before.
                GetNextLevel();
            }
        }

        // Reply to register_points. When it carries "user", that ref is stored under "_rif_user_"
        // so later requests use it, and the finished level is registered for that user.
        if (result.rif.trim().equals("RegisterPoints")) {
            if (result.response_code == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject obj = new JSONObject(result.data);
                    if (obj.has("user")) {
                        //Here we have the user
                        //Update the user preferences
                        SharedPreferences prefs_user = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs_user.edit();
                        editor.putString("_rif_user_",obj.getString("user"));
                        editor.apply();

                        //Now let's register the level done
                        api.RegisterAtlantisLevel(this, obj.getString("user"),completed_game);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if ( result.rif.trim().equals("getAtlantisSingleLevel")) {
            if (result.response_code == HttpURLConnection.HTTP_OK) {
                //Got data
                atlantis_game_data = new AtlantisStruct(result.data);
                // The pieces are initialized on the Timer's own thread, two seconds after the
                // level data arrives.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        game_view.initialize_pieces();
                    }
                }, 2000);

            }
        }
        if (result.rif.trim().equals("getAtlantisLevels")) {
            if (result.response_code == HttpURLConnection.HTTP_OK) {
                //Got data
                levels_list.clear();
                try {
                    JSONArray arr = new JSONArray(result.data);
                    for (int curr = 0; curr < arr.length(); curr++) {
                        levels_list.add(new AtlantisLevelsStruct(arr.getString(curr)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                adapter.notifyDataSetChanged();
                // Progress is requested only after the list is filled, because GetNextLevel
                // searches levels_list for the reported level.
                get_current_user_level();
            }else{
                // On failure a cancellable dialog shows the translated network warning, built on
                // api.main; the request is not retried here.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.api.main);
                builder.setMessage(api.language.get_("warn_internet_"));
                builder.setCancelable(true);
                builder.setNegativeButton(
                        api.language.get_("close_internet_"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }

        }
    }
    /**
     * Sets hasInitialized only when game_view already reports itself initialized; otherwise
     * nothing changes.
     */
    public void initialize_app() {
        //If everything is loaded, then hide the loading elements and show the app.
        if(game_view.isInitialized)if (hasInitialized==false)hasInitialized = true;
    }
    /**
     * Sets up the horizontal level picker; onCreate calls it once, and adapter must exist before
     * any notifyDataSetChanged in this class.
     */
    public void initialize_levels_list() {
        RecyclerView listview = (RecyclerView) findViewById(R.id.listview);
        levels_layout_manager = new LinearLayoutManager(this,RecyclerView.HORIZONTAL, false);
        listview.setLayoutManager(levels_layout_manager);
        adapter = new LevelContentAdapter(this);
        listview.setHasFixedSize(true);
        listview.setAdapter(adapter);
    }
    /**
     * Opens the menu popup: closes the level list, sizes the popup to 60% of the height and 50% of
     * the width (1080 by 1920 gives 648 by 960), rebuilds the options and hides the game.
     */
    public void initialize_popup(){
        CloseLevels();
        RelativeLayout popup_layout = (RelativeLayout) findViewById(R.id.popup);
        ViewGroup.LayoutParams params  = popup_layout.getLayoutParams();
        //Let's set the size and the position first
        params.height = (int)(api.realHeight*60.0f/100.0f);
        params.width = (int)(api.realWidth*50.0f/100.0f);
        popup_layout.setLayoutParams(params);

        //Let's put the menu data into the structure
        list_menu_options.clear();
        // The order of these adds is the row order. The rif keys are what ViewHolderMenu compares
        // on tap, and the 0 icon of the sound row is replaced at bind time.
        list_menu_options.add(new AtlantisOptionStruct("riprendi",api.language.get_("continue_play_atlantis"),R.drawable.ic_atlantis));
        list_menu_options.add(new AtlantisOptionStruct("sound",api.language.get_("sound_"),0));
        list_menu_options.add(new AtlantisOptionStruct("levels",api.language.get_("levels_atlantis"),R.drawable.ic_playlist_play_black_24dp));
        list_menu_options.add(new AtlantisOptionStruct("esci",api.language.get_("exit"),R.drawable.ic_exit));
        list_menu_options.add(new AtlantisOptionStruct("condividi",api.language.get_("share_"),R.drawable.ic_send_black_24dp));

        game_view.show_game = false;
        SetGameVisibility(false);


        // The popup background is requested resampled to 500 by 500, cached under the md5 of its
        // remote name.
        Map<String, String> extramap = new HashMap<String, String>();
        extramap.put("resample", "ok");
        extramap.put("resample_w", "500");
        extramap.put("resample_h", "500");
        String remote_name = "https://cdn.assets-host.example/app.magic.puzzle/atlantis/game/pergamena.png_"+api.AutoresizeAtlantisPiece("medium")+".jpg";
        extramap.put("cache", api.md5(remote_name));
        ImageView popup_bg_image = (ImageView) findViewById(R.id.popupbg);
        api.imageloader.queueImage(remote_name, popup_bg_image,extramap);
        // Background colour of the ImageView, behind the queued image.
        popup_bg_image.setBackgroundColor(Color.parseColor("#d3bc93"));
        final RelativeLayout popup_bg = (RelativeLayout) findViewById(R.id.popup_bg);
        popup_bg.setVisibility(View.VISIBLE);
        // Tapping the backdrop outside the popup closes it.
        popup_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePopup();
            }
        });

        RecyclerView listview = (RecyclerView) findViewById(R.id.menu_view);
        listview.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL, false));
        // A new adapter per opening, binding the freshly rebuilt list_menu_options and the current
        // sound_muted.
        menu_adapter = new MenuAdapter(this);
        listview.setHasFixedSize(true);
        listview.setAdapter(menu_adapter);

    }
    public void load_bg_image() {
        //Background image
        Map<String, String> extramap = new HashMap<String, String>();
        // The main background is requested resampled to the real screen size, cached under the md5
        // of its remote name.
        extramap.put("resample", "ok");
        extramap.put("resample_w", String.valueOf(api.realWidth));
        extramap.put("resample_h", String.valueOf(api.realHeight));
        extramap.put("cache", api.md5("https://cdn.assets-host.example/app.magic.puzzle/atlantis/game/atlantis.png_big.jpg"));
        ImageView bg_image = (ImageView) findViewById(R.id.bg_view);
        api.imageloader.queueImage("https://cdn.assets-host.example/app.magic.puzzle/atlantis/game/atlantis.png_big.jpg", bg_image,extramap);
        bg_image.setBackgroundColor(Color.parseColor("#447cba"));
    }
    /**
     * Clears the previous level's pieces, shadows and images and resets the loading flag, then
     * requests current_game. The try block swallows the error if any of these game_view members is
     * unset.
     */
    public void load_game() {
        //Loading game
        try {
            game_view.pieces_to_render.clear();
            game_view.pieces_to_render_shadow.clear();
            if (game_view.work_area_image_border!=null)game_view.work_area_image_border=null;
            if (game_view.work_area_image!=null)game_view.work_area_image=null;
            game_view.loadingelement.has_done = false;
        } catch (Exception e){}
        game_view.show_game = true;
        // The reply is handled in get_data under "getAtlantisSingleLevel".
        api.getAtlantisSingleLevel(this, current_game);
    }
    public void load_piece_table(){
        //Loading table
        final ImageView table_piece = (ImageView) findViewById(R.id.table_piece);
        // The piece table takes 23% of realHeight, or 33% on a small device: 1080 gives 248 or 356
        // pixels. The height is kept in table_piece_h.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        Atlantis.this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        ViewGroup.LayoutParams params  = table_piece.getLayoutParams();
        params.height = (int)(((api.realHeight*23.0f/100.0f)+(0*api.density)));
        if (api.isSmallDevice())params.height = (int)(((api.realHeight*33.0f/100.0f)+(0*api.density)));
        table_piece_h = params.height;
        table_piece.setLayoutParams(params);

    }
    public void load_stone_image() {
    }
    public void load_whole_levels() {
        api.getAtlantisLevels(this);
    }
    /**
     * Stops the game thread before finishing; the exception is ignored when there is no thread.
     */
    @Override
    public void onBackPressed() {
        try {
            game_view.thread.setRunning(false);
        } catch (Exception e) {}
        finish();
    }
    /* Fired if the screen orientation changes */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Reloads the in-activity ad when its manager exists; any failure is ignored.
        super.onConfigurationChanged(newConfig);
        try {
            if(mAdManager_InsideActivity!=null){
                mAdManager_InsideActivity.adManager.reloadAd();
            }
        } catch (Exception ignored) {}
    }
    /**
     * The preferences writes, extras and HideElements come before setContentView; every
     * findViewById, the api and game_view.main are set up before the intro, which may start
     * loading levels.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs_user_sound = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs_user_sound.edit();
        editor.putString("last_game","atlantis");
        editor.apply();
        // Defaults to 0, sound on, when nothing was saved.
        sound_muted = prefs_user_sound.getInt("sounds_status",0);

        //Getting app informations
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            //Here we have the app_data string
            app_data = extras.getString("app_data", "");
            // Fills configuration, including the purchases read further down, from the app_data
            // string.
            configuration.fillData(app_data);
        }

        HideElements();
        setContentView(R.layout.activity_atlantis);
        mAdManager_InsideActivity = new AdManager_InsideActivity(this,this,(findViewById(R.id.container)));

        SetGameVisibility(false);

        api = new _Api(this);   //Setting up api

        game_view = (AtlantisMainGameView) findViewById(R.id.game_view);
        // Must be set before load_piece_table and before any request whose reply touches
        // game_view.
        game_view.main = this;              //Set reference to main view


        load_piece_table();
        initialize_app();

        //Helper button
        final Button help_button = (Button) findViewById(R.id.help);
        help_button.setText(api.language.get_("help"));
        // Each tap starts the help animation on the first piece without help_given and marks it;
        // once every piece has had help, taps do nothing.
        help_button.setOnClickListener(v -> {
            //Help
            for (int i = 0; i< game_view.pieces_to_render.size(); i++) {
                if (game_view.pieces_to_render.get(i).help_given) {
                } else {
                    game_view.pieces_to_render.get(i).token = 0;
                    game_view.pieces_to_render.get(i).target_duration = 0;
                    game_view.pieces_to_render.get(i).help_given_animation_in_progress = true;
                    game_view.pieces_to_render.get(i).help_given = true;
                    break;
                }
            }
        });
        Button menu_buttonref = (Button) findViewById(R.id.menu);
        menu_buttonref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialize_popup();
            }
        });
        Button level_buttonref = (Button) findViewById(R.id.livelli);
        level_buttonref.setText(api.language.get_("levels_atlantis"));
        level_buttonref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowLevels();
            }
        });
        load_bg_image();
        initialize_levels_list();

        // Either shows the one-time intro and loads levels after it, or loads them right away.
        set_activity_atlantis_intro();


        //Getting the purchases within the list
        ArrayList<String> been_bought_build = new ArrayList<>();
        for (int i=0;i<configuration.purchases.size();i++) {
            if(configuration.purchases.get(i).act.trim().equals("ads_remover")) {
                been_bought_build.add(configuration.purchases.get(i).rif);
            }
        }


        //Sending logs
        _AppShared appS = _AppShared.getInstance(getApplicationContext());
        appS.logger("Game/Atlantis","Atlantis");

        //Statistics
        new Stats(this,this.api.language.language,"atlantis",this.api);
    }
    /**
     * Each cleanup step has its own try, so one failure does not skip the rest; bitmaps are
     * recycled and the references cleared before the lists are emptied.
     */
    @Override
    public void onDestroy() {
        try {
            game_view.thread.setRunning(false);
        } catch (Exception e) {}
        try {
            if(game_view.work_area_image !=null) {
                game_view.work_area_image.recycle();
                game_view.work_area_image = null;
            }
        } catch (Exception e) {}
        try {
            for (int i = 0; i< game_view.pieces_to_render.size(); i++) {
                if(game_view.pieces_to_render.get(i).bitmap !=null)
                {
                    try {
                        game_view.pieces_to_render.get(i).bitmap.recycle();
                    } catch (Exception e) {}
                    game_view.pieces_to_render.get(i).bitmap = null;
                }
            }
            game_view.pieces_to_render.clear();
        } catch (Exception e) {}
        try {
            for (int i = 0; i< game_view.pieces_to_render_shadow.size(); i++) {
                if(game_view.pieces_to_render_shadow.get(i).bitmap !=null)
                {
                    game_view.pieces_to_render_shadow.get(i).bitmap.recycle();
                    game_view.pieces_to_render_shadow.get(i).bitmap = null;
                }
            }
            game_view.pieces_to_render_shadow.clear();
        } catch (Exception e) {}
        // Releases the effect player; FXPlayer_background is not touched here.
        if (FXPlayer != null) FXPlayer.release();
        super.onDestroy();
    }
    /**
     * Parses Build.VERSION.SDK as a number; only the first back press (repeat count 0) is routed
     * to onBackPressed and consumed, other keys go to the default handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR)
                && (keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getRepeatCount() == 0)) {

            onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    /**
     * Cancels and purges the timer field, then clears it even if cancelling failed.
     */
    @Override
    public void onPause() {
        try {
            if(timer !=null) {
                timer.cancel();
                timer.purge();
            }
        } catch (Exception e){}
        timer = null;
        super.onPause();
    }
    public MediaPlayer FXPlayer = null;
    public MediaPlayer FXPlayer_background = null;
    /**
     * sound_muted is 0 with sound on and 1 when muted. This matches the icons chosen in
     * MenuAdapter.
     */
    public void playSound(int code_sound)
    {
        if(sound_muted==1)return;
        // The previous effect is stopped and released, so a new sound cuts off the one still
        // playing.
        if(FXPlayer!=null) {
            FXPlayer.stop();
            FXPlayer.release();
        }
        FXPlayer = MediaPlayer.create(this, code_sound);
        // MediaPlayer.create returns null when the sound cannot be prepared, in which case nothing
        // plays.
        if(FXPlayer != null)FXPlayer.start();
    }
    public void register_points(int points){
        //Register points
        SharedPreferences prefs_user = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
        // Sends the stored user ref, the points as text and the stored name, defaulting to "user";
        // the reply is handled under "RegisterPoints".
        api.RegisterPoints(this,prefs_user.getString("_rif_user_",""),String.valueOf(points),prefs_user.getString("name_user","user"));
    }
    /**
     * Shows the final screen over the game with all buttons hidden. After 5 s the text backdrop
     * fades in over 1 s, then after 10 s more the view fades out in 0.4 s, about 16.4 s in all
     * before play resumes.
     */
    public void set_activity_atlantis_end(){
        HideButtons(true,true,true);
        game_view.show_game = false;
        SetGameVisibility(false);
        RelativeLayout main_container = findViewById(R.id.main_container);
        View end_view = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.end_atlantis_game, null);
        main_container.addView(end_view);

        TextView top_text = (TextView) end_view.findViewById(R.id.top_text);
        top_text.setText(api.language.get_("atlantis_end_1"));

        TextView middle_text = (TextView) end_view.findViewById(R.id.middle_text);
        middle_text.setText(api.language.get_("atlantis_end_2"));

        ImageView bg_image_ = (ImageView) end_view.findViewById(R.id.bg_image_);
        Map<String, String> extramap = new HashMap<String, String>();
        extramap.put("resample", "ok");
        extramap.put("resample_w", String.valueOf(api.realWidth));
        extramap.put("resample_h", String.valueOf(api.realHeight));
        extramap.put("cache", api.md5("https://cdn.assets-host.example/app.magic.puzzle/atlantis/game/game_final.png_big.jpg"));
        api.imageloader.queueImage("https://cdn.assets-host.example/app.magic.puzzle/atlantis/game/game_final.png_big.jpg", bg_image_,extramap);

        RelativeLayout bg_text_fade = end_view.findViewById(R.id.bg_text_fade);
        bg_text_fade.animate().setStartDelay(5000).alpha(1F).setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                end_view.animate().setStartDelay(10000).alpha(0F).setDuration(400).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showIntNow();
                        // Play restarts from level "1"; ComputeLevelIndexes runs before load_game
                        // so the list highlight and scroll index match it.
                        current_game = "1";
                        ComputeLevelIndexes();
                        load_game();
                        // The final view is removed only after the reload starts, then the buttons
                        // and game views come back.
                        main_container.removeView(end_view);
                        HideButtons(false,false,false);
                        game_view.show_game = true;
                        SetGameVisibility(true);
                    }
                });
            }
        });


    }
    public void set_activity_atlantis_intro()
    {
        //Gets the user preferences
        SharedPreferences prefs_user = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
        // The intro shows only while "show_intro" is true, its default; the flag is cleared first,
        // so leaving during the intro still skips it next time.
        if(prefs_user.getBoolean("show_intro",true)) {
            SharedPreferences.Editor editor = prefs_user.edit();
            editor.putBoolean("show_intro", false);
            editor.apply();
            HideButtons(true, true, true);
            game_view.show_game = false;
            SetGameVisibility(false);
            RelativeLayout main_container = findViewById(R.id.main_container);
            View intro_view = ((LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.intro_atlantis_game, null);
            main_container.addView(intro_view);

            TextView top_text = (TextView) intro_view.findViewById(R.id.intro_atlantis_text);
            top_text.setText(api.language.get_("atlantis_intro_1"));

            ImageView bg_image_ = (ImageView) intro_view.findViewById(R.id.bg_image_);
            Map<String, String> extramap = new HashMap<String, String>();
            extramap.put("resample", "ok");
            extramap.put("resample_w", String.valueOf(api.realWidth));
            extramap.put("resample_h", String.valueOf(api.realHeight));
            extramap.put("cache", api.md5("https://cdn.assets-host.example/app.magic.puzzle/atlantis/game/intro_game.png_big.jpg"));
            api.imageloader.queueImage("https://cdn.assets-host.example/app.magic.puzzle/atlantis/game/intro_game.png_big.jpg", bg_image_,extramap);

            RelativeLayout bg_text_fade = intro_view.findViewById(R.id.bg_text_fade);
            // 4 s delay and 1 s fade-in, then 6 s delay and 0.4 s fade-out, about 11.4 s before
            // the intro is removed and levels start loading.
            bg_text_fade.animate().setStartDelay(4000).alpha(1F).setDuration(1000).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    intro_view.animate().setStartDelay(6000).alpha(0F).setDuration(400).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            main_container.removeView(intro_view);
                            HideButtons(false, false, false);
                            game_view.show_game = true;
                            SetGameVisibility(true);
                            load_whole_levels();
                        }
                    });
                }
            });
        }else{
            load_whole_levels();
        }
    }
    /**
     * Posts LoadIntersitial to the UI thread, so it can be called from any thread; errors are
     * swallowed at both levels.
     */
    public void showIntNow(){
        //It triggers the interstitial.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LoadIntersitial();
                    } catch (Exception e){}
                }
            });
        } catch (Exception e){}
    }
    /**
     * Not cancellable, so its only button, which calls GetNextLevel, is the way on. "%x%" in the
     * translated text is replaced by the points, for example 24.
     */
    public void show_popupAfter(int points)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (api.main);
        builder.setMessage(api.language.get_("atlantis_well_done_").replaceAll("%x%",String.valueOf(points)));
        builder.setCancelable(false);
        builder.setPositiveButton(
                api.language.get_("atlantis_next_"),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        GetNextLevel();dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Binds levels_list cells and reads the outer fields directly; the constructor ignores its
     * argument.
     */
    public class LevelContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public LevelContentAdapter(Context context){

        }

        @Override
        public int getItemCount() {
            return levels_list.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            ViewHolder recy_holder = (ViewHolder) holder;
            //Let's hide the DONE button here
            recy_holder.done.setVisibility(View.GONE);
            // The title is "Level " plus the ref; the current level is drawn white, the others
            // dark blue.
            recy_holder.title.setText("Level "+levels_list.get(position).level_rif);

            recy_holder.title.setTextColor(Color.parseColor("#1c6b80"));
            if (current_game.trim().equals(levels_list.get(position).level_rif.trim()))
            {
                recy_holder.title.setTextColor(Color.parseColor("#ffffff"));
            }

            // Cleared before the new request so a reused cell does not show the previous level's
            // preview.
            recy_holder.image_preview.setImageBitmap(null);

            //IMAGE PREVIEW
            Map<String, String> extramap = new HashMap<String, String>();
            // The preview is requested at 100 by 100. The position string goes both into the view
            // tag and into the request's "tag" entry.
            extramap.put("resample", "ok");
            extramap.put("resample_w", String.valueOf(100));
            extramap.put("resample_h", String.valueOf(100));
            extramap.put("tag", String.valueOf(position));
            recy_holder.image_preview.setTag(String.valueOf(position));
            String remote_name = "https://cdn.assets-host.example/app.magic.puzzle/atlantis/levels_preview/"+levels_list.get(position).level_rif+".png_"+api.AutoresizeAtlantisPiece("small")+".png";
            extramap.put("cache", api.md5(remote_name));
            api.imageloader.queueImage(remote_name, recy_holder.image_preview,extramap);

            //DONE
            if(position<=max_reached_index)
            {
                //DONE
                recy_holder.image_preview.setAlpha(1.0f);
                // Reached positions are fully opaque and show the done mark; the others are dimmed
                // to 0.3 for the image and 0.15 for the title.
                recy_holder.title.setAlpha(1.0f);
                recy_holder.done.setVisibility(View.VISIBLE);
            }else{
                //NOT DONE
                recy_holder.image_preview.setAlpha(0.3f);
                recy_holder.title.setAlpha(0.15f);
            }

            //Set disabled the done selected image here
            recy_holder.done_sel.setVisibility(View.GONE);





        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ViewHolder(inflater,parent);
        }
    }
    /**
     * Holds one level cell; a tap on a reached cell shows an interstitial, closes the list and
     * loads that level.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public CardView card_view = null;
        public ImageView image_preview;
        public TextView title;
        public AppCompatImageView done;
        public AppCompatImageView done_sel;


        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.single_cell_level, parent, false));
            image_preview = (ImageView) itemView.findViewById(R.id.image_preview);
            title = (TextView) itemView.findViewById(R.id.title);
            done = (AppCompatImageView) itemView.findViewById(R.id.done);
            done_sel = (AppCompatImageView) itemView.findViewById(R.id.done_sel);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //If the menu is in progress, the app sets back
                    if(in_progress==true)
                    {
                        return;
                    }
                    //Only in case of before or equal max level unlocked by each user
                    if(getAdapterPosition() <= max_reached_index)
                    {
                        showIntNow();
                        CloseLevels();
                        // current_game is set before ComputeLevelIndexes() so the
                        // highlight and the scroll index follow the chosen level.
                        current_game = levels_list.get(getAdapterPosition()).level_rif; //Setting the current game
                        ComputeLevelIndexes();            //Refreshing the level indexes
                        load_game();
                    }
                }
            });
        }

    }
    /**
     * Binds list_menu_options rows; as with the level adapter, the constructor ignores its
     * argument.
     */
    public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public MenuAdapter(Context context){

        }

        @Override
        public int getItemCount() {
            return list_menu_options.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolderMenu recy_holder = (ViewHolderMenu) holder;
            recy_holder.title.setText(list_menu_options.get(position).title);
            recy_holder.icon.setImageResource(list_menu_options.get(position).icon);
            //Setting the sound icon based on the current flag
            if(list_menu_options.get(position).rif.equals("sound"))
            {
                // The sound row's icon follows sound_muted rather than the stored icon.
                if(sound_muted==0)
                {
                    recy_holder.icon.setImageResource(R.drawable.ic_music_on);
                }else{
                    recy_holder.icon.setImageResource(R.drawable.ic_music_off);
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ViewHolderMenu(inflater,parent);
        }
    }
    /**
     * Rebuilt by initialize_popup each time the menu opens.
     */
    public ArrayList<AtlantisOptionStruct> list_menu_options = new ArrayList<>();
    /**
     * Holds one menu row; each tap is matched against the row's trimmed rif by a chain of
     * independent checks.
     */
    public class ViewHolderMenu extends RecyclerView.ViewHolder {

        public TextView title;
        public AppCompatImageView icon;

        public ViewHolderMenu(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.single_cell_menu, parent, false));

            title = (TextView) itemView.findViewById(R.id.title);
            icon = (AppCompatImageView) itemView.findViewById(R.id.icon);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //RIPRENDI
                    if(list_menu_options.get(getAdapterPosition()).rif.trim().equals("riprendi"))
                    {
                        closePopup();
                    }

                    //LEVELS
                    if(list_menu_options.get(getAdapterPosition()).rif.trim().equals("levels"))
                    {
                        ShowLevels();
                    }
                    //Sound
                    if(list_menu_options.get(getAdapterPosition()).rif.trim().equals("sound"))
                    {
                        //SOUND HANDLER

                        if(sound_muted==0)
                        {
                            // Flips between 0 and 1 and saves it under "sounds_status", which
                            // onCreate reads on the next launch.
                            sound_muted = 1;
                        }else{
                            sound_muted = 0;
                        }
                        //Now let's save the result
                        SharedPreferences prefs_user = getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs_user.edit();
                        editor.putInt("sounds_status",sound_muted);
                        editor.apply();

                        //Let's update the adapter
                        try {
                            menu_adapter.notifyDataSetChanged();
                        } catch (Exception e){}
                        return; // the refresh leaves getAdapterPosition() at -1 for the checks below
                    }
                    //Here the condividi part
                    if(list_menu_options.get(getAdapterPosition()).rif.trim().equals("condividi"))
                    {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, api.language.get_("atlantis_share_text_"));
                        startActivity(Intent.createChooser(sendIntent,api.language.get_("share_")));
                    }
                    //Here the esci part, back to the main
                    if(list_menu_options.get(getAdapterPosition()).rif.trim().equals("esci")){
                        // Stops the game thread, then opens MainActivity with NEW_TASK and
                        // CLEAR_TASK, which clears the task holding this activity.
                        try {
                            game_view.thread.setRunning(false);
                        } catch (Exception e) {}
                        Intent main = new Intent(Atlantis.this, MainActivity.class);
                        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(main);
                    }
                }
            });
        }
    }
    /**
     * Has no body; onCreate calls it before setContentView.
     */
    public void HideElements(){
    }
}
