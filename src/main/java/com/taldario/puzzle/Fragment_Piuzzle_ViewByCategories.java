/*
 * Shows puzzle categories as swipeable pages, each a grid of puzzle images, with an optional side
 * list of category titles. The category list comes either from a saved JSON state or from a
 * network request whose answer arrives in get_data. Both paths sort by displayed title and put the
 * "news" category first. The pager adapter, the side list adapter and the pages all index the same
 * outer list, so page i and side row i stand for list entry i. Each page fetches its own images by
 * its category key and opens the Puzzle activity when an image is tapped.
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
import android.widget.FrameLayout;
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

import com.taldario.common.AdManager_InsideActivity;
import com.taldario.structs.PuzzleCategory;
import com.taldario.structs.PuzzleImagesForCategory;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.FastCacheManager;
import com.taldario.utilities.dataRequestProtocol;
import com.squareup.picasso.Picasso;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fragment_Piuzzle_ViewByCategories extends _MainTemplate implements dataRequestProtocol {

    /**
     * Set in onCreateView. The pages are this screen's child fragments and reach it through
     * getParent().
     */
    public Fragment_Piuzzle_ViewByCategories this_class = null;

    /**
     * Category order shared by the pager, the side list and the pages; it is rebuilt from scratch
     * on each load.
     */
    public ArrayList<PuzzleCategory> list = new ArrayList<>();
    /**
     * Only found when the inflated layout has R.id.SideList, so it stays null in layouts without
     * one.
     */
    public RecyclerView SideList=null;
    ViewPager mPager;
    MyAdapter mAdapter;
    /**
     * Index of the page shown first, taken from the saved "open_rif" key when it matches a
     * category.
     */
    public int selected_page = 0;
    public ContentAdapter adapter = null;
    AdManager_InsideActivity mAdManager_InsideActivity;

    /**
     * Reacts only to the "getPuzzleCategories" answer with HTTP 200; other answers leave the list
     * as it was. The list is cleared first, so a parse error partway through keeps just the
     * entries read before it.
     */
    @Override
    public void get_data(DataRequest item) {
        if ( item.rif.trim().equals("getPuzzleCategories") && item.response_code == HttpURLConnection.HTTP_OK ) {

            this.list.clear();
            PuzzleCategory tmp_news = null;

            try {
                JSONArray json_data = new JSONArray(item.data);
                for (int i = 0; i < json_data.length(); i++) {

                    PuzzleCategory cat = new PuzzleCategory(json_data.getString(i));
                    // A category with no title for the current language gets an empty one, so the
                    // comparator below never meets null.
                    cat.title_to_display = cat.title.get(api.language.language);
                    if ( cat.title_to_display == null ) cat.title_to_display = "";

                    // The "news" entry is held back so that sorting cannot move it; if several
                    // entries are "news", only the last one read is kept.
                    if ( cat.category.trim().equals("news") ) {
                        tmp_news = cat;
                    } else {
                        this.list.add(cat);
                    }

                }
            }
            catch (Exception e) {
            }

            // Categories are sorted case-insensitively by their displayed title. A category with
            // no title for the current language has an empty one and sorts first.
            Collections.sort(this.list, new Comparator<PuzzleCategory>() {
                @Override
                public int compare(PuzzleCategory lhs, PuzzleCategory rhs) {
                    return lhs.title_to_display.compareToIgnoreCase(rhs.title_to_display);
                }
            });

            // Example: "Birds", "animals" and "news" sort to "animals", "Birds", and news is then
            // placed in front of them.
            if ( tmp_news != null ) {
                this.list.add(0, tmp_news);
            }

            // Refreshes the pager and, when it exists, the side list, because both read their size
            // from this list.
            mAdapter.notifyDataSetChanged();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }

        }
    }

    @Override
    public void initialize() {
        // Runs initialize_app once only, and only after both the main class and the view report
        // they are ready.
        if ( has_main_class_initialized == true && has_view_initialized == true && has_initialized == false )
        {
            has_initialized = true;
            initialize_app();
        }
    }

    /**
     * Restores categories from previous_data when it holds JSON; otherwise it requests them. It
     * then wires the pager, its title updates and the side list. The views are looked up on view,
     * so this must run after onCreateView has inflated it.
     */
    public void initialize_app()
    {

        if ( previous_data.trim().equals("") == false) {
            try {
                JSONObject saved_state = new JSONObject(previous_data);
                PuzzleCategory tmp_news = null;
                // Without saved category data the list is requested from the network, and the sort
                // and the open_rif lookup below work on whatever the list already holds.
                if ( saved_state.has("PuzzleCategoryData") ) {

                    this.list.clear();

                    try {
                        JSONArray json_data = new JSONArray(saved_state.getString("PuzzleCategoryData"));
                        for (int i = 0; i < json_data.length(); i++) {

                            PuzzleCategory cat = new PuzzleCategory(json_data.getString(i));
                            cat.title_to_display = cat.title.get(api.language.language);
                            if ( cat.title_to_display == null ) cat.title_to_display = "";

                            if ( cat.category.trim().equals("news") ) {
                                tmp_news = cat;
                            } else {
                                this.list.add(cat);
                            }

                        }
                    }
                    catch (Exception e) {
                    }

                } else {
                    api.getPuzzleCategories( (SubApp) mActivity.getApplication(), this);
                }

                Collections.sort(this.list, new Comparator<PuzzleCategory>() {
                    @Override
                    public int compare(PuzzleCategory lhs, PuzzleCategory rhs) {
                        return lhs.title_to_display.compareToIgnoreCase(rhs.title_to_display);
                    }
                });

                if ( tmp_news != null ) {
                    this.list.add(0, tmp_news);
                }

                saved_state.has("open");
                // The match runs after news has been moved to the front, so selected_page is an
                // index into the final order. For example, with news, animals, Birds and open_rif
                // "Birds", selected_page becomes 2.
                if ( saved_state.has("open_rif") ) {
                    String open_rif = saved_state.getString("open_rif");
                    for (int i = 0; i < this.list.size(); i++) {
                        if (this.list.get(i).category.trim().equals(open_rif)) {
                            selected_page = i;
                            break;
                        }
                    }
                }

            } catch (Exception e) {
            }

        } else {

            api.getPuzzleCategories((SubApp) mActivity.getApplication(), this);

        }

        mPager = view.findViewById(R.id.pager);
        // Uses the child fragment manager, since the pages are children of this fragment and reach
        // it through getParentFragment.
        mAdapter = new MyAdapter(getChildFragmentManager());

        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(selected_page);

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swallows the exception when the list is shorter than the selected position.
                try {
                    main.setTitle(list.get(position).title.get(api.language.language));
                } catch ( Exception e) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Sets the title for the first page. While the list is still empty and waiting for the
        // network, the lookup throws and the title is left unchanged.
        try {
            main.setTitle( list.get(selected_page).title.get(api.language.language) );
        } catch ( Exception e) {
        }

        SideList =  view.findViewById(R.id.SideList);
        if ( SideList != null ) {

            adapter = new ContentAdapter(getContext());
            SideList.setHasFixedSize(true);
            SideList.setAdapter(adapter);
            LinearLayoutManager manager = new LinearLayoutManager(getContext());
            SideList.setLayoutManager(manager);
        }

    }

    /**
     * One pager page showing the puzzle images of the category at index mNum in the parent's list.
     * It fetches its data itself in onCreateView and fills its own list from the answer.
     */
    public static class ArrayListFragment extends Fragment implements dataRequestProtocol {

        public ArrayList<PuzzleImagesForCategory> list = new ArrayList<>();

        public RecyclerView listview = null;
        public View view = null;

        public ContentAdapter adapter = null;

        public SwipeRefreshLayout swipeContainer;

        /**
         * Valid only while this page is attached as a child of the category screen.
         */
        public Fragment_Piuzzle_ViewByCategories getParent() {
            return (Fragment_Piuzzle_ViewByCategories) getParentFragment();
        }

        int mNum;

        /**
         * The index is stored in the arguments because the fragment manager can recreate the page
         * and only the arguments are carried over; onCreateView reads it back.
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
         * Requests this page's images by the category key at mNum; a page made before the
         * parent's list holds that index requests nothing.
         */
        public void RequestData() {
            if ( mNum >= getParent().list.size() ) return;
            // Hides the parent's problem element before the request goes out.
            getParent().hideProblemElement();
            getParent().api.getPuzzleForCategory((SubApp) getParent().mActivity.getApplication(), this, getParent().list.get(mNum).category);
        }

        /**
         * Reacts only to the "getPuzzleForCategory" answer with HTTP 200. The list is cleared
         * first, and any entries parsed before an error are kept.
         */
        @Override
        public void get_data(DataRequest item) {

            if ( item.rif.trim().equals("getPuzzleForCategory") && item.response_code == HttpURLConnection.HTTP_OK ) {

                this.list.clear();
                try {
                    JSONArray json_data = new JSONArray(item.data);
                    for (int i = 0; i < json_data.length(); i++) {
                        PuzzleImagesForCategory entry = new PuzzleImagesForCategory(json_data.getString(i));
                        this.list.add(entry);
                    }
                }
                catch (Exception e) {
                }

                // adapter exists once onCreateView has run, which is where the request is started.
                adapter.notifyDataSetChanged();

            }
        }

        /**
         * Does nothing before onCreateView has inflated view.
         */
        public void hideLoadingElement() {
            if ( this.view != null ) {
                RelativeLayout bar = this.view.findViewById(R.id.loading_panel);
                bar.setVisibility(View.GONE);
            }
        }

        public void showLoadingElement() {
            if ( this.view != null ) {
                RelativeLayout bar = this.view.findViewById(R.id.loading_panel);
                bar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Called from MyAdapter.getItemPosition; it has no body.
         */
        public void update() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            view = inflater.inflate(R.layout.fragment_view_by_categories_single, container, false);

            mNum = getArguments() != null ? getArguments().getInt("num") : 0;

            listview = (RecyclerView) view.findViewById(R.id.listview);

            adapter = new ContentAdapter(getContext());
            listview.setHasFixedSize(true);
            listview.setAdapter(adapter);

            // Gives about one column per 250 dp of screen width, with at least 3. For example,
            // 1000 dp gives 4 columns and 600 dp gives 2, raised to 3. This must be set before any
            // view holder is created, because the holders size their images from it.
            column_count = (int)Math.floor( getParent().api.dpWidth / 250.0F);
            if ( column_count < 3 ) {
                column_count = 3;
            }

            final GridLayoutManager manager = new GridLayoutManager(getContext(), column_count, GridLayoutManager.VERTICAL, false);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A header entry spans the full row, and every other entry takes one column.
                    return (adapter.isHeader(position) ? manager.getSpanCount() : 1);
                }
            });
            listview.setLayoutManager(manager);

            // Started only after the adapter exists, so get_data can notify it.
            RequestData();

            return view;
        }

        /**
         * Grid adapter over this page's list. Entries whose category is "header" get view type 0,
         * and all others get type 1.
         */
        public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            public ContentAdapter(Context context) {
            }

            @Override
            public int getItemViewType(int position) {
                return this.isHeader(position) ? 0 : 1;
            }

            /**
             * An index outside the list, or an entry that fails to read, counts as a normal cell.
             */
            public boolean isHeader(int position) {
                try {
                    PuzzleImagesForCategory current = list.get(position);
                    if (current.category.trim().equals("header")) {
                        return true;
                    }
                } catch ( Exception e) {

                }
                return false;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

                if ( viewType == 0 ) {
                    return new ArrayListFragment.ViewHolderHeader(LayoutInflater.from(parent.getContext()), parent);
                } else if ( viewType == 2 ) {
                    return new ArrayListFragment.ViewHolderLoading(LayoutInflater.from(parent.getContext()), parent);
                } else {
                    return new ArrayListFragment.ViewHolder(LayoutInflater.from(parent.getContext()), parent);
                }

            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

                int type = getItemViewType(position);
                if ( type == 1 ) {

                    if (holder instanceof ViewHolder) {

                        ViewHolder el = (ViewHolder)holder;
                        // Clears the recycled cell first so it does not show the previous
                        // position's picture while the new one loads.
                        el.image.setImageBitmap(null);

                        Map options_local_cache = new HashMap();
                        options_local_cache.put("resample", "ok");
                        options_local_cache.put("resample_w", String.valueOf(200));
                        options_local_cache.put("resample_h", String.valueOf(200));
                        options_local_cache.put("tag", String.valueOf(position));
                        options_local_cache.put("store_fast_version", "ok");

                        el.image.setTag(String.valueOf(position));
                        String url = getParent().api.getImageAppTypeFromS3(list.get(position).s3_image, "medium", false);
                        options_local_cache.put("cache", getParent().api.md5(url));
                        // A bitmap from the fast cache, when present, is shown at once. Picasso
                        // then loads the same URL resized to 500 by 500 and center-cropped into
                        // the same view.
                        Bitmap b = FastCacheManager.getInstance(getParent().main).ReadImageFast(url);
                        if ( b != null) {
                            el.image.setImageBitmap(b);
                        }

                        try {
                            Picasso.get().load(url).resize(500, 500).centerCrop().into(el.image);
                        } catch ( Exception e) {
                        }

                    }

                }

            }

            @Override
            public int getItemCount() {
                return list.size();
            }
        }

        public class ViewHolderLoading extends RecyclerView.ViewHolder {

            public TextView title;
            public FrameLayout image;
            public CardView card_view = null;

            public ViewHolderLoading(LayoutInflater inflater, ViewGroup parent) {
                super(inflater.inflate(R.layout.single_cell_element_placeholder, parent, false));
                image = itemView.findViewById(R.id.image);
                ViewGroup.LayoutParams params = image.getLayoutParams();
                // Cell height in pixels is the column width in dp, rounded down, times density,
                // minus 30 dp. For example, 1000 dp, 4 columns and density 2 give 250 * 2 - 60 =
                // 440 px.
                params.height = (int) ( Math.floor(getParent().api.dpWidth / column_count) * getParent().api.density - getParent().api.density * 30);
                image.setLayoutParams(params);
            }

        }

        public class ViewHolderHeader extends RecyclerView.ViewHolder {

            public ViewHolderHeader(LayoutInflater inflater, ViewGroup parent) {
                super(inflater.inflate(R.layout.single_cell_element_header, parent, false));
            }

        }

        public int column_count = 3;

        /**
         * Grid cell for one puzzle image; a tap starts the Puzzle activity for that image.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView image;
            public CardView card_view = null;

            public ViewHolder(LayoutInflater inflater, ViewGroup parent ) {

                super(inflater.inflate(R.layout.single_cell_element_single_category, parent, false));

                image = (ImageView) itemView.findViewById(R.id.image);
                card_view = (CardView) itemView.findViewById(R.id.card_view);

                ViewGroup.LayoutParams params = image.getLayoutParams();
                // Uses the same formula as the placeholder cell so both kinds of cell have equal
                // heights.
                params.height = (int) ( Math.floor(getParent().api.dpWidth / column_count) * getParent().api.density - getParent().api.density * 30);
                image.setLayoutParams(params);

                itemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view){
                        // getAdapterPosition is NO_POSITION (-1) while the list is being laid out
                        // again: such a tap opens nothing.
                        if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                        // getParent resolves to the page's method here, so the loading element
                        // shown is the parent screen's, not this page's.
                        getParent().showLoadingElement();
                        Intent mIntent = new Intent(getParent().getActivity(), Puzzle.class);
                        Bundle mBundle = new Bundle();

                        // Passes the image key of the tapped entry, read from this page's list
                        // through getOuter.
                        mBundle.putString("image", getOuter().list.get(getAdapterPosition()).s3_image);
                        mBundle.putString("app_data", getParent().AppConfigurationdata);


                        mIntent.putExtras(mBundle);
                        startActivity( mIntent );

                        // The handler has no looper argument, so it runs on the thread that
                        // handled the tap. The loading element is hidden 2000 ms later, whether or
                        // not the activity has appeared.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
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

    }

    /**
     * Creates one page per category. Pages are made by index, so a page reads its category from
     * the shared list each time it requests data.
     */
    public class MyAdapter extends FragmentStatePagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return ArrayListFragment.newInstance(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            ArrayListFragment f = (ArrayListFragment)object;
            if (f != null) {
                f.update();
            }
            // The base class answers POSITION_UNCHANGED, so notifyDataSetChanged keeps existing
            // pages instead of recreating them.
            return super.getItemPosition(object);
        }
    }

    /**
     * Side list adapter showing each category's displayed title. Every row uses the same normal
     * layout.
     */
    public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public Context context = null;

        public ContentAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            return this.isHeader(position) ? 0 : 1;
        }

        public Boolean isHeader(int position) {
            return false;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            return new ViewHolderNormal(LayoutInflater.from(parent.getContext()), parent, this);

        }

        Map AlreadyLoaded = new HashMap();

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            ViewHolderNormal el = (ViewHolderNormal)holder;
            // Reads the same list and index as the pager, which is what lets a row tap select the
            // matching page.
            el.title.setText( list.get(position).title_to_display );

        }

        @Override
        public int getItemCount() {
            return list.size();
        }

    }

    public class ViewHolderHeader extends RecyclerView.ViewHolder {

        public ViewHolderHeader(LayoutInflater inflater, ViewGroup parent, ContentAdapter adapter) {
            super(inflater.inflate(R.layout.single_cell_element_header, parent, false));
        }

    }

    public class ViewHolderNormal extends RecyclerView.ViewHolder {

        TextView title;

        public ViewHolderNormal(LayoutInflater inflater, ViewGroup parent, ContentAdapter adapter ) {

            super(inflater.inflate(R.layout.single_cell_side_element, parent, false));

            title = (TextView) itemView.findViewById(R.id.title);

            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view){
                    // Jumps the pager to the tapped row's index without a scroll animation.
                    getOuter().mPager.setCurrentItem( getAdapterPosition(), false );
                }
            });

        }

        final Fragment_Piuzzle_ViewByCategories getOuter() {
            return Fragment_Piuzzle_ViewByCategories.this;
        }

    }

    /**
     * Reloads the ad after a configuration change when the ad manager exists. Any exception from
     * the reload is swallowed.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (mAdManager_InsideActivity != null) {
                mAdManager_InsideActivity.adManager.reloadAd();
            }
        } catch ( Exception e) {

        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public Fragment_Piuzzle_ViewByCategories() {
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created here, after onCreateView has returned, so the ad manager is still null while
        // initialize runs.
        mAdManager_InsideActivity = new AdManager_InsideActivity(mActivity, getViewLifecycleOwner(), view);

    }

    /**
     * The order matters: on_create_view runs before inflation, and view is assigned before
     * initialize, because initialize_app looks up the pager and side list on it.
     * on_view_initialized comes last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this_class = this;

        on_create_view();
        view = inflater.inflate(R.layout.fragment_view_by_categories_list, container, false);
        initialize();
        on_view_initialized();

        return view;

    }

}
