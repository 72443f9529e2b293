/*
 * Shows puzzle categories as swipeable pages, each page a grid of that category's puzzle images,
 * plus an optional side list of category titles that jumps the pager to a page. The category list
 * comes either from JSON passed in previous_data under "PuzzleCategoryData" or from a server
 * request answered in get_data. In both paths the "news" category is set aside, the rest are
 * sorted by displayed title, and news is put back first. Each page is a child fragment that finds
 * its category by index in the parent's list and fetches its own images. Tapping an image starts
 * SlidingPuzzle with the image, the app data and gameType.
 */
package com.taldario.puzzle;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.taldario.common.AdManager_InsideActivity;
import com.taldario.structs.PuzzleCategory;
import com.taldario.structs.PuzzleImagesForCategory;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.FastCacheManager;
import com.taldario.utilities.dataRequestProtocol;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * initialize runs the setup only once, and only after the view has been inflated, because
 * initialize_app looks up the pager and side list inside view.
 */
public class Fragment_SlidingPuzzle_SingleCategories extends _MainTemplate implements dataRequestProtocol {




    /**
     * Set in onCreateView. The pages are this screen's child fragments and reach it through
     * getParent().
     */
    public Fragment_SlidingPuzzle_SingleCategories this_class;
    /**
     * Read from the "gameType" key of previous_data and passed to every puzzle launch; it stays ""
     * when the key is absent or the JSON fails to parse.
     */
    public String gameType = "";
    /**
     * Shared by the pager, the side list and every page: index i is page i and side row i, so any
     * reorder must be followed by notifying both adapters.
     */
    public ArrayList<PuzzleCategory> list = new ArrayList<PuzzleCategory>();
    ViewPager mPager;
    MyAdapter mAdapter;
    public RecyclerView SideList = null;
    /**
     * Page shown first: the index of the first category whose trimmed name equals open_rif,
     * otherwise 0.
     */
    public int selected_page = 0;
    /**
     * Stays null when the layout has no SideList view, which is why get_data checks it before
     * notifying.
     */
    public ContentAdapter adapter = null;

    /**
     * Created in onViewCreated, so onConfigurationChanged null-checks it for changes that come
     * earlier.
     */
    AdManager_InsideActivity mAdManager_InsideActivity;


    /**
     * One pager page holding the images of the category at index mNum in the parent's list; it
     * must be a child fragment of this screen for getParent to work.
     */
    public static class ArrayListFragment extends Fragment implements dataRequestProtocol {
        /**
         * Filled only from the getPuzzleForCategory reply; entries whose category is "header"
         * become full-width rows.
         */
        public ArrayList<PuzzleImagesForCategory> list = new ArrayList<PuzzleImagesForCategory>();
        public RecyclerView listview = null;
        int mNum;
        public View view = null;
        public SwipeRefreshLayout swipeContainer;
        public ContentAdapter adapter = null;
        /**
         * Also used by ViewHolder to size square previews, so it must be set before the grid
         * creates holders, as onCreateView does.
         */
        public int column_count = 3;

