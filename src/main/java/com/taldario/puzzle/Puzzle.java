/*
 * Runs one jigsaw session. onCreate reads the extras (server image, device picture path,
 * configuration), reads the saved session, wires MainGameView and the right drawer, and asks for a
 * piece count unless force_piece_number is "ok". load_data_request waits until both the count is
 * chosen and the view's surface has a size, then decodes the device picture or queues the server
 * image, and load_puzzle_pieces hands the bitmap to the view under the surface lock. Popups are
 * built in code on popupbg, and their buttons are dispatched by tag in button_chooser_pressed.
 * When the view reports the last piece placed, show_popup asks for an interstitial, deletes the
 * saved session and registers the score, while EventBus messages close the popup and drawer or
 * swap the background.
 */
package com.taldario.puzzle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.taldario.common.AdManager_InsideActivity;
import com.taldario.common.Interstitial;
import com.taldario.magicjigsaw.MainGameView;
import com.taldario.structs.AppConfiguration;
import com.taldario.structs.EventBusMessage;
import com.taldario.structs.PuzzleBgStruct;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.ImageComplete;
import com.taldario.utilities.dataRequestProtocol;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The jigsaw: hosts MainGameView, which cuts the image (server image or a picture from the device)
 * into pieces_number pieces. The session is saved on pause and restored from DbManage.
 */
public class Puzzle extends AppCompatActivity implements dataRequestProtocol
{
    public MainGameView game_view = null;
    public _Api api = null;

    //server image (s3 path) or picture from the device (file path); store_data saves one of them
    public String image = "";
    /**
     * A non-empty custom_image takes precedence over image both in load_data_request and in the
     * logger call.
     */
    public String custom_image = "";

    public String app_data = "";
    /**
     * Stays at its defaults when the activity is started without extras.
     */
    public AppConfiguration configuration = new AppConfiguration();

    //saved session: rows by piece index, "info" holds the image and the piece count
    public HashMap<String,Object> previous_puzzle_istance = new HashMap<String,Object>();

    //menu
    public RelativeLayout button = null;
    public DrawerLayout menu = null;
    public MenuPuzzleAdapter menu_adattatore = null;
    /**
     * 0 plays sounds and 1 mutes them; read from sounds_status and flipped by the menu's sound
     * row.
     */
    public int sound_muted = 0;
    public MediaPlayer FXPlayer = null;

    //the image is loaded once the piece number is chosen and the surface exists
    public boolean pieces_chosen = false;
    /**
     * Both the view's surface callback and the piece chooser call load_data_request; this flag
     * lets only the first call that passes the checks load an image.
     */
    public boolean data_requested = false;
    /**
     * False once the puzzle is finished and true again after a restart; onPause and the exit row
     * save the session only while it is true.
     */
    public Boolean store_game = true;

    /**
     * Perfect squares from 2 by 2 to 10 by 10; the chooser shows three per row, so the nine
     * options make three rows.
     */
    public int[] piece_options = {4, 9, 16, 25, 36, 49, 64, 81, 100};

