/*
 * Runs the picture-sudoku game screen. onCreate reads preferences and launch extras, restores
 * saved puzzle rows into a map keyed by piece index, sizes the preview image, wires the drawer
 * menu, shows a start popup and hands itself to the SudokuMainGameView that draws the board.
 * load_image downloads the picture named by the view's image field, resampled to at most 1000
 * pixels per side, and passes it to the view after a two-second delay. Popups are built in code
 * inside the shared popupbg container, and the popup buttons created here go through one of two
 * click listeners that switch on the button tag. EventBus messages, received between onStart and
 * onStop, close popups or drawers and reload the background, while a ten-second timer fires
 * interstitials at random intervals taken from the app configuration.
 */
package com.taldario.sudoku;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.taldario.common.AdManager_InsideActivity;
import com.taldario.common.Interstitial;
import com.taldario.puzzle.R;
import com.taldario.puzzle.Stats;
import com.taldario.puzzle.SubApp;
import com.taldario.puzzle._Api;
import com.taldario.puzzle._AppSingleTone;
import com.taldario.structs.AppConfiguration;
import com.taldario.structs.EventBusMessage;
import com.taldario.structs.PuzzleBgStruct;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.ImageComplete;
import com.taldario.utilities.dataRequestProtocol;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * get_data receives DataRequest results through dataRequestProtocol; register_points passes this
 * activity to api.RegisterPoints, and get_data handles only that reply.
 */
public class SudokuPuzzleGame extends AppCompatActivity implements dataRequestProtocol {

    /**
     * Filled in onCreate from the display metrics. Popup widths are percentages of
     * width_real_pixel, and dp sizes are multiplied by density (change_bg uses api.realWidth and
     * api.density instead).
     */
    public double
            density,
            width_real_pixel,
            height_real_pixel;

    /**
     * Launch extra "app_data", parsed by configuration.fillData; it stays empty and the
     * configuration keeps its defaults when the intent has no extras. The configuration's
     * min_sudoku and max_sudoku drive the interstitial timer.
     */
    public String app_data = ""; //brought by previous app
    public AppConfiguration configuration = new AppConfiguration();

    /**
     * Assigned only at the end of onCreate, so it is null while the start popup is being built;
     * its handlers dereference it later, on click.
     */
    public SudokuMainGameView
            puzzle_view = null;
    public RelativeLayout
            button = null;
    public DrawerLayout
            menu = null;
    public SudokuMenuAdapter menu_adattatore = null;
    public ImageView
            image_preview = null;

    public Resources r = null;
    /**
     * 1 makes playSound return without playing. It is read from the "sounds_status" preference,
     * default 0.
     */
    public int sound_muted = 0;
    public _Api api = null;
    /**
     * Points back to this activity. The button listener and onPause reach the view and preferences
     * through it.
     */
    public SudokuPuzzleGame main = null;
    /**
     * Filled by initialize_puzzle_state: each saved row with an "index" is stored as a JSONObject
     * under that index as a string, and the row with "sudoku_image" is stored as a JSON string
     * under "info".
     */
    HashMap<String,Object> previous_puzzle_istance = new HashMap<String,Object>();
    /**
     * Set from the "sudoku_image" launch extra; stays empty when that extra is missing.
     */
    public String previous_sudoku_image = "";
    public boolean intFirstTimeLoaded = false;

    AdManager_InsideActivity mAdManager_InsideActivity;

    /**
     * Asks the Interstitial singleton to trigger a new view with an empty completion callback. It
     * is called at startup, twice around the result popup, and from the countdown timer.
     */
    public void LoadIntersitial(){
        Interstitial.getInstance(this).TriggerNewView(this, false, true, () -> {
        });
    }

