/*
 * Runs a sliding-puzzle game screen. onCreate reads the intent extras to pick the puzzle image,
 * then wires the game view, a square preview, the right-hand drawer menu and usage stats, and
 * finally shows a start popup. Once game_view reports it is initialized, initialize_game_now
 * downloads the image with Picasso and passes it to helper.LoadPieces. The start, end and
 * background popups all reuse one overlay layout, popupbg, and a single click listener acts on
 * each button's tag. The end popup registers points with a server, and get_data stores the user
 * reference it returns. EventBus messages, received between onStart and onStop, close popups or
 * drawers or reload the background, while a Timer started by startBannerCountdown periodically
 * shows interstitials.
 */
package com.taldario.puzzle;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.taldario.common.AdManager_InsideActivity;
import com.taldario.common.Interstitial;
import com.taldario.sliding_puzzle.MenuSlidingPuzzleAdapter;
import com.taldario.sliding_puzzle.SlidingPuzzleMainGameView;
import com.taldario.structs.AppConfiguration;
import com.taldario.structs.EventBusMessage;
import com.taldario.structs.PuzzleBgStruct;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.dataRequestProtocol;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.net.HttpURLConnection;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class SlidingPuzzle extends AppCompatActivity implements dataRequestProtocol
{
    /**
     * Set true in onCreate only when the type extra is "original", together with the bundled image
     * path.
     */
    public Boolean resize_on_draw = false;
    public Boolean isLoadedBanner = false;

    public SlidingPuzzleMainGameView game_view = null; //game view

    //other puzzle infos
    public String gameType = "";
    /**
     * Created in onCreate before any popup is built; supplies screen size, density, language
     * strings, generated view ids, image paths and point registration, so every popup method
     * depends on it already existing.
     */
    public _Api api;

    //image
    public String image = "images/ca4e8-115ddbf864a0c3a06901a8ee966bef21/115ddbf864a0c3a06901a8ee966bef21";
    //image type
    public String type = "image";

    //image preview
    public ImageView image_preview = null;

    //menu
    public RelativeLayout button = null;
    public DrawerLayout menu = null;
    public MenuSlidingPuzzleAdapter menu_adattatore = null;
    public int sound_muted = 0;

    /**
     * Percentage of the real screen height used for each side of the square preview; with
     * realHeight 1920, 1920 * 77 / 100 = 1478.4, truncated to 1478 pixels.
     */
    public int perc_puzzle_screen_size = 77;

    /**
     * Null whenever no countdown is running; startBannerCountdown returns early if this is set, so
     * onPause nulling it lets a later call start a fresh timer.
     */
    public Timer timer = null;

    /**
     * Raw string from the intent, parsed into configuration by fillData in onCreate.
     */
    public String app_data = "";

    /**
     * Holds min_atlantis and max_atlantis, which the banner timer reads to choose when the next
     * interstitial appears.
     */
    public AppConfiguration configuration = new AppConfiguration();

    /**
     * Target in seconds for the next interstitial; 0 means none chosen yet, so the next timer tick
     * picks one.
     */
    public int show_next_int_at = 0;
    /**
     * Seconds counted since the last interstitial, advanced by 10 on each timer tick.
     */
    public int timer_int_counter = 0;

    /**
     * Builds the background chooser in the shared overlay: a title, a fixed-height row holding a
     * scroll view, and a cancel button. GetBgOptions fills the scroll view with the choices. For a
     * 1080 x 1920 screen the popup is 864 wide and the list row is 960 tall.
     */
    public void change_bg()
    {
        RelativeLayout popupbg = (RelativeLayout)findViewById(R.id.popupbg);
        popupbg.setVisibility(View.VISIBLE);
        // Consuming every touch on the overlay stops taps from reaching the game underneath while
        // the popup is open.
        popupbg.setOnTouchListener(mOnTouchListener);
        // Clearing earlier children lets every popup reuse the same overlay without stacking on a
        // previous one.
        popupbg.removeAllViewsInLayout(); //remove all views
        RelativeLayout my_tmp_layout = new RelativeLayout(this);

        //other values
        int popup_width = (int)(api.realWidth * 80.0f / 100.0f);
        int popup_height = (int)(api.realHeight * 50.0f / 100.0f);

        // The width is fixed and the height wraps, so the white box grows to fit the title, list
        // row and buttons.
        popupbg.addView(my_tmp_layout,popup_width,ViewGroup.LayoutParams.WRAP_CONTENT);
        my_tmp_layout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)my_tmp_layout.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        my_tmp_layout.setLayoutParams(params);

        final TextView description = new TextView(this);
        description.setText(api.language.get_("bg_change_text"));
        description.setGravity(Gravity.CENTER);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
        // The RelativeLayout BELOW rules below need an id on this view to anchor to, so one is
        // generated at runtime.
        description.setId(api.generateUniqueViewId());
        my_tmp_layout.addView(description,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        // your TextView
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) description.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.setMargins(0,(int)(api.density*20),0,0);
        description.setLayoutParams(lp);

        final LinearLayout list_container = new LinearLayout(this);
        list_container.setOrientation(LinearLayout.HORIZONTAL);
        my_tmp_layout.addView(list_container,ViewGroup.LayoutParams.MATCH_PARENT,popup_height);
        list_container.setId(api.generateUniqueViewId());
        NestedScrollView scrollView = new NestedScrollView(this);
        list_container.addView(scrollView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // your
        lp = (RelativeLayout.LayoutParams) list_container.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Places the scroll row directly under the title; the button row is then anchored under
        // this row.
        lp.addRule(RelativeLayout.BELOW, description.getId());
        lp.setMargins(0, (int)(5.0f * api.density),0, (int)(5.0f * api.density));
        list_container.setLayoutParams(lp);

        //Button container
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        my_tmp_layout.addView(buttons,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp = (RelativeLayout.LayoutParams) buttons.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, list_container.getId());
        lp.setMargins(0, (int)(5.0f * api.density),0, (int)(15.0f * api.density));
        buttons.setLayoutParams(lp);

        final Button close = new Button(this);
        // The tag "annulla" selects the branch in button_chooser_pressed that sets store_game back
        // to true and closes the popup.
        close.setTag("annulla"); //set tag for handler
        close.setAllCaps(false); // set Capital letters
        close.setText(api.language.get_("annulla_"));
        close.setBackgroundResource(R.drawable.button_status);
        buttons.addView(close, (int)(100 * api.density), (int)(60 * api.density));
        LinearLayout.LayoutParams button_params = (LinearLayout.LayoutParams)close.getLayoutParams();
        button_params.setMargins((int)(3 * api.density), 0,(int)(3 * api.density), 0);
        close.setLayoutParams(button_params);
        close.setOnClickListener(button_chooser_pressed);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);

        //set background dialog options
        _AppSingleTone appSingleTone = _AppSingleTone.getInstance();
        // Passes the scroll view that will host the options, along with the popup width.
        appSingleTone.GetBgOptions(getApplicationContext(),true,scrollView,popup_width);
    }
    //Close dialog popup with target pressed
    public void close_popup()
    {
        // Empties and hides the shared overlay; called from the button handler and from the
        // "close_popup" EventBus message.
        RelativeLayout popupbg = (RelativeLayout)findViewById(R.id.popupbg);
        popupbg.removeAllViewsInLayout();
        popupbg.setVisibility(View.GONE);
    }
    public void define_bg()
    {
        // Returns early once a scaled background exists; the refresh_bg message clears scaled
        // first so that a new choice is loaded.
        if(game_view.scaled != null)return;

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to "table.jpg" when no background has been saved.
        String _puzzle_bg_ = shared.getString("_puzzle_bg_", "table.jpg");

        //costruisce percorso
        PuzzleBgStruct pb = new PuzzleBgStruct();
        // PuzzleBgStruct builds the download path from the stored name and the "_big.jpg" suffix.
        String url = pb.getImage(_puzzle_bg_,"_big.jpg");

        //image loaded in bg ;)
        target = new Target()
        {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
            {
                // Hands the bitmap to the game view for scaling, then drops the field reference;
                // the failure callback drops it as well, so the field holds the target only while
                // a load is pending.
                game_view.ScaleNow(bitmap);
                target = null;
            }
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) { target = null;}
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };

        try
        {
            // Any exception from Picasso is ignored, so the game keeps whatever background it
            // already has.
            Picasso.get().load(url).into(target);
        }
        catch (Exception ex){} //picasso load error
    }

    /**
     * Looks up the drawer, its opening button and the list of menu items, then connects clicks on
     * the list to the adapter.
     */
    public void define_menu()
    {
        // initialise the menu drawerlayout widget
        menu = (DrawerLayout)findViewById(R.id.menu);

        //Find the menu indicator imageview (button)
        button = (RelativeLayout)findViewById(R.id.button);


        //set whatever you want the scrim color to be. (when menu opne the activity partial blacked out)
        menu.setScrimColor(Color.parseColor("#A6000000"));

        //set indicator click listener. used to open the sliding menu
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens from the right to match the right_menu list inside the drawer.
                menu.openDrawer(Gravity.RIGHT); //open the menu on the right side
            }
        });

        //the listview widget that shows the menu items
        ListView menuitems = (ListView)findViewById(R.id.right_menu);


                        //prep menuitem adapter and assign to menuitems
                        menu_adattatore = new MenuSlidingPuzzleAdapter(this);
                        // The adapter receives the activity, and each item click passes the list
                        // position to click_target.
                        menuitems.setAdapter(menu_adattatore);

                        //on menu item click listener
                        menuitems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                menu_adattatore.click_target(position);
                            }
                        });
    }
    //stops the game thread and closes the activity
    @Override
    public void onBackPressed()
    {
        // Stops the game thread before finishing; any exception here, such as a missing view or
        // thread, is ignored so finish still runs.
        try
        {
            game_view.thread.setRunning(false); //Stop the game thread
        }
        catch (Exception ex){}
        finish(); //close activity
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        try
        {
            if(mAdManager_InsideActivity != null)
            {
                // Reloads the banner through the ad manager when one exists; any failure is
                // ignored.
                mAdManager_InsideActivity.adManager.reloadAd();
            }
        }
        catch (Exception ex){}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the layout is set before any findViewById, extras are read before the
        // image is used, and api is created before the preview size, stats and popup that read it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sliding_puzzle);
        //Create the _mAdManager_InsideActivity object
        mAdManager_InsideActivity = new AdManager_InsideActivity(this,this,findViewById(R.id.container_the));

        // get the Intent that started this activity
        Intent intent = getIntent();
        //store extras in variables
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            gameType = extras.getString("gameType", "");

            String img = extras.getString("image", ""); //String image
            type = extras.getString("type", ""); //type image
            app_data = extras.getString("app_data", "");
            // Parses the raw app data so the banner timer can read its limits later.
            configuration.fillData(app_data);

            // An empty or blank image extra keeps the default image path.
            if(img.trim().equals("") == false)image = img;

            // The "original" type replaces any image extra with the bundled image path.
            if(type.trim().equals("original"))
            {
                image = "images/_sliding_puzzle/image.jpg";
                resize_on_draw = true;
            }
        }
                            //Create api obj
                            api = new _Api(this);
                            game_view = (SlidingPuzzleMainGameView) findViewById(R.id.game_view); //SlidingPuzzleMainGameView
                            // The back-reference lets the view call into this activity; the timer
                            // task also reaches runOnUiThread through it.
                            game_view.main = this;

                            image_preview = (ImageView)findViewById(R.id.image_preview);
                            // Both sides use the same size, so the preview is square and centred.
                            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(get_image_preview_size(), get_image_preview_size());
                            relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            image_preview.setLayoutParams(relativeParams);

                            define_menu();
        //since the user opened the activity, let's save it as last_game
        SharedPreferences.Editor editor = getSharedPreferences("preferenze", MODE_PRIVATE).edit();
        editor.putString("last_game","sliding_puzzle");
        // commit writes synchronously, so last_game is stored before the method continues.
        editor.commit();
        //save stats
        _AppShared.getInstance(getApplicationContext()).logger("Game/Sliding",image);
        // Two Stats entries are recorded, one for the chosen image and one for the game itself.
        new Stats(this,api.language.language,this.image,api);
        new Stats(this,api.language.language,"sliding_puzzle",api);


        // Shown last because it needs api and the laid-out overlay; the game only starts when its
        // button is pressed.
        show_popup_start();
    }
    @Override
    public void get_data(DataRequest r)
    {
        // Only RegisterPoints replies with HTTP 200 are handled; any other reference or status is
        // ignored.
        if(r.rif.trim().equals("RegisterPoints"))
        {
            if(r.response_code==HttpURLConnection.HTTP_OK)
            {
                try
                {
                    JSONObject obj = new JSONObject(r.data);
                    // The returned "user" value is saved as _rif_user_, which register_points
                    // sends with the next score. Malformed JSON only prints a stack trace.
                    if(obj.has("user"))
                    {
                        SharedPreferences shared_ = getSharedPreferences("preferenze", MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared_.edit();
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
    }

    @Override
    public void onDestroy()
    {
        // Each cleanup step sits in its own try so that one failure does not skip the rest: stop
        // the thread, recycle the scaled background, recycle and null every piece bitmap, clear
        // the list, then cancel the timer.
        try
        {
            game_view.thread.setRunning(false); //Stop the game thread
        }
        catch (Exception ex){}

        //recycle scaled
        try{game_view.scaled.recycle();}
        catch (Exception ex){}
        game_view.scaled = null;

        // Each piece's bitmap is recycled and then set to null, both inside try blocks, so a piece
        // without a bitmap does not stop the loop.
        for(int i=0;i<game_view.helper.puzzle.size();i++)
        {
            //recycle bitmap
            try{game_view.helper.puzzle.get(i).bitmap.recycle();}
            catch (Exception ex){}
            //define null
            try{game_view.helper.puzzle.get(i).bitmap=null;}
            catch (Exception ex){}
        }
                        //delete pieces
                        try{game_view.helper.puzzle.clear();}
                        catch (Exception ex){}

                        try
                        {
                            if(timer != null)
                            {
                                // cancel stops future ticks and purge removes cancelled tasks from
                                // the queue before the reference is dropped.
                                timer.cancel();
                                timer.purge();
                                timer = null;
                            }
                        }
                        catch(Exception ex){}

                        // Called last, after the game's own resources are released.
                        super.onDestroy();
    }
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Build.VERSION.SDK is a string, so it is parsed before comparing. Only the first back
        // press is handled (repeat count 0) and passed to onBackPressed; returning true consumes
        // it, and held-key repeats or other keys go to super.
        if(Integer.parseInt(Build.VERSION.SDK)> Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            this.onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created in onCreate; null-checked in onConfigurationChanged.
     */
    AdManager_InsideActivity mAdManager_InsideActivity;

    //When the activity pauses, save the game and stop the timer
    @Override
    public void onPause()
    {
        // The end popup sets store_game to false so a finished game is not saved; cancel and
        // restart set it back to true.
        if(store_game == true)
        {
            game_view.store_data(); //save game
        }

        //Stop Timer
        try
        {
            if (timer != null)
            {
                timer.cancel();
                timer.purge();
            }
        }
        catch (Exception e){}

        // Nulling the timer lets startBannerCountdown create a new one after the activity resumes.
        timer = null; //reset banner
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered here and unregistered in onStop, so messages arrive only while the activity
        // is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * The three checks are independent, and act is trimmed before each comparison. Delivery on the
     * main thread is required because every branch touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(EventBusMessage message)
    {
        if(message.act.trim().equals("close_popup"))
        {
            close_popup();
        }
        if(message.act.trim().equals("closeDrawers"))
        {
            menu.closeDrawers();
        }
        if(message.act.trim().equals("refresh_bg"))
        {
            SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String _puzzle_bg_ = shared.getString("_puzzle_bg_", "");

            // Reloads only when a background name is stored; clearing scaled makes define_bg skip
            // its early return.
            if(!_puzzle_bg_.trim().equals(""))
            {
                game_view.scaled = null;
                define_bg();
            }
        }
    }

    public void initialize_game_now()
    {
        // GameInitialized is set before the asynchronous load starts, so later calls do nothing
        // while the image is still downloading; a failed download clears it. Nothing happens until
        // game_view reports that it is initialized, and the method can then be called again.
        if(GameInitialized) return;
        if(game_view.isInitialized)
        {
                GameInitialized = true;
                // Asks api for the "big" version of the chosen image.
                String path = api.getImageAppTypeFromS3(image,"big",true);

                puzzle_target = new Target()
                {

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                    {
                        // The preview shows the same bitmap that is cut into pieces.
                        image_preview.setImageBitmap(bitmap);

                        game_view.helper.LoadPieces(bitmap);

                    }

                    // a failed load lets the next start of the surface try again
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) { GameInitialized = false; }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}
                };

                try
                {
                    // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves the
                    // memory of the puzzle image at the cost of an alpha channel.
                    Picasso.get().load(path).config(Bitmap.Config.RGB_565).into(puzzle_target);
                }
                catch (Exception ex)
                {

                }

        }
    }
    /**
     * Guards initialize_game_now against repeated loads; the failure callback resets it.
     */
    public Boolean GameInitialized = false;

    public int get_image_preview_size()
    {
        // Depends on api, so it can only be called after onCreate has created api.
        return (int)(api.realHeight * perc_puzzle_screen_size / 100.0f);
    }

    /**
     * Read by onPause to decide whether to save the game.
     */
    public Boolean store_game = true;
    /**
     * Acts on the clicked button's tag, so the same listener serves the start, end and background
     * popups. Each tag check is independent.
     */
    private View.OnClickListener button_chooser_pressed = v ->
    {
            if(v.getTag().toString().trim().equals("annulla"))
            {
                store_game = true;
                close_popup();
            }
            if(v.getTag().toString().trim().equals("startNow"))
            {
                // Starts the game on the view before removing the overlay.
                game_view.initialize_game(); //start game
                close_popup(); //close the popup
            }
            if(v.getTag().toString().trim().equals("new"))
            {
                try
                {
                    // For "new", the game thread is stopped, the saved puzzle instance is deleted
                    // and the activity closes, so the next launch starts fresh.
                    game_view.thread.setRunning(false); //Stop the game thread
                }
                catch (Exception ex){}

                try{api.db_puzzle.delete_puzzle_istance();} catch (Exception ex){}
                close_popup(); //close the popup
                finish(); //close activity
            }

            if(v.getTag().toString().trim().equals("restart"))
            {

                close_popup(); //close the popup
                // Reshuffles the current pieces, and store_game becomes true so the restarted game
                // is saved on pause again.
                game_view.helper.ReorderPuzzle();
                store_game = true;
            }
    };

    //touched
    public View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returning true consumes every touch on the overlay.
            return true; // consume this event
        }};

    /**
     * Fills the density and pixel fields from the resources, then builds the start popup with only
     * the "startNow" button. The width is 85% of the screen width capped at 800 pixels; for
     * example, 1080 gives 918, which is capped to 800, and 720 gives 612.
     */
    public void show_popup_start()
    {
        //define density
        Resources r = this.getResources();
        // These fields are assigned only here, separately from api.density, and are used for this
        // popup's margins and sizes.
        density = r.getDisplayMetrics().density;
        width_real_pixel = r.getDisplayMetrics().widthPixels;
        height_real_pixel = r.getDisplayMetrics().heightPixels;

        //get the bg fake and store it to visible
        RelativeLayout popupbg = (RelativeLayout)findViewById(R.id.popupbg);
        popupbg.setVisibility(View.VISIBLE);
        popupbg.setOnTouchListener(mOnTouchListener); //block touches behind the popup
        popupbg.removeAllViewsInLayout(); //remove all views
        RelativeLayout my_tmp_layout = new RelativeLayout(this);

        //other values
        int popup_width = (int)(width_real_pixel * 85.0 / 100.0);

        // Caps the width at 800 pixels so the popup stays compact on wide screens.
        popupbg.addView(my_tmp_layout,popup_width > 800 ? 800 : popup_width ,ViewGroup.LayoutParams.WRAP_CONTENT);
        my_tmp_layout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)my_tmp_layout.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        my_tmp_layout.setLayoutParams(params);

        final TextView description = new TextView(this);
        description.setText(api.language.get_("sliding_puzzle"));
        description.setGravity(Gravity.CENTER);
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
        description.setId(api.generateUniqueViewId());
        my_tmp_layout.addView(description,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        // your TextView
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) description.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.setMargins(0,(int)(20 * density),0,0);
        description.setLayoutParams(lp);

        //Button container
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        my_tmp_layout.addView(buttons,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lp = (RelativeLayout.LayoutParams) buttons.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.BELOW, description.getId());
        lp.setMargins(0, (int)(30 * density),0, (int)(30 * density));
        buttons.setLayoutParams(lp);

        final Button yes = new Button(this);
        yes.setTag("startNow"); //set tag for handler
        yes.setAllCaps(false); // set Capital letters
        yes.setText(api.language.get_("random"));
        yes.setBackgroundResource(R.drawable.button_status);
        // The label comes from the "random" language key, but the tag routes the click to starting
        // the game.
        buttons.addView(yes, (int)(120 * density), (int)(60 * density));
        LinearLayout.LayoutParams button_params = (LinearLayout.LayoutParams)yes.getLayoutParams();
        button_params.setMargins((int)(3 * density), 0,(int)(3 * density), 0);
        yes.setLayoutParams(button_params);
        yes.setOnClickListener(button_chooser_pressed);
        yes.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);

    }

    //Show dialog on screen with options totally manual
    public void show_popup()
    {
        // run on the main thread: load the interstitial, then show the popup after a short delay
        ((SubApp)getApplication()).getExecutors().mainThread().execute(() ->
        {
            // Runs on the main-thread executor. The interstitial is loaded first, then the end
            // popup is built 500 ms later; Handler() binds to the current thread's looper, which
            // is the main one here, and any exception is swallowed.
            try
            {
                LoadIntersitial();
                //call the method after the delay, use delay millisenconds
                new Handler().postDelayed(() ->
                {
                    try{show_popupAfter();}catch(Exception e){}
                }, 500);
            }catch(Exception e){}

        });
    }

    //Show popup after some milliseconds
    public void show_popupAfter()
    {
        // Turns off saving for the finished game, reloads the interstitial and uses a fixed score
        // of 16 for both the text and the registration.
        store_game = false;
        LoadIntersitial();
        int superPuzzleScore = 16;

        //get the bg fake and store it to visible
        RelativeLayout popupbg = (RelativeLayout)findViewById(R.id.popupbg);
                        popupbg.setVisibility(View.VISIBLE);
                        popupbg.setOnTouchListener(mOnTouchListener); //block touches behind the popup
                        popupbg.removeAllViewsInLayout(); //remove all views
                        RelativeLayout my_tmp_layout = new RelativeLayout(this);

                        //other values
                        int popup_width = (int)(api.realWidth * 85.0f / 100.0f);
                        // Used as the screen diagonal when reading the display metrics fails,
                        // which keeps the 1000-pixel cap off.
                        double diagonalInches = 3;
                        try
                        {
                            DisplayMetrics metrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            float yInches = (float) metrics.heightPixels/metrics.ydpi;
                            float xInches = (float) metrics.widthPixels/metrics.xdpi;
                            // The diagonal in inches comes from Pythagoras on the width and height
                            // in inches; a 1200 x 1920 screen at 240 dpi gives 5 and 8 inches, so
                            // sqrt(25 + 64) is about 9.43.
                            diagonalInches = Math.sqrt(xInches*xInches + yInches*yInches);
                        }
                        catch(Exception ex){}

                        // The width is capped at 1000 pixels only on screens of 6.5 inches or
                        // more; smaller screens keep 85% of the width.
                        if(popup_width > 1000 && diagonalInches >= 6.5)popup_width = 1000;

                        popupbg.addView(my_tmp_layout, popup_width ,ViewGroup.LayoutParams.WRAP_CONTENT);
                        my_tmp_layout.setBackgroundColor(Color.WHITE);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)my_tmp_layout.getLayoutParams();
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        params.addRule(RelativeLayout.CENTER_VERTICAL);
                        my_tmp_layout.setLayoutParams(params);

                        final TextView description = new TextView(this);
                        // Builds the message from three language strings around the score.
                        description.setText(api.language.get_("greatwork") + " " + api.language.get_("haiottenuto") + String.valueOf(superPuzzleScore) + " " + api.language.get_("points_"));
                        description.setGravity(Gravity.CENTER);
                        description.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
                        description.setId(api.generateUniqueViewId());
                        my_tmp_layout.addView(description,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                        // your TextView
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) description.getLayoutParams();
                        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        lp.setMargins(0,(int)(20 * api.density),0,0);
                        description.setLayoutParams(lp);

                        //Button container
                        LinearLayout buttons = new LinearLayout(this);
                        buttons.setOrientation(LinearLayout.HORIZONTAL);
                        my_tmp_layout.addView(buttons,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp = (RelativeLayout.LayoutParams) buttons.getLayoutParams();
                        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        lp.addRule(RelativeLayout.BELOW, description.getId());
                        lp.setMargins(0, (int)(30 * api.density),0, (int)(30 * api.density));
                        buttons.setLayoutParams(lp);

                        final Button yes = new Button(this);
                        // "restart" reshuffles the same puzzle; the "new" button below deletes the
                        // saved instance and closes the activity.
                        yes.setTag("restart"); //set tag for handler
                        yes.setAllCaps(false); // set Capital letters
                        yes.setText(api.language.get_("restart_"));
                        buttons.addView(yes, (int)(100 * api.density), (int)(60 * api.density));
                        LinearLayout.LayoutParams button_params = (LinearLayout.LayoutParams)yes.getLayoutParams();
                        button_params.setMargins((int)(3 * api.density), 0,(int)(3 * api.density), 0);
                        yes.setLayoutParams(button_params);

                        final Button no = new Button(this);
                        no.setTag("new"); //set tag for handler
                        no.setAllCaps(false); // set Capital letters
                        no.setText(api.language.get_("new_"));
                        buttons.addView(no, (int)(100 * api.density), (int)(60 * api.density));
                        button_params = (LinearLayout.LayoutParams)no.getLayoutParams();
                        button_params.setMargins((int)(3 * api.density), 0,(int)(3 * api.density), 0);
                        no.setLayoutParams(button_params);

                        // Both buttons share the tag-based listener.
                        no.setOnClickListener(button_chooser_pressed);
                        yes.setOnClickListener(button_chooser_pressed);

                        no.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                        yes.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);

        //register points
        register_points(superPuzzleScore);
    }

    /**
     * Background target used by define_bg; it is set to null again once Picasso reports success or
     * failure.
     */
    Target target = null;
    // Picasso keeps only a weak reference to its targets: the field keeps the puzzle's alive.
    Target puzzle_target = null;

    /**
     * Filled in show_popup_start from the display metrics.
     */
    public double density;
    public double width_real_pixel;
    public double height_real_pixel;



    public void LoadIntersitial()
    {
        //interstitial
        Interstitial mInterstitial = Interstitial.getInstance(this);
        // Asks the shared Interstitial instance for a new view and passes an empty callback.
        mInterstitial.TriggerNewView(this, false, true, () -> {});
    }

    /**
     * Sends the score with the stored user reference, which is empty before the first successful
     * reply, and the stored name, which defaults to "user". The reply arrives in get_data.
     */
    public void register_points(int points)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("preferenze", MODE_PRIVATE);
        String _rif_user_ = sharedPreferences.getString("_rif_user_", "");
        String user_name = sharedPreferences.getString("name_user", "user");
        api.RegisterPoints(this, _rif_user_, String.valueOf(points), user_name);
    }

    public void startBannerCountdown()
    {
        // Returns at once while a timer is running, so repeated calls never start a second
        // countdown.
        if(timer != null)return;
        //Activate banner timer countdown
        //Init the time
        timer = new Timer(); //start Timer
        // The task runs on the Timer's background thread, first after 10 s and then every 10 s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(show_next_int_at == 0)
                {
                    Random r = new Random();
                    // min_atlantis and max_atlantis are in minutes, so they are converted to
                    // seconds to match timer_int_counter. For example, with min 2 and max 5 the
                    // target falls between 120 and 299 seconds; when max is not greater than min, it
                    // is min.
                    int min = configuration.min_atlantis*60;
                    int max = configuration.max_atlantis*60;
                    show_next_int_at = Math.round((max > min ? r.nextInt((max - min)) : 0) + min);
                }

                // Adds 10 seconds to match the 10000 ms period. With a target of 125, the count
                // reaches 130 on the 13th tick, and the interstitial fires then.
                timer_int_counter += (10);

                if(timer_int_counter >= show_next_int_at)
                {
                    // Both values are reset so the next tick chooses a new target and counts from
                    // zero.
                    show_next_int_at = 0;
                    timer_int_counter = 0;
                    try
                    {
                        // The interstitial touches views, so the call is posted to the UI thread
                        // from the timer thread.
                        game_view.main.runOnUiThread(new Runnable() {
                            public void run() {
                                LoadIntersitial();
                            }
                        });
                    }
                    catch (Exception ex){}
                }
            }
        }, 10000, 10000);
    }
}
