/*
 * Runs the home screen: a two-column grid of game entries, a carousel of latest items fetched from
 * the server, and a resume button whose label and action come from the saved game history and the
 * stored last_game preference. onCreateView sizes the right panel and calls initialize, which on
 * its one real run fills lista_comandi, wires the grid, the resume button and the gallery, and
 * requests the configuration with this fragment as the callback. Replies come back through
 * get_data: a "home" reply stores the configuration, unlocks the drawer and calls RefreshLastNews,
 * and the "get_Last_ForHome" reply either fills the gallery or shows a retry card.
 * AppConfigurationdata is passed to every game this fragment starts.
 */
package com.taldario.puzzle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.taldario.atlantis.Atlantis;
import com.taldario.common.AdManager_InsideActivity;
import com.taldario.sudoku.SudokuPuzzleGame;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.LastNews;
import com.taldario.utilities.MenuBoxStruct;
import com.taldario.utilities.TemplateGallery;
import com.taldario.utilities.dataRequestProtocol;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_Home extends _MainTemplate implements dataRequestProtocol {
//Vars
    public Fragment_Home this_class=null;
    public TextInputEditText search=null;
    /**
     * Menu entries read by the adapter and by the click handler; their order must match the
     * position-based icons in onBindViewHolder, and initialize_app rebuilds the list.
     */
    public List<MenuBoxStruct>lista_comandi=new ArrayList<MenuBoxStruct>();
    /**
     * Assigned in initialize_app, so it stays null until then; get_data and RefreshLastNews rely
     * on it being set.
     */
    public TemplateGallery gallery=null;
    /**
     * Shown while the latest items are requested and hidden as soon as the get_Last_ForHome reply
     * arrives, whatever its status.
     */
    public ProgressBar indicator_gallery=null;
    public RecyclerView listview = null;
//Vars end...

//VIEWHOLDER
    //ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * These initializers run after the super constructor has inflated and stored itemView, so
         * the lookups find the inflated row.
         */
        public ImageView image = itemView.findViewById(R.id.image);
        public TextView title = itemView.findViewById(R.id.title);
        public RelativeLayout card_view = itemView.findViewById(R.id.card_view);

        /**
         * Each holder inflates one menu cell, applies the asset font to its title, and wires a
         * click that reads the entry at the holder's current adapter position.
         */
        public ViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.single_menu_box_element, container, false));
            // The font is loaded from assets for every holder created, and getActivity must be
            // attached at that point.
            Typeface myfont_title = Typeface.createFromAsset(getActivity().getAssets(), "Doctor Soos Light 1.1.ttf");
            title.setTypeface(myfont_title);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                 // Each rif is tested in its own if; the values are distinct, so at most one
                 // branch runs per click.
                 if(lista_comandi.get(getAdapterPosition()).rif.trim().equals("puzzle_list")){
                    HashMap<String,String> d = new HashMap<String,String>();
                    d.put("back","true");
                    d.put("type","puzzles_categories");
                    // The map is serialized with store_to_json and handed to open_activity, which
                    // receives the back and type values as JSON.
                    open_activity(store_to_json(d));
                   }
                    if(lista_comandi.get(getAdapterPosition()).rif.trim().equals("sudoku")){
                     // Sudoku goes through sudoku_checker, which may ask whether to resume a saved
                     // board before starting.
                     sudoku_checker();
                    }
                    if(lista_comandi.get(getAdapterPosition()).rif.trim().equals("atlantis")){
                        Intent i = new Intent(main,Atlantis.class);
                        i.putExtra("app_data", AppConfigurationdata);
                        startActivity(i);
                    }
                    // Same target as sliding_puzzle below, with an extra gameType of no_numbers in
                    // the JSON.
                    if(lista_comandi.get(getAdapterPosition()).rif.trim().equals("sliding_puzzle_no_number")){
                        HashMap<String, String> d = new HashMap<String, String>();
                        d.put("back", "true");
                        d.put("type", "sliding_puzzles_categories");
                        d.put("gameType", "no_numbers");
                        open_activity(store_to_json(d));
                    }
                    if(lista_comandi.get(getAdapterPosition()).rif.trim().equals("sliding_puzzle")){
                        HashMap<String, String> d = new HashMap<String, String>();
                        d.put("back", "true");
                        d.put("type", "sliding_puzzles_categories");
                        open_activity(store_to_json(d));
                    }
                }
            });







        }
    }
    // end of ViewHolder

    //ContentAdapter
    public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public ContentAdapter(Context context) {

        }

        @Override
        public int getItemCount() {

            // After initialize_app this is 5; before it, 0, so the grid stays empty until
            // initialization runs.
            return lista_comandi.size();

        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // The raw nome is shown first and then replaced by a localized string when nome
            // matches a known key; unmatched keys keep the raw text and atlantis gets a fixed
            // label.
            viewHolder.title.setText(lista_comandi.get(position).nome);
            if(lista_comandi.get(position).nome.trim().equals("puzzle_list")) viewHolder.title.setText(api.language.get_("lista_pu"));
            if(lista_comandi.get(position).nome.trim().equals("your_photo")) viewHolder.title.setText(api.language.get_("create"));
            if(lista_comandi.get(position).nome.trim().equals("sudoku")) viewHolder.title.setText(api.language.get_("sudoku_puzzle"));
            if(lista_comandi.get(position).nome.trim().equals("sliding_puzzle")) viewHolder.title.setText(api.language.get_("sliding_puzzle"));
            if(lista_comandi.get(position).nome.trim().equals("sliding_puzzle_no_number")) viewHolder.title.setText(api.language.get_("sliding_puzzle_no_number"));
            if(lista_comandi.get(position).nome.trim().equals("atlantis")) viewHolder.title.setText("Atlantis");

            // Icons are picked by position, not by name, so they follow the order set in
            // initialize_app: 0 puzzle list, 1 sudoku, 2 atlantis, 3 sliding_puzzle, 4
            // sliding_puzzle_no_number. Reordering the list means changing these indexes too;
            // positions above 4 set no image here.
            if(position==0){
                viewHolder.image.setImageResource(R.drawable.puzzle_icona);
            }
            if(position==1){
                viewHolder.image.setImageResource(R.drawable.sudoku_icona);
            }
            if(position==2){
                viewHolder.image.setImageResource(R.drawable.atlantis_icona_4);
            }
            if(position==3){
                viewHolder.image.setImageResource(R.drawable.spacca_number);
            }
            if(position==4){
                viewHolder.image.setImageResource(R.drawable.spacca);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }
    }
    //end of ContentAdapter
    //VIEWHOLDER_END...

    public ContentAdapter adapter=null;
    /**
     * Width in pixels of the right panel, computed in onCreateView and reused in initialize_app to
     * size the gallery; 150 applies only until that computation runs.
     */
    public int set_w_side=150;
    /**
     * Created in onViewCreated and used on configuration changes to reload the ad.
     */
    AdManager_InsideActivity mAdManager_InsideActivity;

    //help
    public void LoadHelp(){

        //check preferences
        SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The flag lives in the activity's private preferences and defaults to false, so the help
        // overlay shows on the first run only.
        Boolean loaded=preferences.getBoolean("FirstTimeHome",false);
       if(loaded){
           //nothing to do
           return;
       }

        try{

        // Returning here leaves the flag unset, so the help is tried again on a later
        // initialization.
        if(main==null){
            return;
        }


        RelativeLayout rl=(RelativeLayout)main.findViewById(R.id.main_container);
        final View child = getActivity().getLayoutInflater().inflate(R.layout.layout_help,null);
        // The overlay fills main_container on top of the content, and a tap anywhere on it removes
        // it.
        rl.addView(child,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        child.setClickable(true);
        child.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup)child.getParent()).removeView(child);
            }
        });
        TextView title=(TextView)child.findViewById(R.id.title);
        TextView desc=(TextView)child.findViewById(R.id.desc);

        title.setText(api.language.get_("welcome_1"));
        // Three localized paragraphs are joined with blank lines between them.
        desc.setText(api.language.get_("help_intro_1")+"\r\n\r\n"+api.language.get_("help_intro_2")+"\r\n\r\n"+api.language.get_("help_intro_3"));

        //save shared preferences
        SharedPreferences.Editor editor=preferences.edit();
        // The flag is written only after the overlay is built; any exception earlier skips the
        // save, so the help shows again next time. commit writes synchronously.
        editor.putBoolean("FirstTimeHome", true);
        editor.commit();


        }catch (Exception e){

        }

    }
    //help_end...

    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            if (mAdManager_InsideActivity != null) {
                // A configuration change, such as a rotation, reloads the ad when the ad manager
                // exists.
                mAdManager_InsideActivity.adManager.reloadAd();
            }
        }catch (Exception e){

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Logs a dailyLaunch event each time the view is created.
        _AppShared.getInstance(getContext()).logger("dailyLaunch","#");

        this_class=this;
        on_create_view();
        view= inflater.inflate(R.layout.fragment_home, container, false);
        Log.i("AdManager","************ HOME");

        //Dimensionami il pannello (100^)
        RelativeLayout rl_panel=(RelativeLayout)view.findViewById(R.id.right_side);
        // 37 percent of the real width, capped at 400 density units; for example, a width of 1080
        // at density 3 gives 1080*37/100 = 399, below the 1200 cap, so 399 px is used.
        set_w_side=(int)(api.realWidth*37/100);
        if(set_w_side>(400*api.density)) set_w_side=(int)(400*api.density);
        RelativeLayout.LayoutParams fl_paramsp = (RelativeLayout.LayoutParams)rl_panel.getLayoutParams();
            fl_paramsp.width=set_w_side;
        rl_panel.setLayoutParams(fl_paramsp);
        //Dimensionami il pannello end...
        // initialize() does real work only once, when main class and view are both flagged
        // initialized and has_initialized is still false; later calls return at once.
        initialize();



    return view;
    }

    public void onResume() {
        super.onResume();

        Button riprendi_game_button = (Button)view.findViewById(R.id.riprendi_button);
        // Hidden first so the button only appears when the history or the last_game preference
        // names something to resume.
        riprendi_game_button.setVisibility(View.GONE);
        //Riprendi game button
        String type="";
        try {

            // Scans all saved entries; the last entry carrying image, custom_image or sudoku_image
            // decides the label, with sudoku_image winning within one entry because it is checked
            // last.
            String data = api.db_puzzle.read_data();
            // An empty store is parsed as an empty array, so a first launch does not throw.
            JSONArray array = new JSONArray(data.isEmpty() ? "[]" : data);
            for (int i = 0; i < array.length(); i++) {

                JSONObject object = new JSONObject(array.getString(i));
                if(object.has("image") || object.has("custom_image")) type="image";
                if(object.has("sudoku_image")) type="sudoku";
                }


            //check if has to update
            if(!type.trim().equals("")) {
                riprendi_game_button.setVisibility(View.VISIBLE);
                riprendi_game_button.setText(api.language.get_("riprendi_puzzle"));
                if(type.trim().equals("sudoku")) riprendi_game_button.setText(api.language.get_("riprendi_suk"));
            }

            //Load last game played
            SharedPreferences preferenze = getActivity().getSharedPreferences("preferenze", Context.MODE_PRIVATE);
            // Checked after the history, so an atlantis or sliding_puzzle last_game overrides the
            // history label; any exception leaves the button as set so far.
            String last_game=preferenze.getString("last_game","");
            if(last_game.trim().equals("atlantis")){
                riprendi_game_button.setVisibility(View.VISIBLE);
                riprendi_game_button.setText(api.language.get_("riprendi_at"));
            }
            if(last_game.trim().equals("sliding_puzzle")){
                riprendi_game_button.setVisibility(View.VISIBLE);
                riprendi_game_button.setText(api.language.get_("riprendi_slid"));
            }
            //Load last game played end...
        } catch (Exception ex) {

        }
        //Riprendi game button_end

    }

    //onViewCreated
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound to the view lifecycle owner, so the ad manager follows this view rather than the
        // fragment instance.
        mAdManager_InsideActivity=new AdManager_InsideActivity(mActivity,getViewLifecycleOwner(),view);
    }

    //sudoku checker
    public void sudoku_checker(){
         // Scans every saved entry; among those without an "index" key, the last one carrying
         // sudoku_image supplies the board to resume. Unparseable data is caught and leaves
         // previous_sudoku empty, which starts a new game.
         String data = api.db_puzzle.read_data();
         String previous_sudoku="";

            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {

                    JSONObject object = new JSONObject(array.get(i).toString());
                    if(object.has("index")==false){
                        if(object.has("sudoku_image")==true){
                            JSONObject child = new JSONObject(object.toString());
                            previous_sudoku=child.getString("sudoku_image");
                        }
                    }


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }



            // With a saved board, a dialog offers resume, passing the saved sudoku_image, or new,
            // passing only the configuration; with none, a new game starts at once.
            if(!previous_sudoku.trim().equals("")) {
                //ask
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // A final copy is needed so the anonymous listener can capture the value.
                final String previous_sudoku_tmp=previous_sudoku;
                builder.setPositiveButton(api.language.get_("sudoku_puzzle_riprendi_"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //go resume
                        Intent i = new Intent(main, SudokuPuzzleGame.class);
                        i.putExtra("sudoku_image",previous_sudoku_tmp);
                        i.putExtra("app_data", AppConfigurationdata);
                        startActivity(i);
                    }
                });
                builder.setNegativeButton(api.language.get_("sudoku_puzzle_nuovo_"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //new
                        Intent i = new Intent(main, SudokuPuzzleGame.class);
                        i.putExtra("app_data", AppConfigurationdata);
                        startActivity(i);
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.setTitle(api.language.get_("sudoku_puzzle_title_"));
                dialog.setMessage(api.language.get_("sudoku_puzzle_msg_"));
                dialog.show();
            }else{
                Intent i = new Intent(main, SudokuPuzzleGame.class);
                i.putExtra("app_data", AppConfigurationdata);
                startActivity(i);
            }


    }
    //sudoku checker end...

    //Riprendi now
    public void riprendiNow(){
        //get Shared Preferences
        SharedPreferences preferenze = getActivity().getSharedPreferences("preferenze",Context.MODE_PRIVATE);
        // Uses the same priority as the onResume label: an atlantis last_game, then
        // sliding_puzzle, then the puzzle and sudoku history.
        String last_game=preferenze.getString("last_game","");
        if(last_game.trim().equals("atlantis")) {
            Intent i = new Intent(main,Atlantis.class);
            i.putExtra("app_data",AppConfigurationdata);
            startActivity(i);
            return;
        }
        if(last_game.trim().equals("sliding_puzzle")) {
            String data = main.api.db_puzzle.read_data();
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = new JSONObject(array.getString(i));
                    // Only entries with info_element, image, type and game are read; gameType is
                    // read with getString, so an entry without it throws, and the catch below ends
                    // the scan.
                    if ((object.has("info_element") && object.has("image") && object.has("type") && object.has("game"))) {
                        String image=object.getString("image");
                        String type=object.getString("type");
                        String game=object.getString("game");
                        String gameType=object.getString("gameType");
                        if (game.trim().equals("sliding_puzzle")) {
                            Intent intent = new Intent(getActivity(), SlidingPuzzle.class);
                            Bundle b = new Bundle();
                            b.putString("type", type);
                            b.putString("image", image);
                            b.putString("gameType", gameType);
                            b.putString("app_data", AppConfigurationdata);
                            intent.putExtras(b);
                            startActivity(intent);
                        }

                    }
                }
            } catch (Exception ex) {

            }

            return;
        }

        //read history
        try {
            String data = api.db_puzzle.read_data();
            JSONArray array = new JSONArray(data);
            // Walks from the newest entry back to the oldest, and the first entry without "index"
            // that carries a game starts it and returns.
            for (int i = array.length() - 1; i >= 0; i--) {

                JSONObject object = new JSONObject(array.get(i).toString());
                // Only the game the resume button names starts: the last entry carrying a game,
                // with sudoku_image first within an entry, as onResume chose the label.
                if(object.has("index")==false){
                    if(object.has("sudoku_image")==true){
                        JSONObject child = new JSONObject(object.toString());
                        Intent intent = new Intent(main, SudokuPuzzleGame.class);
                        intent.putExtra("sudoku_image",child.getString("sudoku_image"));
                        intent.putExtra("app_data", AppConfigurationdata);
                        startActivity(intent);
                        return;
                    }
                    if(object.has("image")==true){
                        JSONObject child = new JSONObject(object.toString());
                        SharedPreferences preferences = main.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor_pref = preferences.edit();
                        // obj_piece is saved as piece_number in preferenze before Puzzle starts,
                        // alongside the force_piece_number extra.
                        editor_pref.putInt("piece_number", child.getInt("obj_piece"));
                        editor_pref.commit();
                        Intent intent = new Intent(main, Puzzle.class);
                        intent.putExtra("image",child.getString("image"));
                        intent.putExtra("force_piece_number","ok");
                        intent.putExtra("app_data", AppConfigurationdata);
                        startActivity(intent);
                        return;
                    }
                    if(object.has("custom_image")==true){
                        JSONObject child = new JSONObject(object.toString());
                        SharedPreferences preferences = main.getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor_pref = preferences.edit();
                        editor_pref.putInt("piece_number", child.getInt("obj_piece"));
                        editor_pref.commit();
                        Intent intent = new Intent(main, Puzzle.class);
                        // A gallery image from the device travels under a different extra key than
                        // a stock image.
                        intent.putExtra("puzzle_image_from_device_gallery",child.getString("custom_image"));
                        intent.putExtra("force_piece_number","ok");
                        intent.putExtra("app_data", AppConfigurationdata);
                        startActivity(intent);
                        return;
                    }
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //read_history end...

    }
    //Riprendi now_end...

    @Override
    public void initialize() {
        if (has_main_class_initialized==true && has_view_initialized==true && has_initialized==false){
            has_initialized=true;
            // initialize_app runs before LoadHelp, so the grid and gallery are wired before the
            // help overlay is added.
            initialize_app();

            LoadHelp();

        }
    }

    //CAROSELLO CLICK
    public void show_ConnectionErrorGallery(View.OnClickListener l){
        // The retry card is shown with the zoom animation, and the given listener is attached to
        // its retry button.
        CardView cv = (CardView)view.findViewById(R.id.card_riprova_gallery);
        android.view.animation.Animation show = AnimationUtils.loadAnimation(main, R.anim.zoom);
        cv.startAnimation(show);
        cv.setVisibility(View.VISIBLE);
        Button riprova=(Button)cv.findViewById(R.id.riprova);
        riprova.setOnClickListener(l);
    }

    public void hide_ConnectionErrorGallery(){
        CardView cv = (CardView)view.findViewById(R.id.card_riprova_gallery);
        cv.setVisibility(View.GONE);
    }

    //initializing_app
    public void initialize_app(){
        // Clearing first keeps a repeated call from duplicating entries.
        lista_comandi.clear();
        lista_comandi.add(new MenuBoxStruct("puzzle_list","puzzle_effect.jpg","puzzle_list"));
        lista_comandi.add(new MenuBoxStruct("sudoku","sudoku.jpg","sudoku"));
        lista_comandi.add(new MenuBoxStruct("atlantis","atlantis_game.jpg","atlantis"));
        lista_comandi.add(new MenuBoxStruct("sliding_puzzle","atlantis_game.jpg","sliding_puzzle"));
        lista_comandi.add(new MenuBoxStruct("sliding_puzzle_no_number","atlantis_game.jpg","sliding_puzzle_no_number"));

        Button button=(Button)view.findViewById(R.id.riprendi_button);
        Typeface myfont_title= Typeface.createFromAsset(getActivity().getAssets(),"Doctor Soos Light 1.1.ttf");
        button.setTypeface(myfont_title);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // The resume button's action follows the same priority that onResume used to choose its
        // label.
        button.setOnClickListener((v -> riprendiNow())  );
//Carosello
      gallery=(TemplateGallery)view.findViewById(R.id.gallery);
      indicator_gallery=(ProgressBar)view.findViewById(R.id.indicator_gallery);
        //Recycler view
        listview =(RecyclerView)view.findViewById(R.id.listview);
        adapter = new ContentAdapter(getContext());
        listview.setHasFixedSize(true);
        listview.setAdapter(adapter);
        // A vertical grid with two columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(),2,GridLayoutManager.VERTICAL,false);
        listview.setLayoutManager(gridLayoutManager);
        //Recycler view end...
        //crop box
        float max_w=500 *api.density;
        float max_h=300 *api.density;
        // Gallery width is 90 percent of the space left of the right panel, capped at 500 density
        // units; for example, 1080 wide, 1920 high, density 3 and a panel of 399 give
        // (1080-399)*90/100, about 612.
        float w=(api.realWidth-set_w_side)* 90 /100;
        float h=api.realHeight* 50 /100;
        if(w>max_w) w=max_w;
        if(h>max_h) h=max_h;
       // max_h and this floor are both 300*density, so outside the small-screen branch h always
       // ends at 300*density, for example 900 px at density 3.
       if(h<(300 *api.density)) h=300 *api.density;

        float short_side=Math.min(api.realHeight, api.realWidth);
        // Screens whose shorter side is at most 720 px replace both values with no cap or floor;
        // for example, 720 by 1280 at density 2 with a panel of 266 gives w (720-266)*60/100,
        // about 272, and h 1280*55/100 = 704.
        if(short_side<=720f){
            //small screens
            w=(api.realWidth-set_w_side)* 60 /100;
            h=api.realHeight* 55 /100;
        }
        //crop box end

        ViewGroup.LayoutParams fl_params=gallery.getLayoutParams();
        fl_params.width=(int)w;
        fl_params.height=(int)h;
        gallery.setLayoutParams(fl_params);
        gallery.initialize(this);

        // Tapping a gallery item opens Puzzle with that item's s3_image; the loading element is
        // hidden 2000 ms later by a handler on the calling thread's looper.
        gallery.Clickhandler=(position -> {
            showLoadingElement();
            Intent intent = new Intent(getActivity(), Puzzle.class);
            Bundle b = new Bundle();
            b.putString("image", gallery.list.get(position).s3_image);
             b.putString("app_data", AppConfigurationdata);
            intent.putExtras(b);
            startActivity(intent);
            //hide the loading element after a delay
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoadingElement();
                }
            }, 2000);
        });


        showLoadingElement();
        // The loading element stays up until get_data receives the reply, which comes back with
        // rif "home".
        api.getConfiguration(this);

    }
    //initializing_app_end...

    //RefreshLastNews
    public void RefreshLastNews(){
      // Skipped while main is null; otherwise the retry card is hidden and the spinner shown
      // before the request, whose reply arrives with rif get_Last_ForHome.
      if(main!=null){
          hide_ConnectionErrorGallery();
          indicator_gallery.setVisibility(View.VISIBLE);
          api.get_Last_ForHome((SubApp)mActivity.getApplication(),this);
      }
    }
    //RefreshLastNews_end...

    //get data from server
    @Override
    public void get_data(DataRequest t) {

        // The loading element is hidden for every reply, whatever its rif or status.
        hideLoadingElement();
        if (t.rif.trim().equals("home")) {
            if(t.response_code==HttpURLConnection.HTTP_OK) {
                configuration.fillData(t.data);
                // The configuration is kept both here and on main, so later game launches from
                // either place pass the same data.
                AppConfigurationdata=main.AppConfigurationdata=t.data;
                on_view_initialized();

                //unlock drawer
          main.drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

          //Refresh d!
          RefreshLastNews();
          //Refresh d! end...

            }
        }
        if (t.rif.trim().equals("get_Last_ForHome")){
            indicator_gallery.setVisibility(View.GONE);
            if (t.response_code == HttpURLConnection.HTTP_OK) {
                // The list is cleared before parsing; a parse failure partway keeps the items
                // added so far, and Refresh still runs.
                gallery.list.clear();
                try {
                    JSONArray jsonarray = new JSONArray(t.data);
                    for(int i = 0; i < jsonarray.length(); i++) {
                        gallery.list.add(new LastNews(jsonarray.getString(i)));
                    }
                } catch (Exception e1) {
                }

                gallery.Refresh();
            }else{

                // The retry button calls RefreshLastNews again, which hides this card and restarts
                // the request.
                show_ConnectionErrorGallery(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       RefreshLastNews();
                    }
                });
            }



        }


    }
    //get data from server_end...

}