        /**
         * Puts the index in the arguments so a page the pager recreates from saved state gets the
         * same index back in onCreateView.
         */
        static ArrayListFragment newInstance(int num) {
            ArrayListFragment f = new ArrayListFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        /**
         * Richiede i dati al server
         */
        public void RequestData(){
            // a page made before the parent's list holds its index requests nothing
            if( mNum >= this.getParent().list.size() ) return;
            this.getParent().hideProblemElement();
            this.getParent().api.getPuzzleForCategory((SubApp)this.getParent().mActivity.getApplication(), this, this.getParent().list.get(mNum).category );
        }

        /**
         * Controllare i dati ritornati dal server
         * @param data
         */
        @Override
        public void get_data(DataRequest data) {
            // Other rif values and non-200 codes leave the list and grid untouched.
            if( data.rif.trim().equals( "getPuzzleForCategory" ) ){
                if( data.response_code == HttpURLConnection.HTTP_OK ){
                    // Cleared before parsing so a repeated request replaces the grid rather than
                    // appending; if parsing fails midway, the entries read so far are kept.
                    list.clear();
                    try {
                        JSONArray json_array = new JSONArray(data.data);
                        for (int i = 0; i < json_array.length(); i++) {
                            // Each array element is read as a string and handed to the
                            // PuzzleImagesForCategory constructor.
                            PuzzleImagesForCategory temp = new PuzzleImagesForCategory(json_array.getString(i));
                            list.add(temp);
                        }
                    } catch (Exception ex) {

                    }
                    // Placed after the try block so the grid refreshes even when parsing stopped
                    // early.
                    adapter.notifyDataSetChanged();
                }
            }
        }



        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            view = inflater.inflate(R.layout.fragment_view_by_categories_single, container, false);
            // Must be read before RequestData, which uses it as the index into the parent's list;
            // with no arguments the page takes index 0.
            mNum = getArguments() != null ? getArguments().getInt("num") : 0;

            //listview
            listview = (RecyclerView)view.findViewById(R.id.listview);
            adapter = new ContentAdapter(this.getContext());

            listview.setHasFixedSize(true);
            listview.setAdapter(adapter);

            // Columns are floor(dpWidth / 250), raised to at least 3: a dpWidth of 1280 gives 5,
            // 900 gives 3, and 600 gives 2, which becomes 3.
            column_count = (int)Math.floor( this.getParent().api.dpWidth / 250);
            if( column_count < 3 ){
                column_count = 3;
            }

            final GridLayoutManager manager = new GridLayoutManager(this.getContext(), column_count, LinearLayoutManager.VERTICAL, false);


            // Header rows take the full span and image cells take one column, so a header always
            // starts its own row.
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.isHeader(position)
                            ? manager.getSpanCount()
                            : 1;
                }
            });

            listview.setLayoutManager(manager);

            // Runs on every view creation, so a page the pager destroyed and rebuilt fetches its
            // images again.
            RequestData();





            return view;
        }



        /**
         * nascondi l'elemento di loading
         */
        public void hideLoadingElement(){
            // view is only set in onCreateView, so a call before that does nothing.
            if(this.view != null) {
                ((RelativeLayout) this.view.findViewById(R.id.loading_panel)).setVisibility(View.GONE);
            }
        }
        /**
         * mostra l'elemento di loading
         */
        public void showLoadingElement(){
            if(this.view != null) {
                ((RelativeLayout) this.view.findViewById(R.id.loading_panel)).setVisibility(View.VISIBLE);
            }
        }


        /**
         * The cast holds only while the page is hosted by this screen's child fragment manager.
         */
        public Fragment_SlidingPuzzle_SingleCategories getParent(){
            return (Fragment_SlidingPuzzle_SingleCategories) getParentFragment();
        }



        /**
         * Called by MyAdapter.getItemPosition on each pager refresh; the body is empty, so the
         * page keeps its current grid.
         */
        public void update(){

        }



        /**
         * Grid adapter over the page's list; the context argument is not stored.
         */
        public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            public ContentAdapter(final Context context) {

            }

            @Override
            public int getItemCount() {
                return list.size();
            }

            //dice se una posizione è header o no
            public boolean isHeader(int position){
                try {
                    if (list.get(position).category.trim().equals("header")) {
                        return true;
                    }
                }
                catch( Exception ex ){

                }
                return false;
            }

            @Override
            public int getItemViewType(int position) {
                // Type 0 is a header and type 1 an image; onCreateViewHolder and onBindViewHolder
                // both branch on these values.
                return isHeader(position) ? 0 : 1;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int type) {
                // create a new view
                if( type == 0 ) {
                    return new ViewHolderHeader(LayoutInflater.from(parent.getContext()), parent);
                }
                else{
                    return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
                }
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

                // Header rows carry no data to bind.
                if (getItemViewType(position) == 0) {
                }
                else {
                    final ViewHolder h = (ViewHolder) holder;


                    // Clearing first stops a recycled holder from showing the previous position's
                    // picture while the new one loads.
                    h.image.setImageBitmap(null);

                    Map loader_options = new HashMap<>();
                    loader_options.put("resample", "ok");
                    loader_options.put("resample_w", String.valueOf(200));
                    loader_options.put("resample_h", String.valueOf(200));
                    loader_options.put("tag", String.valueOf(position));
                    loader_options.put("store_fast_version", "ok");
                    h.image.setTag(String.valueOf(position));

                    // Builds the medium-size URL from the item's s3_image, and its md5 becomes the
                    // "cache" entry of the options.
                    String image_url = getParent().api.getImageAppTypeFromS3(list.get(position).s3_image, "medium", false);
                    loader_options.put("cache", getParent().api.md5(image_url));

                    // A bitmap already in FastCacheManager is shown at once; the Glide load below
                    // still runs for the same URL.
                    Bitmap fast_bitmap = FastCacheManager.getInstance(getParent().main).ReadImageFast(image_url);
                    if (fast_bitmap != null) {
                        h.image.setImageBitmap(fast_bitmap);
                    }

                    ImageView img = h.image;
                    try {
                        // Glide ties the request to the ImageView, so rebinding the holder
                        // replaces any earlier load still pending for that view.
                        Glide
                                .with(img.getContext())
                                .load(image_url)
                                .fitCenter()
                                .centerCrop()
                                .into(img);
                    }
                    catch (Exception ex){

                    }

                }
            }

        }


        /**
         * Image cell; its preview height is fixed once at creation, from the page's column count.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public CardView card_view = null;
            public ImageView image = null;

            public ViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                super(inflater.inflate(R.layout.single_cell_element_single_category, parent, false));
                card_view = (CardView)itemView.findViewById(R.id.card_view);
                image = (ImageView) itemView.findViewById(R.id.image);

                //Rendiamo quadrata la preview
                android.view.ViewGroup.LayoutParams params = this.image.getLayoutParams();
                // Height in pixels is floor(dpWidth / column_count) * density - 30 * density; with
                // dpWidth 360, 3 columns and density 3 that is 120 * 3 - 90 = 270.
                params.height = (int)(Math.floor(getParent().api.dpWidth / column_count ) * getParent().api.density - 30 * getParent().api.density );
                this.image.setLayoutParams(params);



                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap while the list is laid out again (position -1) opens nothing.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // getParent here is the page's, so the loading panel shown is the parent
                        // screen's.
                        getParent().showLoadingElement();

                        Intent intent = new Intent(getParent().getActivity(), SlidingPuzzle.class);
                        Bundle mBundle = new Bundle();
                        // Reads the item at click time from this page's list, through getOuter.
                        mBundle.putString("image", getOuter().list.get(getAdapterPosition()).s3_image);
                        mBundle.putString("app_data", getParent().AppConfigurationdata);
                        mBundle.putString("gameType", getParent().gameType);
                        intent.putExtras(mBundle);
                        startActivity(intent);

                        // Hides the panel after 2000 ms whether or not the puzzle screen has
                        // appeared by then.
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                getParent().hideLoadingElement();
                            }
                        }, 2000);
                    }
                });


            }

            final ArrayListFragment getOuter() {
                return ArrayListFragment.this;
            }


        }

        public class ViewHolderHeader extends RecyclerView.ViewHolder {

            public ViewHolderHeader(final LayoutInflater inflater, final ViewGroup parent) {
                super(inflater.inflate(R.layout.single_cell_element_header, parent, false));

            }

        }


    }

    /**
     * One page per category; FragmentStatePagerAdapter destroys off-screen pages and rebuilds them
     * from their saved arguments.
     */
    public class MyAdapter extends FragmentStatePagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count follows the shared list, so it changes only after
            // notifyDataSetChanged.
            return list.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return ArrayListFragment.newInstance(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Calls update on each existing page, then returns the base value, which keeps
            // existing pages in place instead of rebuilding them.
            ArrayListFragment f = (ArrayListFragment)object;
            if( f != null ){
                f.update();
            }
            return super.getItemPosition(object);
        }
    }


    /**
     * Controllare i dati ritornati dal server
     * @param data
     */
    @Override
    public void get_data(DataRequest data) {
        if( data.rif.trim().equals( "getPuzzleCategories" ) ){
            if( data.response_code == HttpURLConnection.HTTP_OK ){
                list.clear();
                PuzzleCategory news_category = null;
                try {
                    JSONArray json_array = new JSONArray(data.data);
                    for (int i = 0; i < json_array.length(); i++) {
                        PuzzleCategory puzzle_category = new PuzzleCategory(json_array.getString(i));
                        // The display title is taken from the title map for the current language,
                        // and a missing entry becomes "", so the sort never compares against null.
                        puzzle_category.title_to_display = puzzle_category.title.get(this.api.language.language);
                        if (puzzle_category.title_to_display == null) puzzle_category.title_to_display = "";

                        //se non è di notizie allora lo mette nella lista
                        if( !puzzle_category.category.trim().equals("news")) {
                            list.add(puzzle_category);
                        }
                        else{
                            news_category = puzzle_category;
                        }
                    }

                } catch (Exception ex) {

                }

                // Case-insensitive ascending order: "animals", "Birds", "cars".
                Collections.sort(list, new Comparator<PuzzleCategory>() {
                    public int compare(PuzzleCategory obj1, PuzzleCategory obj2) {
                        // ## Ascending ##
                        return obj1.title_to_display.compareToIgnoreCase(obj2.title_to_display);
                    }
                });

                //se c'è una categoria di notizie, la metto in testa
                if( news_category != null ) {
                    // Inserted after sorting so news stays at index 0, ahead of the alphabetical
                    // list.
                    list.add(0, news_category);
                }

                mAdapter.notifyDataSetChanged();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void initialize() {
        // Skips until both the main-class and view flags are set, and has_initialized makes any
        // later call a no-op.
        if( has_main_class_initialized == false || has_view_initialized == false || has_initialized == true ) return;
        has_initialized = true;
        initialize_app();
    }

    /**
     * The list is filled first and the pager built after it, so setCurrentItem can reach
     * selected_page when the data was passed in.
     */
    public void initialize_app() {

        //legge il tipo di gioco passato dentro lo store
        try {
            // A parse error here is ignored and leaves gameType as "".
            if (!previous_data.trim().equals("")) {
                JSONObject jObject = new JSONObject(previous_data);
                if( jObject.has("gameType") ){
                    gameType = jObject.getString("gameType");
                }
            }
        }
        catch (Exception ex){

        }

        //se sono ca riceve qualcosa
        if( !previous_data.trim().equals("") ){
            try {
                JSONObject jObject = new JSONObject(previous_data);
                PuzzleCategory news_category = null;
                //se ho le informazioni...
                if( jObject.has("PuzzleCategoryData") ) {
                    //fuoco tutto...
                    list.clear();
                    // A failure while parsing PuzzleCategoryData keeps the categories read before
                    // it.
                    try {
                        JSONArray json_array = new JSONArray( jObject.getString("PuzzleCategoryData"));
                        for (int i = 0; i < json_array.length(); i++) {
                            PuzzleCategory puzzle_category = new PuzzleCategory(json_array.getString(i));
                            puzzle_category.title_to_display = puzzle_category.title.get(this.api.language.language);
                            if (puzzle_category.title_to_display == null) puzzle_category.title_to_display = "";

                            //se non è di notizie allora lo mette nella lista
                            if( !puzzle_category.category.trim().equals("news")) {
                                list.add(puzzle_category);
                            }
                            else{
                                news_category = puzzle_category;
                            }
                        }

                    } catch (Exception ex) { }

                }
                else{
                    //richiedo i dati al server
                    this.api.getPuzzleCategories((SubApp)mActivity.getApplication(), this );
                }

                // Runs in both branches; when a server request was sent instead, the reply path
                // sorts again in get_data.
                Collections.sort(list, new Comparator<PuzzleCategory>() {
                    public int compare(PuzzleCategory obj1, PuzzleCategory obj2) {
                        // ## Ascending ##
                        return obj1.title_to_display.compareToIgnoreCase(obj2.title_to_display);
                    }
                });

                //se c'è una categoria di notizie, la metto in testa
                if( news_category != null ) {
                    list.add(0, news_category);
                }

                String open_rif = "";
                // open_rif is compared with each trimmed category name; the first match wins, and
                // with no match selected_page keeps its value.
                if( jObject.has("open_rif") ){
                    open_rif = jObject.getString("open_rif");

                    for (int i = 0; i < list.size(); i++) {
                        if ( list.get(i).category.trim().equals( open_rif ) ) {
                            selected_page = i;
                            break;
                        }
                    }

                }

            }
            catch (Exception ex) {

            }
        }
        else{
            //richiedo i dati al server
            this.api.getPuzzleCategories((SubApp)mActivity.getApplication(), this );
        }



        mPager = (ViewPager)view.findViewById(R.id.pager);
        // Uses the child fragment manager so each page's getParentFragment returns this screen.
        mAdapter = new MyAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(selected_page);
        mPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                // Sets the title from the raw title map for the current language; a missing index
                // or entry is swallowed and the title is left as it was.
                try {
                    main.setTitle(list.get(position).title.get(api.language.language));
                }
                catch (Exception ex){

                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        try {
            // Sets the first title, because onPageSelected does not fire for the starting page.
            main.setTitle(list.get(selected_page).title.get(api.language.language));
        }
        catch (Exception ex){

        }

        //-------------------------------------------------------------------------------------
        //lista laterale
        SideList = (RecyclerView)view.findViewById(R.id.SideList);
        // Only layouts that contain SideList get the side list; otherwise adapter stays null.
        if( SideList != null ){


            adapter = new ContentAdapter(getContext());

            SideList.setHasFixedSize(true);
            SideList.setAdapter(adapter);
            final LinearLayoutManager manager = new LinearLayoutManager(getContext());
            SideList.setLayoutManager(manager);
        }

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Reloads the ad after the configuration change; any exception from the reload is
        // swallowed.
        super.onConfigurationChanged(newConfig);
        try {
            if (mAdManager_InsideActivity != null) {
                mAdManager_InsideActivity.adManager.reloadAd();
            }
        }
        catch (Exception ex){

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before initialize, and view must be inflated before it too, since
        // initialize_app looks up the pager and side list inside view.
        this_class = this;
        on_create_view();
        view = inflater.inflate(R.layout.fragment_view_by_categories_list, container, false);
        this.initialize();
        on_view_initialized();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tied to the view lifecycle owner, so the ad manager follows the fragment's view rather
        // than the fragment itself.
        mAdManager_InsideActivity = new AdManager_InsideActivity(mActivity, getViewLifecycleOwner(), view);

    }





    //GESTIONE SEZIONE LATERALE
    public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Side-list adapter over the shared categories list, one title row per category, in the
         * same order as the pages.
         */
        public Context context = null;

        //hashmap di già caricati
        Map AlreadyLoaded = new HashMap();


        public ContentAdapter(final Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        //dice se una posizione è header o no
        public Boolean isHeader(int position){
            // Always false, so every row is view type 1 and is bound as a title row.
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            return isHeader(position) ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int type) {
            // create a new view
            return new ViewHolderNormal(LayoutInflater.from(parent.getContext()), parent, this);
        }

        /**
         * Binds title_to_display, the same value the sort used, so the rows read alphabetically
         * after the news row.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            //se qui vale 0 allora sicuramente siamo nell'header
            //nel caso ci fosse da inserirlo
            if (getItemViewType(position) == 0) {

            }
            //altrimenti se vale 1...
            else if (getItemViewType(position) == 1) {
                //recupero il componente giusto
                final ViewHolderNormal h = (ViewHolderNormal)holder;

                //recupero i dati dalla lista
                h.title.setText( list.get(position).title_to_display );
            }

        }

    }



    //---------------------------------------------------------------
    //VARI VIEW HOLDER NECESSARI
    //---------------------------------------------------------------



    public class ViewHolderNormal extends RecyclerView.ViewHolder {
        /**
         * The field initializer runs after super has inflated itemView, so the lookup finds the
         * inflated title view.
         */
        TextView title = (TextView)itemView.findViewById(R.id.title);

        public ViewHolderNormal(final LayoutInflater inflater, final ViewGroup parent, final ContentAdapter adapter) {
            super(inflater.inflate(R.layout.single_cell_side_element, parent, false));

            // Row i and page i share an index in the list, so the tapped position is passed
            // straight to the pager, with no scroll animation.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //su main pager setta la corrente posizione premuta...
                    getOuter().mPager.setCurrentItem(getAdapterPosition(), false);

                }
            });
        }

        final Fragment_SlidingPuzzle_SingleCategories getOuter() {
            return Fragment_SlidingPuzzle_SingleCategories.this;
        }
    }

    /**
     * Header row using the same layout as the grid header; it binds no data.
     */
    public class ViewHolderHeader extends RecyclerView.ViewHolder {
        public ViewHolderHeader(final LayoutInflater inflater, final ViewGroup parent, final ContentAdapter adapter) {
            super(inflater.inflate(R.layout.single_cell_element_header, parent, false));

        }
    }



}
