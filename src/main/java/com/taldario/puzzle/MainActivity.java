/*
 * Reads the "data" and "AppConfigurationdata" extras, sets up the toolbar and the drawer, and
 * picks the first screen from data's "type". Each _MainTemplate fragment gets this activity and
 * the configuration through hand_on before it is shown, and again when the system restores
 * fragments after recreation. Drawer rows open the shop, ranking and settings screens on a back
 * stack, or start LeNostreApp. Request code 1000 is shared by the gallery pick for a custom jigsaw
 * and its permission answer.
 */
package com.taldario.puzzle;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;

import org.json.JSONObject;

/**
 * Launcher and host of every menu screen. The extra "data" (a JSON string) names the screen in
 * its "type"; without it the home screen opens.
 */
public class MainActivity extends AppCompatActivity {

    public _Api api = null;
    public String AppConfigurationdata = "";
    public DrawerLayout drawer = null;
    public String data = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        api = new _Api(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The default "" keeps readData working: new JSONObject("") throws, and readData then
            // returns "" for every key.
            data = extras.getString("data", "");
            AppConfigurationdata = extras.getString("AppConfigurationdata", "");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(api.language.get_("magic_puzzle_title"));

        // The drawer stays locked until the home screen has loaded the configuration.
        drawer = (DrawerLayout) findViewById(R.id.drawer);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // With "back" set to "true" in data, the toolbar shows an up arrow, which finishes the
        // activity, instead of the drawer toggle.
        if (readData("back").equals("true")) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
            drawer.addDrawerListener(toggle);
            // syncState makes the toggle icon match the drawer's current state.
            toggle.syncState();
        }

        //drawer menu
        ListView menu = (ListView) findViewById(R.id.drawer_menu);
        menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                api.language.get_("purchase"), api.language.get_("hit_button"),
                api.language.get_("settings"), api.language.get_("our_app")}));
        // Positions follow the order of the labels above; changing one order means changing the
        // other.
        menu.setOnItemClickListener((parent, view, position, id) -> {
            drawer.closeDrawer(GravityCompat.START);
            if (position == 0) open_fragment(new Fragment_Shop(), "", true);
            if (position == 1) open_fragment(new Fragment_Classifica(), "", true);
            if (position == 2) open_fragment(new Fragment_Impostazioni(), "", true);
            if (position == 3) startActivity(new Intent(this, LeNostreApp.class));
        });

        // Only a fresh start opens the first screen; on recreation the fragment manager restores
        // its own stack, and opening one here would replace the restored screen.
        if (savedInstanceState == null) {
            String type = readData("type");
            _MainTemplate fragment = new Fragment_Home();
            // Each match overrides the home screen; an unknown or empty type keeps Fragment_Home.
            // For example type "view_by_category" opens Fragment_Piuzzle_ViewByCategories, which
            // then gets the whole data string as previous_data.
            if (type.equals("puzzles_categories")) fragment = new Fragment_Puzzle_Categories();
            if (type.equals("view_by_category")) fragment = new Fragment_Piuzzle_ViewByCategories();
            if (type.equals("sliding_puzzles_categories")) fragment = new Fragment_SlidingPuzzle_Categories();
            if (type.equals("sliding_puzzles_view_single_categories")) fragment = new Fragment_SlidingPuzzle_SingleCategories();
            // stack false: the first screen replaces the container and is not on the back stack,
            // so Back from it leaves the activity.
            open_fragment(fragment, data, false);
        } else {
            // fragments restored by the system get this activity back before their views are made
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof _MainTemplate) hand_on((_MainTemplate) f);
            }
        }
    }

    /**
     * Returns "" for a missing key or for data that is empty or not JSON; for example data
     * {"type":"puzzles_categories"} gives "puzzles_categories" for "type" and "" for "back".
     */
    public String readData(String key) {
        try {
            return new JSONObject(data).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Must run before the fragment's views are made: Fragment_Impostazioni's initialize only
     * proceeds once has_main_class_initialized is true.
     */
    public void hand_on(_MainTemplate fragment) {
        fragment.main = this;
        fragment.has_main_class_initialized = true;
        fragment.AppConfigurationdata = AppConfigurationdata;
    }

    /**
     * Shows a screen in the container. Screens of the drawer go on top of the current one, which is
     * hidden (its view is kept) and shown again on back.
     */
    public void open_fragment(_MainTemplate fragment, String previous_data, boolean stack) {
        hand_on(fragment);
        Bundle b = new Bundle();
        // previous_data reaches the fragment through its arguments bundle.
        b.putString("previous_data", previous_data);
        fragment.setArguments(b);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if (stack) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // hide keeps the old fragment and its view; popping the back stack undoes both the add
            // and the hide, so the old screen reappears as it was.
            if (current != null) t.hide(current);
            t.add(R.id.fragment_container, fragment).addToBackStack(null);
        } else {
            t.replace(R.id.fragment_container, fragment);
        }
        t.commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes the whole activity rather than popping the fragment stack.
        finish();
        return true;
    }

    /**
     * Picture chosen after prompt_agg: its file becomes a new jigsaw puzzle.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick, another request code or a missing intent does nothing.
        if (requestCode != 1000 || resultCode != RESULT_OK || intent == null) return;
        String path = null;
        try {
            Uri uri = intent.getData();
            // The DATA column gives a file path; when the query yields no row or no path, path
            // stays null and the error dialog shows.
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) path = cursor.getString(0);
                cursor.close();
            }
        } catch (Exception e) {
        }
        if (path != null && new File(path).exists()) {
            Intent i = new Intent(this, Puzzle.class);
            i.putExtra("puzzle_image_from_device_gallery", path);
            // Puzzle decodes the file at this path in its load_data_request and fills its
            // configuration from app_data.
            i.putExtra("app_data", AppConfigurationdata);
            startActivity(i);
        } else {
            show_image_error();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, as when the request is interrupted, counts as denied.
        if (requestCode == 1000 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            show_image_error();
        }
    }

    public void show_image_error() {
        new AlertDialog.Builder(this)
                .setTitle(api.language.get_("custom_image_error"))
                .setMessage(api.language.get_("custom_image_error_msg"))
                .setPositiveButton(api.language.get_("close"), null)
                .show();
    }
}