    AdManager_InsideActivity mAdManager_InsideActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puzzle);
        mAdManager_InsideActivity = new AdManager_InsideActivity(this, this, findViewById(R.id.container_the));

        api = new _Api(this);

        SharedPreferences preferenze = getSharedPreferences("preferenze", MODE_PRIVATE);
        // Default 0, so sounds are on until the user turns them off.
        sound_muted = preferenze.getInt("sounds_status", 0);

        boolean force_piece_number = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            image = extras.getString("image", "");
            custom_image = extras.getString("puzzle_image_from_device_gallery", "");
            // Only the exact string "ok" skips the piece chooser.
            force_piece_number = extras.getString("force_piece_number", "").equals("ok");
            app_data = extras.getString("app_data", "");
            configuration.fillData(app_data);
        }

        //since the user opened the activity, let's save it as last_game
        SharedPreferences.Editor editor = preferenze.edit();
        editor.putString("last_game", "puzzle");
        // commit writes synchronously, so last_game is stored before the game starts.
        editor.commit();

        // Fills previous_puzzle_istance from the stored session before the view is wired up.
        initialize_puzzle_state();

        game_view = (MainGameView) findViewById(R.id.game_view);
        game_view.main = this;
        // The last chosen count is the default; the view's own value stays when no count has been
        // stored yet.
        game_view.pieces_number = preferenze.getInt("piece_number", game_view.pieces_number);

        define_menu();

        // Logs "custom" for a device picture and the server image path otherwise.
        _AppShared.getInstance(getApplicationContext()).logger("Game/Puzzle", custom_image.trim().equals("") ? image : "custom");
        new Stats(this, api.language.language, "puzzle", api);

        // A resumed session keeps its saved piece count; otherwise the player chooses one.
        if (force_piece_number)
        {
            // The count read from preferences stays; the image loads as soon as the surface
            // reports its size.
            pieces_chosen = true;
        }
        else
        {
            show_popup_start();
        }
    }

    /**
     * Reads the saved session. Only a jigsaw session counts: its last row carries obj_piece. The
     * rows of other games are dropped.
     */
    public void initialize_puzzle_state()
    {
        try
        {
            // Any JSONException stops the loop, keeping the rows read so far; the check below then
            // decides whether they are kept.
            JSONArray payload = new JSONArray(api.db_puzzle.read_data());
            for (int i = 0; i < payload.length(); i++)
            {
                JSONObject rowi = new JSONObject(payload.get(i).toString());
                if (rowi.has("index"))
                {
                    // Rows are keyed by their index as text, for example index 3 under "3".
                    previous_puzzle_istance.put(rowi.get("index").toString(), rowi);
                }
                else if (rowi.has("obj_piece"))
                {
                    // The obj_piece row is stored as its JSON text, not as a JSONObject.
                    previous_puzzle_istance.put("info", rowi.toString());
                }
            }
        }
        catch (JSONException e) {}

        // Without an info row even the indexed rows are dropped, so a session saved by another
        // game is never used as a jigsaw.
        if (!previous_puzzle_istance.containsKey("info")) previous_puzzle_istance.clear();
    }

    /**
     * Called by the view when its surface exists, and after the piece number is chosen; the image
     * is requested once both have happened.
     */
    public void load_data_request()
    {
        // Returns when no count is chosen yet, when the surface has no size yet, or when the image
        // was already requested; for example a chooser tap before the surface exists returns here,
        // and the surface callback calls again later.
        if (!pieces_chosen || game_view.puzzle_area_size == 0 || data_requested) return;
        // Set before the asynchronous load, so a call arriving while the image downloads returns
        // at once.
        data_requested = true;

        if (!custom_image.trim().equals(""))
        {
            // The picture is sampled down while decoding, so a large photo never loads in full.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeFile fills only the width and height in options
            // and returns no pixels.
            BitmapFactory.decodeFile(custom_image, options);
            // The factor is computed for a 1000 by 1000 target from the size just read.
            options.inSampleSize = MainGameView.calculateInSampleSize(options, 1000, 1000);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(custom_image, options);
            // null when the file cannot be read or is not an image; data_requested stays true, so
            // no retry follows.
            if (bitmap == null)
            {
                show_error(api.language.get_("custom_image_error_msg"));
                return;
            }
            load_puzzle_pieces(bitmap);
            return;
        }

        Map<String, String> header = new HashMap<String, String>();
        header.put("resample", "ok");
        // The server resamples to the screen size capped at 1000 per side; for example a 1080 by
        // 2340 screen asks for 1000 by 1000.
        header.put("resample_w", String.valueOf(Math.min((int) api.realWidth, 1000)));
        header.put("resample_h", String.valueOf(Math.min((int) api.realHeight, 1000)));
        String url = api.getImageAppTypeFromS3(image, "big", true);
        // Keying the cache on the md5 of the URL lets the same image and size be reused.
        header.put("cache", api.md5(url));

        api.imageloader.queueImageWithHandler(url, null, header, new ImageComplete()
        {
            @Override
            public void onImageGet(Bitmap bitmap)
            {
                if (bitmap == null)
                {
                    show_error(api.language.get_("warn_internet_"));
                    return;
                }
                load_puzzle_pieces(bitmap);
            }
        });
    }

    public void load_puzzle_pieces(Bitmap bitmap)
    {
        // Once the view has its pieces, a later bitmap is ignored.
        if (game_view.load_puzzle_image_done) return;
        // The render thread draws the piece list under the same lock.
        synchronized (game_view.thread.surfaceHolder)
        {
            game_view.load_puzzle_image(bitmap);
        }
    }

    public void show_error(String message)
    {
        AlertDialog.Builder error = new AlertDialog.Builder(this);
        error.setMessage(message);
        error.setCancelable(true);
        error.setNegativeButton(api.language.get_("close_internet_"), (dialog, id) -> dialog.cancel());
        error.create().show();
    }

    public void define_bg()
    {
        // A background already scaled is kept; "refresh_bg" clears scaled to let a new one in.
        if (game_view.scaled != null) return;

        // The default preferences, not "preferenze", hold the chosen background under _puzzle_bg_.
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String _puzzle_bg_ = shared.getString("_puzzle_bg_", "table.jpg");
        String url = new PuzzleBgStruct().getImage(_puzzle_bg_, "_big.jpg");

        Map<String, String> options = new HashMap<String, String>();
        options.put("resample", "ok");
        // Full screen size, without the 1000 cap used for the puzzle image.
        options.put("resample_w", String.valueOf(api.realWidth));
        options.put("resample_h", String.valueOf(api.realHeight));
        options.put("cache", api.md5(url));
        api.imageloader.queueImageWithHandler(url, null, options, new ImageComplete()
        {
            @Override
            public void onImageGet(Bitmap bitmap)
            {
                // A failed download leaves scaled null, so the next define_bg call tries again.
                if (bitmap != null) game_view.ScaleNow(bitmap);
            }
        });
    }

    public void define_menu()
    {
        menu = (DrawerLayout) findViewById(R.id.menu);
        button = (RelativeLayout) findViewById(R.id.button);
        // Semi-transparent black dims the game behind the open drawer.
        menu.setScrimColor(Color.parseColor("#A6000000"));
        // The menu drawer sits on the right edge, so the button opens Gravity.RIGHT.
        button.setOnClickListener(v -> menu.openDrawer(Gravity.RIGHT));

        ListView menuitems = (ListView) findViewById(R.id.right_menu);
        menu_adattatore = new MenuPuzzleAdapter();
        menuitems.setAdapter(menu_adattatore);
        menuitems.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> menu_adattatore.click_target(position));
    }

    public void playSound(int rawres)
    {
        // 1 means muted
        if (sound_muted == 1) return;
        // The previous player is stopped and released first, so only one effect plays at a time
        // and players do not pile up.
        if (FXPlayer != null)
        {
            FXPlayer.stop();
            FXPlayer.release();
        }
        FXPlayer = MediaPlayer.create(this, rawres);
        // create returns null when the resource cannot be played; the sound is then skipped.
        if (FXPlayer != null) FXPlayer.start();
    }

    //touches on the dimmed popup layer never reach the game
    public View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returning true consumes every touch on the layer.
            return true;
        }
    };

    /**
     * Shows popupbg with a white box holding the text; returns the box's row for the buttons.
     */
    public LinearLayout open_popup(String text, int width)
    {
        RelativeLayout popupbg = (RelativeLayout) findViewById(R.id.popupbg);
        popupbg.setVisibility(View.VISIBLE);
        popupbg.setOnTouchListener(mOnTouchListener);
        // Clears the previous popup, so only one is ever shown.
        popupbg.removeAllViewsInLayout();

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setBackgroundColor(Color.WHITE);
        // The box takes the width the caller passes and wraps its height; the rule below centres
        // it.
        popupbg.addView(box, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) box.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        box.setLayoutParams(params);

        TextView description = new TextView(this);
        description.setText(text);
        description.setGravity(Gravity.CENTER);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Top padding of 20 dp, converted to pixels with the screen density like every size here.
        description.setPadding(0, (int) (20 * api.density), 0, 0);
        box.addView(description, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return box;
    }

    public Button add_button(LinearLayout row, String tag, String text)
    {
        Button b = new Button(this);
        b.setTag(tag);
        b.setAllCaps(false);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setBackgroundResource(R.drawable.button_status);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // 90 dp, narrower where three buttons and their margins would not fit the popup's width
        row.addView(b, Math.min((int) (90 * api.density), popup_width() / 3 - (int) (6 * api.density)), (int) (50 * api.density));
        // For example with a popup 800 px wide and density 3: 90 dp is 270 px, 800 / 3 is 266,
        // minus 18 gives 248, so each button is 248 px wide.
        LinearLayout.LayoutParams button_params = (LinearLayout.LayoutParams) b.getLayoutParams();
        // 3 dp on each side, which is the 6 dp per button deducted from the width above.
        button_params.setMargins((int) (3 * api.density), (int) (3 * api.density), (int) (3 * api.density), (int) (3 * api.density));
        b.setLayoutParams(button_params);
        b.setOnClickListener(button_chooser_pressed);
        return b;
    }

    public LinearLayout add_row(LinearLayout box, int bottom_margin)
    {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        box.addView(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ((LinearLayout.LayoutParams) row.getLayoutParams()).setMargins(0, (int) (10 * api.density), 0, (int) (bottom_margin * api.density));
        return row;
    }

    public int popup_width()
    {
        // 85 percent of the screen width, capped at 800 px; for example 1080 gives 918, capped to
        // 800, while 720 gives 612.
        int width = (int) (api.realWidth * 85 / 100);
        return width > 800 ? 800 : width;
    }

    /**
     * Asks for the number of pieces, three choices a row; the tag carries the number.
     */
    public void show_popup_start()
    {
        LinearLayout box = open_popup(api.language.get_("inizio"), popup_width());
        LinearLayout row = null;
        for (int i = 0; i < piece_options.length; i++)
        {
            // A new row starts at every third option; only the row starting at i 6 gets a 20 dp
            // bottom margin, since 6 + 3 reaches 9, while the rows at 0 and 3 get 0.
            if (i % 3 == 0) row = add_row(box, i + 3 >= piece_options.length ? 20 : 0);
            // The tag carries the count, for example "pieces_16"; the listener parses it back.
            add_button(row, "pieces_" + piece_options[i], String.valueOf(piece_options[i]));
        }
    }

    public void change_bg()
    {
        // 80 percent of the width, without the 800 px cap of popup_width.
        LinearLayout box = open_popup(api.language.get_("bg_change_text"), (int) (api.realWidth * 80 / 100));

        NestedScrollView scrollView = new NestedScrollView(this);
        // The background list scrolls inside half the screen height.
        box.addView(scrollView, ViewGroup.LayoutParams.MATCH_PARENT, (int) (api.realHeight * 50 / 100));

        // The annulla button only closes the popup.
        add_button(add_row(box, 15), "annulla", api.language.get_("annulla_"));

        // The server's background list fills the scroll view; a tap stores _puzzle_bg_ and posts
        // close_popup, closeDrawers and refresh_bg.
        _AppSingleTone.getInstance().GetBgOptions(getApplicationContext(), true, scrollView, (int) (api.realWidth * 80 / 100));
    }

    public void close_popup()
    {
        RelativeLayout popupbg = (RelativeLayout) findViewById(R.id.popupbg);
        popupbg.removeAllViewsInLayout();
        popupbg.setVisibility(View.GONE);
    }

    /**
     * Called by the view when the last piece is in place; the popup follows after 500 ms.
     */
    public void show_popup()
    {
        ((SubApp) getApplication()).getExecutors().mainThread().execute(() ->
        {
            // Posted to the main thread, so the view may call this from any thread; the
            // interstitial is requested first and the result popup is posted 500 ms later.
            try
            {
                // Not forced, so the one-minute interval applies; loadNext is true, so the
                // following ad is loaded.
                LoadIntersitial();
                new Handler().postDelayed(() ->
                {
                    try { show_popupAfter(); } catch (Exception e) {}
                }, 500);
            }
            catch (Exception e) {}
        });
    }

    public void show_popupAfter()
    {
        // A finished puzzle is not saved again, and its session is no longer offered for resume.
        store_game = false;
        try { api.db_puzzle.delete_puzzle_istance(); } catch (Exception ex) {}

        // Points equal the number of pieces, for example 25 for a 5 by 5 puzzle.
        int points = game_view.puzzle.size();
        // haiottenuto is joined to the number with no space between them.
        LinearLayout box = open_popup(api.language.get_("greatwork") + " " + api.language.get_("haiottenuto") + points + " " + api.language.get_("points_"), popup_width());
        LinearLayout row = add_row(box, 30);
        add_button(row, "restart", api.language.get_("restart_"));
        add_button(row, "new", api.language.get_("new_"));

        // get_data reads the server's answer under rif RegisterPoints.
        register_points(points);
    }

    public void LoadIntersitial()
    {
        // The empty callback means nothing waits for the ad; the popup is scheduled on its own in
        // show_popup.
        Interstitial.getInstance(this).TriggerNewView(this, false, true, () -> {});
    }

    public void register_points(int points)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("preferenze", MODE_PRIVATE);
        // The first score goes out with an empty user id and the name "user" by default; get_data
        // stores the id returned, so later scores go under the same user.
        api.RegisterPoints(this, sharedPreferences.getString("_rif_user_", ""), String.valueOf(points), sharedPreferences.getString("name_user", "user"));
    }

    @Override
    public void get_data(DataRequest r)
    {
        if (r.rif.trim().equals("RegisterPoints") && r.response_code == HttpURLConnection.HTTP_OK)
        {
            try
            {
                JSONObject obj = new JSONObject(r.data);
                // The stored id is replaced only when the answer carries a user.
                if (obj.has("user"))
                {
                    SharedPreferences.Editor editor = getSharedPreferences("preferenze", MODE_PRIVATE).edit();
                    editor.putString("_rif_user_", obj.getString("user"));
                    editor.commit();
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    private View.OnClickListener button_chooser_pressed = v ->
    {
        // Tags are set in add_button; more than one branch below never matches the same tag.
        String tag = v.getTag().toString().trim();
        if (tag.startsWith("pieces_"))
        {
            // substring(7) drops the seven letters of "pieces_", so "pieces_36" gives 36.
            game_view.pieces_number = Integer.parseInt(tag.substring(7));
            SharedPreferences.Editor editor = getSharedPreferences("preferenze", MODE_PRIVATE).edit();
            editor.putInt("piece_number", game_view.pieces_number);
            editor.commit();
            pieces_chosen = true;
            close_popup();
            // May return at once if the surface has no size yet; the view's call completes the
            // load later.
            load_data_request();
        }
        if (tag.equals("annulla"))
        {
            close_popup();
        }
        if (tag.equals("restart"))
        {
            close_popup();
            // store_game turns true again so the restarted game is saved on pause.
            game_view.restart_current_game();
            store_game = true;
        }
        if (tag.equals("new"))
        {
            // The render thread stops before the activity finishes.
            stop_thread();
            close_popup();
            finish();
        }
    };

    public void stop_thread()
    {
        try
        {
            game_view.thread.setRunning(false);
        }
        catch (Exception ex) {}
    }

    @Override
    public void onBackPressed()
    {
        stop_thread();
        finish();
    }

    @Override
    public void onPause()
    {
        // The session is saved before super.onPause, unless the puzzle was finished and not
        // restarted.
        if (store_game) game_view.store_data();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        stop_thread();
        // Bitmaps are recycled and the lists emptied so their memory is freed when the activity
        // goes.
        try { game_view.scaled.recycle(); } catch (Exception ex) {}
        game_view.scaled = null;
        for (int i = 0; i < game_view.puzzle.size(); i++)
        {
            try { game_view.puzzle.get(i).bitmap.recycle(); } catch (Exception ex) {}
        }
        game_view.puzzle.clear();
        // Releases the last effect player, if one was created.
        if (FXPlayer != null) FXPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        try
        {
            // Asks the ad manager to reload its ad after the configuration change.
            if (mAdManager_InsideActivity != null) mAdManager_InsideActivity.adManager.reloadAd();
        }
        catch (Exception ex) {}
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only while started, so messages posted while the activity is stopped do not
        // reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMessage message)
    {
        if (message.act.trim().equals("close_popup"))
        {
            close_popup();
        }
        if (message.act.trim().equals("closeDrawers"))
        {
            menu.closeDrawers();
        }
        if (message.act.trim().equals("refresh_bg"))
        {
            // Acts only when a background is stored; nulling scaled lets define_bg past its guard
            // and load the new one.
            if (!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("_puzzle_bg_", "").trim().equals(""))
            {
                game_view.scaled = null;
                define_bg();
            }
        }
    }

    /**
     * Right drawer menu; each row's rif is both its action and its Language key.
     */
    public class MenuPuzzleAdapter extends BaseAdapter
    {
        /**
         * rif and icon are parallel lists: the same position gives a row's action key and its
         * icon.
         */
        public ArrayList<String> rif = new ArrayList<String>();
        public ArrayList<Integer> icon = new ArrayList<Integer>();

        MenuPuzzleAdapter()
        {
            add("close", R.drawable.ic_close);
            add("restart", R.drawable.ic_repeat);
            add("exit", R.drawable.ic_exit);
            add("change_bg", R.drawable.ic_color_lens_black_24dp);
            // The sound icon follows sound_muted as read in onCreate.
            add("sound", sound_muted == 0 ? R.drawable.ic_music_on : R.drawable.ic_music_off);
        }

        void add(String r, int i)
        {
            rif.add(r);
            icon.add(i);
        }

        public void click_target(int position)
        {
            String r = rif.get(position);
            // The drawer closes before every action, including the close row, whose only effect is
            // this.
            menu.closeDrawers();

            if (r.equals("restart"))
            {
                game_view.restart_current_game();
                store_game = true;
            }
            if (r.equals("change_bg"))
            {
                change_bg();
            }
            if (r.equals("exit"))
            {
                // Exit saves the session as onPause would, then stops the render thread before
                // returning to the menu.
                if (store_game) game_view.store_data();
                stop_thread();
                // CLEAR_TASK with NEW_TASK: Back cannot return to the puzzle.
                Intent intent = new Intent(Puzzle.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            if (r.equals("sound"))
            {
                // sounds_status 1 is muted; the icon shows the new state.
                sound_muted = sound_muted == 0 ? 1 : 0;
                // Only the icon at this position changes; notifyDataSetChanged redraws the row.
                icon.set(position, sound_muted == 0 ? R.drawable.ic_music_on : R.drawable.ic_music_off);
                SharedPreferences.Editor editor = getSharedPreferences("preferenze", MODE_PRIVATE).edit();
                editor.putInt("sounds_status", sound_muted);
                editor.commit();
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount()
        {
            return rif.size();
        }

        @Override
        public Object getItem(int position)
        {
            return rif.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            if (view == null)
            {
                // Rows are reused, so the icon and title are set on every call.
                view = LayoutInflater.from(Puzzle.this).inflate(R.layout.cell_puzzle_menu, parent, false);
            }
            ((ImageView) view.findViewById(R.id.image_vector)).setImageResource(icon.get(position));
            ((TextView) view.findViewById(R.id.title)).setText(api.language.get_(rif.get(position)));
            return view;
        }
    }
}