    public Boolean check_menu_status = false;
    /**
     * Needs setContentView first, since it looks up views. The header button opens the drawer from
     * the right edge, and each list tap forwards its position to SudokuMenuAdapter.click_target.
     */
    public void define_menu() {
        menu = (DrawerLayout) findViewById(R.id.menu);
        button = (RelativeLayout) findViewById(R.id.button);

        // ARGB colour: black with alpha 0x8C (140 of 255), so the scrim over the board is a little
        // more than half opaque.
        menu.setScrimColor(Color.parseColor("#8C000000"));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                menu.openDrawer(Gravity.RIGHT);
            }
        });

        ListView right_menu = (ListView) findViewById(R.id.right_menu);
        menu_adattatore = new SudokuMenuAdapter(this);
        right_menu.setAdapter(menu_adattatore);

        right_menu.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                menu_adattatore.click_target(position);
            }
        });

    }

    public void define_menu_toogle() {

    }

    /**
     * Holds only the latest sound-effect player. playSound stops and releases the previous one
     * before creating another, and onDestroy releases the last one.
     */
    public MediaPlayer FXPlayer = null;

    public MediaPlayer FXPlayer_background = null;

    /**
     * Order matters here: the layout must be set before any findViewById, and api must exist
     * before initialize_puzzle_state reads api.db_puzzle and before Stats reads api.language.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sudoku_puzzle_game);

        // The ad manager is given the activity twice (context and host) plus the container view it
        // places ads in.
        mAdManager_InsideActivity = new AdManager_InsideActivity(this,this, findViewById(R.id.container_the));


        main = this;
        api = new _Api(this);

        SharedPreferences preferenze = getSharedPreferences("preferenze", MODE_PRIVATE);
        sound_muted = preferenze.getInt("sounds_status", 0);
        Bundle bBundle = getIntent().getExtras();
        // Records "sudoku" as the last game played. commit writes synchronously, before the rest
        // of onCreate runs.
        SharedPreferences.Editor preferenze_edit = preferenze.edit();
        preferenze_edit.putString("last_game", "sudoku");
        preferenze_edit.commit();

        // Without extras, app_data stays "" and configuration.fillData is never called.
        if (bBundle != null) {
            if (bBundle.getString("sudoku_image") != null) {
                this.previous_sudoku_image = bBundle.getString("sudoku_image");
            }
            this.app_data = bBundle.getString("app_data","");
            this.configuration.fillData(this.app_data);
        }


        initialize_puzzle_state();

        r = getResources();
        density = r.getDisplayMetrics().density;
        width_real_pixel = r.getDisplayMetrics().widthPixels; //real pixel (smartphone)
        height_real_pixel = r.getDisplayMetrics().heightPixels; //real pixel (smartphone)

        // Square preview 85% of the screen height, centred; a height of 1920 px gives a 1632×1632
        // view.
        int imageSize = (int) (85 * height_real_pixel / 100);
        image_preview = (ImageView)findViewById(R.id.image_preview);
        RelativeLayout.LayoutParams prev_left = new RelativeLayout.LayoutParams(
                imageSize, imageSize);
        prev_left.addRule(RelativeLayout.CENTER_IN_PARENT);
        image_preview.setLayoutParams(prev_left);

        define_menu();
        define_menu_toogle();

        /* Analytics */
        new Stats(this,api.language.language,"sudoku", api);


        // The interstitial is requested before the start popup is shown.
        LoadIntersitial();

        show_popup_start();

      puzzle_view = (SudokuMainGameView)this.findViewById(R.id.puzzle_view);
      // main is set before initialize(false) so the view can call back into this activity while
      // initialising.
      puzzle_view.main = this;
      puzzle_view.initialize(false);

    }

    /**
     * Reloads the inline ad on each configuration change; any failure, such as a missing
     * adManager, is swallowed.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (mAdManager_InsideActivity != null) {
                mAdManager_InsideActivity.adManager.reloadAd();
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration pairs with the unregister in onStop, so onMessageEvent runs only while the
        // activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        try {
            puzzle_view.thread.setRunning(false);
        } catch (Exception e) {

        }
        finish();
    }

    @Override
    public void onDestroy() {
        // Stops the drawing thread first, so no frame is drawn while the bitmaps below are
        // recycled.
        try {
            puzzle_view.thread.setRunning(false);
        } catch (Exception e) {

        }
        // Recycles the scaled background and every piece bitmap, then clears the list and cancels
        // the timer. All of this sits in one try, so an exception at any step skips the steps
        // after it, timer cancel included.
        try {
            puzzle_view.scaled.recycle();
            puzzle_view.scaled = null;
            for (int i = 0; i < puzzle_view.puzzle.size(); i++) {
                puzzle_view.puzzle.get(i).bitmap.recycle();
                puzzle_view.puzzle.get(i).bitmap = null;
            }
            puzzle_view.puzzle.clear();
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        } catch (Exception e) {

        }
        // Released outside the try blocks, so the sound player is freed even when the bitmap
        // cleanup threw.
        if (FXPlayer != null) FXPlayer.release();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMessage message) {
        if (message.act.trim().equals("close_popup")) {
            close_popup();
        }
        if (message.act.trim().equals("closeDrawers")) {
            menu.closeDrawers();
        }
        if (message.act.trim().equals("refresh_bg")) {
            // Reloads only when a "_puzzle_bg_" preference is stored. scaled is cleared first
            // because define_bg returns early while a scaled background exists.
            if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("_puzzle_bg_", "").trim().equals("")) {
                puzzle_view.scaled = null;
                define_bg();
            }
        }
    }

    @Override
    public void onPause() {
        try{
            puzzle_view.store_data();
            SharedPreferences.Editor storydata = this.main.getSharedPreferences("preferenze", MODE_PRIVATE).edit();
            storydata.putString("soduku_prev",puzzle_view.image);
            storydata.commit();
        }catch (Exception e) {

        }
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        } catch (Exception e) {
        }
        timer = null;
        super.onPause();
    }



    /**
     * Returns true to consume every touch on the popup overlay, so taps outside the popup box do
     * not reach the views beneath it.
     */
    public View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Parses the string from api.db_puzzle as a JSON array. Any JSONException, including text that
     * is not an array, ends the loop but keeps the entries already added. Rows with neither key
     * are ignored, a repeated index overwrites the earlier row, and a later "sudoku_image" row
     * replaces "info".
     */
    public void initialize_puzzle_state() {
        String saved_data = api.db_puzzle.read_data();
        JSONArray payload = null;
        try {
            payload = new JSONArray(saved_data);
            for (int i = 0; i < payload.length(); i++) {
                // Each element is re-parsed from its string form; an element that is not a JSON
                // object throws and stops the loop.
                JSONObject rowi = new JSONObject(payload.get(i).toString());
                if (rowi.has("index")) {
                    previous_puzzle_istance.put(rowi.get("index").toString(), rowi);
                } else if (rowi.has("sudoku_image")) {
                    previous_puzzle_istance.put("info", rowi.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caps each requested dimension at 1000 px; realWidth 1440 and realHeight 720 request
     * 1000×720. The cache key is the md5 of the full URL, so the same image name always maps to
     * the same cache entry.
     */
    public void load_image() {
        int final_w = (int) this.api.realWidth;
        int final_h = (int) this.api.realHeight;
        if (this.api.realWidth > 1000) {
            final_w = 1000;
        }
        if (this.api.realHeight > 1000) {
            final_h = 1000;
        }
        Map<String, String> header = new HashMap<String, String>();
        header.put("resample", "ok");
        header.put("resample_w", String.valueOf(final_w));
        header.put("resample_h", String.valueOf(final_h));

        final String image_url = "https://api.sudoku-images.example/app/puzzle/sudoku_images/" + this.puzzle_view.image;

        header.put("cache", api.md5(image_url));

        //Download the first bitmap
        api.imageloader.queueImageWithHandler(image_url, null, header, new ImageComplete() {

            @Override
            public void onImageGet(Bitmap image_bitmap) {
                // A null bitmap is treated as a failed download: a localized warning dialog is
                // shown, and the pieces are not loaded.
                if (image_bitmap == null) {
                    AlertDialog.Builder errorInternet = new AlertDialog.Builder(api.main);
                    errorInternet.setMessage(api.language.get_("warn_internet_"));
                    errorInternet.setCancelable(true);
                    // First button
                    errorInternet.setNegativeButton(api.language.get_("close_internet_"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                    );
                    AlertDialog alertinternet = errorInternet.create();
                    alertinternet.show();
                    return;
                }
                load_puzzle_pieces(image_bitmap);
            }
        });

    }

    /**
     * Returns once the view reports its image loaded. Otherwise it schedules load_puzzle_image
     * 2000 ms later on a new Timer thread, separate from the timer field, so the view's method
     * runs off the UI thread.
     */
    public void load_puzzle_pieces(final Bitmap bmp_to_load) {
        if (puzzle_view.load_puzzle_image_done) {
            return;
        }
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                puzzle_view.load_puzzle_image(bmp_to_load);
            }

        }, 2000);
    }

    /**
     * Builds the background chooser: a title, a row holding a NestedScrollView 35% of
     * api.realHeight tall, and a cancel button tagged "annulla". The width is 80% of api.realWidth
     * with no cap (1080 gives 864). The scroll view is then filled by _AppSingleTone.GetBgOptions.
     */
    public void change_bg() {
        final RelativeLayout popupbg = (RelativeLayout) this.findViewById(R.id.popupbg);
        popupbg.setVisibility(View.VISIBLE);
        popupbg.setOnTouchListener(mOnTouchListener);
        popupbg.removeAllViewsInLayout();

        RelativeLayout inside = new RelativeLayout(this);
        int popup_w = (int)(80 * api.realWidth / 100);
        int scaleHeight = (int)(35 * api.realHeight / 100);
        double screen_inches = 0;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float yInches = metrics.heightPixels / metrics.ydpi;
            float xInches = metrics.widthPixels / metrics.xdpi;
            screen_inches = Math.sqrt(xInches * xInches + yInches * yInches);
        } catch (Exception exc) {

        }

        // The parent is a RelativeLayout, so addView gives the child RelativeLayout.LayoutParams;
        // this is why the casts below succeed.
        popupbg.addView(inside, popup_w,  RelativeLayout.LayoutParams.WRAP_CONTENT);
        inside.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) inside.getLayoutParams();
        rlParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlParams.addRule(RelativeLayout.CENTER_VERTICAL);
        inside.setLayoutParams(rlParams);


        final TextView title_box = new TextView(this);
        title_box.setText(api.language.get_("bg_change_text"));
        title_box.setGravity(Gravity.CENTER);
        title_box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Generated ids let the BELOW rules anchor the row and the buttons under this title.
        title_box.setId(api.generateUniqueViewId());

        inside.addView(title_box, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams title_par = (RelativeLayout.LayoutParams) title_box.getLayoutParams();
        title_par.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        title_par.setMargins(0, (int) (20 * api.density), 0, 0);
        title_box.setLayoutParams(title_par);


        LinearLayout croot = new LinearLayout(this);
        croot.setOrientation(LinearLayout.HORIZONTAL);
        inside.addView(croot, LinearLayout.LayoutParams.MATCH_PARENT, scaleHeight);
        croot.setId(api.generateUniqueViewId());
        NestedScrollView nested_holder = new NestedScrollView(this);
        croot.addView(nested_holder, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // croot's parent is the RelativeLayout, so its params are RelativeLayout ones despite the
        // LinearLayout constants passed to addView.
        RelativeLayout.LayoutParams croot_par = (RelativeLayout.LayoutParams) croot.getLayoutParams();
        croot_par.addRule(RelativeLayout.CENTER_HORIZONTAL);
        croot_par.addRule(RelativeLayout.BELOW, title_box.getId());
        croot_par.setMargins(0, (int) (5 * api.density), 0,(int) (5 * api.density));
        croot.setLayoutParams(croot_par);

        LinearLayout buttonsHolder = new LinearLayout(this);
        buttonsHolder.setOrientation(LinearLayout.HORIZONTAL);
        inside.addView(buttonsHolder, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams par_marker = (RelativeLayout.LayoutParams) buttonsHolder.getLayoutParams();
        par_marker.addRule(RelativeLayout.CENTER_HORIZONTAL);

        par_marker.addRule(RelativeLayout.BELOW, croot.getId());
        par_marker.setMargins(0,(int) (5 * api.density),0, (int) (15 * api.density));
        buttonsHolder.setLayoutParams(par_marker);

        Button close = new Button(this);
        close.setTag("annulla");
        close.setAllCaps(false);
        close.setText(api.language.get_("annulla_"));
        close.setBackgroundResource(R.drawable.button_status);
        int button_w = (int)(100 * api.density);
        int button_h = (int)(60 * api.density);

        buttonsHolder.addView(close, button_w, button_h);
        LinearLayout.LayoutParams cancella_par = (LinearLayout.LayoutParams) close.getLayoutParams();
        cancella_par.setMargins((int) (3 * api.density), 0, (int) (3 * api.density), 0);
        close.setLayoutParams(cancella_par);
        close.setOnClickListener(button_chooser_pressed);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);


        _AppSingleTone.getInstance().GetBgOptions(this.getApplicationContext(), true, nested_holder, popup_w);

    }

    /**
     * Returns while a scaled background exists. Otherwise it maps the "_puzzle_bg_" preference
     * (default "table.jpg") through PuzzleBgStruct.getImage with the "_big.jpg" suffix and loads
     * it with Picasso. A loaded bitmap goes to puzzle_view.ScaleNow.
     */
    public void define_bg() {
        if (this.puzzle_view.scaled != null) {
            return;
        }
        PuzzleBgStruct pp = new PuzzleBgStruct();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String bg_image = prefs.getString("_puzzle_bg_", "table.jpg");
        final String bg_image_final = pp.getImage(bg_image, "_big.jpg");

        // Kept in a field because Picasso holds a Target only weakly; a local target could be
        // collected before its callback. Both callbacks clear it once done.
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                puzzle_view.ScaleNow(bitmap);
                target = null;
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                target = null;
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        try {
            Picasso.get()
                    .load(bg_image_final)
                    .into(target);
        } catch (Exception e) {

        }
    }

    /**
     * Help popup 85% of width_real_pixel, capped at 800 px: 1080 gives 918 and so 800, while 720
     * gives 612. Its button is tagged "new" but uses button_chooser_pressed2, which only closes
     * the popup.
     */
    public void show_help() {
        final RelativeLayout popupbg = (RelativeLayout) this.findViewById(R.id.popupbg);
        popupbg.setVisibility(View.VISIBLE);
        popupbg.setOnTouchListener(mOnTouchListener);
        popupbg.removeAllViewsInLayout();
        RelativeLayout inside = new RelativeLayout(this);
        int popup_w = (int)(85 * width_real_pixel / 100);
        popupbg.addView(inside, ((popup_w > 800) ? 800 : popup_w), RelativeLayout.LayoutParams.WRAP_CONTENT);
        inside.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams grid_par = (RelativeLayout.LayoutParams) inside.getLayoutParams();
        grid_par.addRule(RelativeLayout.CENTER_HORIZONTAL);
        grid_par.addRule(RelativeLayout.CENTER_VERTICAL);
        inside.setLayoutParams(grid_par);


        final TextView title_box = new TextView(this);
        title_box.setText(api.language.get_("help_sudoku"));
        title_box.setGravity(Gravity.LEFT);
        title_box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title_box.setId(api.generateUniqueViewId());

        inside.addView(title_box, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams help_par = (RelativeLayout.LayoutParams) title_box.getLayoutParams();
        help_par.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        help_par.setMargins((int) (5 * density), (int) (20 * density), (int) (5 * density), (int) (5 * density));
        title_box.setLayoutParams(help_par);

        LinearLayout buttonsHolder = new LinearLayout(this);
        buttonsHolder.setOrientation(LinearLayout.HORIZONTAL);
        inside.addView(buttonsHolder, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams par_marker = (RelativeLayout.LayoutParams) buttonsHolder.getLayoutParams();
        par_marker.addRule(RelativeLayout.CENTER_HORIZONTAL);

        par_marker.addRule(RelativeLayout.BELOW, title_box.getId());
        par_marker.setMargins(0, (int) (30 * density), 0, (int) (30 * density));
        buttonsHolder.setLayoutParams(par_marker);

        Button close = new Button(this);
        close.setTag("new");
        close.setAllCaps(false);
        close.setText(api.language.get_("continue_"));
        close.setBackgroundResource(R.drawable.button_status);
        int button_w = (int)(100 * density);
        int button_h = (int)(60 * density);
        buttonsHolder.addView(close, button_w, button_h);
        LinearLayout.LayoutParams cancella_par = (LinearLayout.LayoutParams) close.getLayoutParams();
        cancella_par.setMargins((int) (3 * density), 0, (int) (3 * density), 0);
        close.setLayoutParams(cancella_par);
        close.setOnClickListener(button_chooser_pressed2);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    @Override
    public void get_data(DataRequest dataRequest) {
        if (dataRequest.rif.trim().equals("RegisterPoints") && dataRequest.response_code == HttpURLConnection.HTTP_OK) {
            try {
                JSONObject obj = new JSONObject(dataRequest.data);
                if (obj.has("user")) {
                    SharedPreferences preferenze = getSharedPreferences("preferenze", MODE_PRIVATE);
                    SharedPreferences.Editor preferenze_edit = preferenze.edit();
                    preferenze_edit.putString("_rif_user_", obj.getString("user"));
                    preferenze_edit.commit();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Effects are skipped when muted. MediaPlayer.create returns null when the resource cannot be
     * played, so start is guarded.
     */
    public void playSound(int rawres) {
        if (sound_muted == 1) {
            return;
        }
        if (FXPlayer != null) {
            FXPlayer.stop();
            FXPlayer.release();
        }
        FXPlayer = MediaPlayer.create(this, rawres);
        if (FXPlayer != null) {
            FXPlayer.start();
        }
    }

    /**
     * Empties and hides the overlay. Every popup close path goes through here, including the
     * "close_popup" event.
     */
    public void close_popup() {
        final RelativeLayout popupbg = (RelativeLayout) this.findViewById(R.id.popupbg);
        popupbg.removeAllViewsInLayout();
        popupbg.setVisibility(View.GONE);
    }

    private View.OnClickListener button_chooser_pressed2 = new View.OnClickListener() {

        public void onClick(View v) {
            close_popup();
        }
    };

    /**
     * Dispatches on the trimmed tag: "share", "new", "restart", "annulla" and "startNow". Each
     * button using this listener needs a non-null tag.
     */
    private View.OnClickListener button_chooser_pressed = new View.OnClickListener() {

        public void onClick(View v) {
            if (v.getTag().toString().trim().equals("share")) {
                // Renders the board into an RGB_565 bitmap the size of the view: the scaled
                // background at the origin, then each piece drawn over it.
                Bitmap result_bmp = Bitmap.createBitmap(puzzle_view.getWidth(), puzzle_view.getHeight(), Bitmap.Config.RGB_565);
                Canvas dest_canv = new Canvas(result_bmp);
                dest_canv.drawBitmap(puzzle_view.scaled, 0, 0, null);
                for (int i = 0; i < puzzle_view.puzzle.size(); i++) {
                    puzzle_view.puzzle.get(i).draw(dest_canv);
                }
                // Scales to 500 px wide, keeping the aspect ratio: a 1080×1920 view has ratio
                // 0.5625, so the height is 500/0.5625 = 888.9, truncated to 888.
                Bitmap resized = Bitmap.createScaledBitmap(
                        result_bmp, 500, (int) (500 / ((double) result_bmp.getWidth() / (double) result_bmp.getHeight())), false);
                result_bmp.recycle();
                result_bmp = null;
                close_popup();
                try {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    dir.mkdirs();
                    OutputStream fOut = null;
                    // Writes to image.png in the public Pictures directory, overwriting the
                    // previous share. PNG is lossless, so the 90 quality value has no effect.
                    fOut = new FileOutputStream(dir.toString() + "/image.png");
                    resized.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                    fOut.close();
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("image/png");
                    File photo_created = new File(dir.toString() + "/image.png");
                    // The content URI comes from the FileProvider whose authority is the package
                    // name plus ".provider".
                    shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", photo_created));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, api.language.get_("share_text_"));
                    startActivity(Intent.createChooser(shareIntent, "Share image using"));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // Deletes the saved puzzle instance (errors ignored), then closes the screen.
            if (v.getTag().toString().trim().equals("new")) {
                try {
                    api.db_puzzle.delete_puzzle_istance();
                } catch (Exception exc) {
                }
                close_popup();
                finish();
            }
            if (v.getTag().toString().trim().equals("restart")) {
                close_popup();
                puzzle_view.restart_current_game();
            }
            if (v.getTag().toString().trim().equals("annulla")) {
                close_popup();
            }
            // Asks the view for a new sudoku before hiding the start popup.
            if (v.getTag().toString().trim().equals("startNow")) {
                main.puzzle_view.get_new_sudoku();
                close_popup();
            }

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Build.VERSION.SDK is a string and is parsed here. A first, non-repeated back press goes
        // to onBackPressed; other keys take the default path.
        if (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends the stored user id (empty until a RegisterPoints reply stored one), the points and the
     * stored name (default "user"). The reply arrives in get_data.
     */
    public void register_points(int points) {
        SharedPreferences preferenze = getSharedPreferences("preferenze", MODE_PRIVATE);
        api.RegisterPoints(this, preferenze.getString("_rif_user_", ""), String.valueOf(points), preferenze.getString("name_user", "user"));
    }

    /**
     * Posts onto the app's main-thread executor. There it requests an interstitial, then shows
     * show_popupAfter 500 ms later through a Handler on that thread; exceptions are swallowed.
     */
    public void show_popup() {
        ((SubApp) this.getApplication()).getExecutors().mainThread().execute(() -> {

            try {
                LoadIntersitial();
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    try {
                        show_popupAfter();
                    } catch (Exception e) {
                    }
                }, 500);
            } catch (Exception e) {

            }
        });


    }


    /**
     * Result popup: the points shown, and sent through register_points at the end, equal
     * puzzle_view.puzzle.size(). Its "new" and "share" buttons both use button_chooser_pressed.
     */
    public void show_popupAfter(){

        LoadIntersitial();


        final RelativeLayout popupbg = (RelativeLayout) this.findViewById(R.id.popupbg);
        popupbg.setVisibility(View.VISIBLE);
        popupbg.setOnTouchListener(mOnTouchListener);
        popupbg.removeAllViewsInLayout();
        RelativeLayout inside = new RelativeLayout(this);
        int popup_w = (int)(85 * width_real_pixel / 100);
        popupbg.addView(inside, ((popup_w > 800) ? 800 : popup_w), RelativeLayout.LayoutParams.WRAP_CONTENT);
        inside.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams grid_par = (RelativeLayout.LayoutParams) inside.getLayoutParams();
        grid_par.addRule(RelativeLayout.CENTER_HORIZONTAL);
        grid_par.addRule(RelativeLayout.CENTER_VERTICAL);
        inside.setLayoutParams(grid_par);

        final TextView title_box = new TextView(this);
        title_box.setText(api.language.get_("greatwork") +" " + api.language.get_("haiottenuto") + puzzle_view.puzzle.size() + " " + api.language.get_("points_"));
        title_box.setGravity(Gravity.CENTER);
        title_box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title_box.setId(api.generateUniqueViewId());

        inside.addView(title_box, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams title_par = (RelativeLayout.LayoutParams) title_box.getLayoutParams();
        title_par.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        title_par.setMargins(0, (int) (20 * density), 0, 0);
        title_box.setLayoutParams(title_par);


        LinearLayout buttonsHolder = new LinearLayout(this);
        buttonsHolder.setOrientation(LinearLayout.HORIZONTAL);
        inside.addView(buttonsHolder, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams par_marker = (RelativeLayout.LayoutParams) buttonsHolder.getLayoutParams();
        par_marker.addRule(RelativeLayout.CENTER_HORIZONTAL);

        par_marker.addRule(RelativeLayout.BELOW, title_box.getId());
        par_marker.setMargins(0, (int) (30 * density), 0, (int) (30 * density));
        buttonsHolder.setLayoutParams(par_marker);

        Button close = new Button(this);
        close.setTag("new");
        close.setAllCaps(false);
        close.setText(api.language.get_("new_"));
        close.setBackgroundResource(R.drawable.button_status);
        int button_w = (int)(100 * density);
        int button_h = (int)(60 * density);
        buttonsHolder.addView(close, button_w, button_h);
        LinearLayout.LayoutParams cancella_par = (LinearLayout.LayoutParams) close.getLayoutParams();
        cancella_par.setMargins((int) (3 * density), 0, (int) (3 * density), 0);
        close.setLayoutParams(cancella_par);

        Button share = new Button(this);
        share.setAllCaps(false);
        share.setText(api.language.get_("share_"));
        share.setTag("share");
        share.setBackgroundResource(R.drawable.button_status);
        buttonsHolder.addView(share, (int) (100 * density), (int) (60 * density));
        LinearLayout.LayoutParams share_par = (LinearLayout.LayoutParams) share.getLayoutParams();
        share_par.setMargins((int) (3 * density), 0, (int) (3 * density), 0);
        share.setLayoutParams(share_par);
        share.setOnClickListener(button_chooser_pressed);
        close.setOnClickListener(button_chooser_pressed);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        share.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        register_points(puzzle_view.puzzle.size());
    }

    /**
     * First popup of the screen, built during onCreate. Its only button, 120 dp wide and tagged
     * "startNow", starts a game through button_chooser_pressed.
     */
    public void show_popup_start() {
        final RelativeLayout popupbg = (RelativeLayout) this.findViewById(R.id.popupbg);
        popupbg.setVisibility(View.VISIBLE);
        popupbg.setOnTouchListener(mOnTouchListener);
        popupbg.removeAllViewsInLayout();
        RelativeLayout inside = new RelativeLayout(this);
        int popup_w = (int)(85 * width_real_pixel / 100);
        popupbg.addView(inside, ((popup_w > 800) ? 800 : popup_w), RelativeLayout.LayoutParams.WRAP_CONTENT);
        inside.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams grid_par = (RelativeLayout.LayoutParams) inside.getLayoutParams();
        grid_par.addRule(RelativeLayout.CENTER_HORIZONTAL);
        grid_par.addRule(RelativeLayout.CENTER_VERTICAL);
        inside.setLayoutParams(grid_par);

        final TextView title_box = new TextView(this);
        title_box.setText(api.language.get_("sudoku_puzzle"));
        title_box.setGravity(Gravity.CENTER);
        title_box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title_box.setId(api.generateUniqueViewId());

        inside.addView(title_box, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams title_par = (RelativeLayout.LayoutParams) title_box.getLayoutParams();
        title_par.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        title_par.setMargins(0, (int) (20 * density), 0, 0);
        title_box.setLayoutParams(title_par);
        LinearLayout buttonsHolder = new LinearLayout(this);
        buttonsHolder.setOrientation(LinearLayout.HORIZONTAL);
        inside.addView(buttonsHolder, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams par_marker = (RelativeLayout.LayoutParams) buttonsHolder.getLayoutParams();
        par_marker.addRule(RelativeLayout.CENTER_HORIZONTAL);
        par_marker.addRule(RelativeLayout.BELOW, title_box.getId());
        par_marker.setMargins(0, (int) (30 * density), 0, (int) (30 * density));
        buttonsHolder.setLayoutParams(par_marker);
        Button v_new = new Button(this);
        v_new.setTag("startNow");
        v_new.setAllCaps(false);
        v_new.setText(api.language.get_("random"));
        v_new.setBackgroundResource(R.drawable.button_status);
        int button_w = (int)(120 * density);
        int button_h = (int)(60 * density);
        buttonsHolder.addView(v_new, button_w, button_h);
        LinearLayout.LayoutParams cancella_par = (LinearLayout.LayoutParams) v_new.getLayoutParams();
        cancella_par.setMargins((int) (3 * density), 0, (int) (3 * density), 0);
        v_new.setLayoutParams(cancella_par);
        v_new.setOnClickListener(button_chooser_pressed);
        v_new.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    }

    /**
     * Target delay in seconds before the next interstitial; 0 means a new delay is chosen on the
     * next tick.
     */
    public int show_next_int_at = 0;
    public Timer timer = null;
    /**
     * Seconds counted so far, advanced by 10 on each tick.
     */
    public int timer_int_counter = 0;
    Target target = null;

    /**
     * Does nothing while a timer exists. Ticks run every 10 s on the Timer thread, starting 10 s
     * after the call. With a target of 205, the counter reaches 210 on the 21st tick; both values
     * then reset so the next tick draws a new delay.
     */
    public void startBannerCountdown() {
        if (timer != null) {
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (show_next_int_at == 0) {
                    Random random = new Random();
                    int min_sudoku_seconds = (configuration.min_sudoku * 60);
                    int max_sudoku_seconds = (configuration.max_sudoku * 60);
                    // Picks the next interstitial delay in seconds, from min_sudoku to just under
                    // max_sudoku minutes. With min 3 and max 5, the result lies in 180..299; when
                    // max_sudoku is not greater than min_sudoku, it is min_sudoku.
                    int number_of_seconds = max_sudoku_seconds > min_sudoku_seconds ? random.nextInt(max_sudoku_seconds - min_sudoku_seconds) : 0;
                    show_next_int_at = Math.round(min_sudoku_seconds + number_of_seconds);
                }

                timer_int_counter += 10;
                if (timer_int_counter >= show_next_int_at) {
                    show_next_int_at = 0;
                    timer_int_counter = 0;
                    try {
                        // LoadIntersitial touches the UI, so it is posted to the UI thread rather
                        // than run on the timer thread.
                        puzzle_view.main.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadIntersitial();
                            }
                        });
                    } catch (Exception e) {}
                }
            }
        }, 10 * 1000, 10 * 1000);
    }

}
