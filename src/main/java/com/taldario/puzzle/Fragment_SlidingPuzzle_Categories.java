/*
 * Shows a scrollable grid of puzzle categories fetched from the server and sends each tap to a
 * game or to a category screen. onCreateView inflates the layout and calls initialize, which runs
 * initialize_app once. initialize_app reads gameType from previous_data, scans the saved puzzle
 * data and sets up the RecyclerView with a GridLayoutManager. Each onResume calls RefreshDataNow,
 * and its reply reaches get_data, which rebuilds the shared list, prepends local entries such as
 * "original" and "riprendi", and notifies the adapter. The adapter and view holders read list,
 * out_prev and column_count directly from the fragment.
 */
package com.taldario.puzzle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldario.common.AdManager_InsideActivity;
import com.taldario.structs.PuzzleCategory;
import com.taldario.sudoku.SudokuPuzzleGame;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.FastCacheManager;
import com.taldario.utilities.dataRequestProtocol;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements dataRequestProtocol so that network replies for both the category request and the
 * random puzzle request come back through get_data.
 */
public class Fragment_SlidingPuzzle_Categories extends _MainTemplate implements dataRequestProtocol {

    /**
     * Built in onViewCreated, so it stays null until the view exists; onConfigurationChanged
     * checks for that.
     */
    AdManager_InsideActivity mAdManager_InsideActivity;
    /**
     * Stays empty unless previous_data carries "gameType". While it is empty, get_data adds the
     * "original" entry. It is also forwarded to the "riprendi" launch and to the single-category
     * screen.
     */
    public String gameType = "";
    /**
     * Set in onCreateView. It gives the click listener inside ViewHolder a reference to the
     * fragment itself, since "this" there is the anonymous listener.
     */
    public Fragment_SlidingPuzzle_Categories this_class = null;

    public RecyclerView listview = null;
    public ContentAdapter adapter = null;

    /**
     * Recomputed in initialize_app and never below 3. ViewHolder reads it to size the image
     * height.
     */
    public int column_count = 3;
    /**
     * Shared by the adapter, the span lookup and the click handlers; get_data clears and refills
     * it on each successful category reply.
     */
    public ArrayList<PuzzleCategory> list = new ArrayList<PuzzleCategory>();

    /**
     * Raw JSON text of the last successful category reply, passed unchanged to the single-category
     * screen.
     */
    public String PuzzleCategoryData = "";

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any failure while reloading the ad is swallowed, so a rotation never crashes the
        // fragment over the ad.
        try {
            if(mAdManager_InsideActivity != null) {
                mAdManager_InsideActivity.adManager.reloadAd();
            }
        } catch(Exception ignored) {}
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdManager_InsideActivity = new AdManager_InsideActivity(mActivity, getViewLifecycleOwner(), view);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again on every resume, so the "riprendi" entry reflects a game saved
        // or finished since the last visit.
        RefreshDataNow();
    }

    @Override
    public void initialize() {
        // initialize_app runs only after both the main-class and view flags are true, and only
        // once because has_initialized is set before the call.
        if(!has_main_class_initialized) {
            return;
        }
        if(!has_view_initialized) {
            return;
        }
        if(has_initialized) {
            return;
        }
        has_initialized = true;

        initialize_app();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        this_class = this;

        on_create_view();
        // The view must exist before initialize, because initialize_app looks up the RecyclerView
        // on it.
        view = inflater.inflate(R.layout.fragment_categories, container, false);

        initialize();
        on_view_initialized();

        return view;
    }

    public void initialize_app() {
        try {
            // Malformed previous_data is ignored by the empty catch, and gameType then keeps its
            // current value.
            if(!previous_data.trim().equals("")) {
                JSONObject app_data = new JSONObject(previous_data);
                if(app_data.has("gameType")) {
                    gameType = app_data.getString("gameType");
                }
            }
        }
        catch(Exception e) {

        }

        // Runs before the adapter exists. It fills previous_type, previous_image and
        // custom_rescaled from the saved data.
        IsPreviousToContinue();

        listview = (RecyclerView) view.findViewById(R.id.listview);
        adapter = new ContentAdapter(getContext());

        listview.setHasFixedSize(true/*mindful of not changing size*/);
        listview.setAdapter(adapter);

        // One column per 250 dp of width, rounded down, with a minimum of 3. For example, 1100 dp
        // gives floor(4.4) = 4, and 600 dp gives 2, which is raised to 3.
        column_count = (int)Math.floor(api.dpWidth/250.0f);
        if(column_count < 3) {
            column_count = 3;
        }

        GridLayoutManager manager = new GridLayoutManager(getContext(), column_count,  RecyclerView.VERTICAL, false);
        // Header rows take the full span count, so they sit alone on their line; every other row
        // takes one column.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isHeader(position) ? manager.getSpanCount() : 1;
            }
        });
        listview.setLayoutManager(manager);

    }

    /**
     * Shows a help overlay only the first time: once "FirstTimeCat" is stored as true in the
     * activity's private preferences, the method returns at once.
     */
    public void LoadHelp() {
        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
        boolean first_time = settings.getBoolean("FirstTimeCat", false);
        if (first_time) {
            return;
        }

        //Mostriamo la schermata di aiuto
        try {
            // If main is null, the flag is not written, so the help will be tried again on the
            // next call.
            if (main != null) {
                RelativeLayout fram = (RelativeLayout) main.findViewById(R.id.main_container);
                final View helper_page = getActivity().getLayoutInflater().inflate(R.layout.layout_help, null);
                // The overlay has MATCH_PARENT width and height. Being clickable, it takes every
                // touch until it is tapped away.
                fram.addView(helper_page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                helper_page.setClickable(true);
                helper_page.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewGroup parent = (ViewGroup) helper_page.getParent();
                        parent.removeView(helper_page);
                    }
                });

                TextView title = (TextView) helper_page.findViewById(R.id.title);
                TextView desc = (TextView) helper_page.findViewById(R.id.desc);

                title.setText("");
                // Three localized help strings joined with blank lines between them.
                String help_text = api.language.get_("help_intro_5") + "\r\n\r\n" + api.language.get_("help_intro_6") + "\r\n\r\n" + api.language.get_("help_intro_7");
                desc.setText(help_text);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("FirstTimeCat", true);
                // commit writes the flag synchronously, so the overlay is not shown again even if
                // the app stops right after.
                editor.commit();
            }
        } catch (Exception e) {
        }

    }

        /**
         * Maps each entry of the fragment's list to a row: view type 0 for headers and 1 for every
         * other category.
         */
        public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

            public ContentAdapter(Context context) {

            }

            /**
             * A category whose trimmed value is "header" counts as a header. An out-of-range
             * position or a null category is caught and treated as a normal row.
             */
            public boolean isHeader(int pos) {
                try {
                    if(list.get(pos).category.trim().equals("header")) {
                        return true;
                    }
                } catch (Exception e) {

                }
                return false;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // View type 0 comes from getItemViewType for header rows and gets the full-width
                // header holder.
                if(viewType == 0) {
                    return new ViewHolderHeader(LayoutInflater.from(parent.getContext()), parent);
                }
                return new Fragment_SlidingPuzzle_Categories.ViewHolder(LayoutInflater.from(parent.getContext()), parent);
            }

            @Override
            public int getItemViewType(int position) {
                if(isHeader(position)) {
                    return 0;
                }
                return 1;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

                int viewType = getItemViewType(position);
                // Header rows bind nothing; only category rows get an image and a title.
                if (viewType == 1) {
                    // Categories (no load more here)
                    Fragment_SlidingPuzzle_Categories.ViewHolder cell_holder = (Fragment_SlidingPuzzle_Categories.ViewHolder) holder;
                    // "random", "custom" and "riprendi" each get a fixed or saved image through
                    // the app's image loader, resampled to 200x200. Its cache key is the md5 of
                    // the image URL.
                    if(list.get(position).category.trim().equals("random")) {

                        final ImageView image_view = cell_holder.image;
                        // Clearing the bitmap first keeps a recycled cell from showing its
                        // previous image while the new one loads.
                        image_view.setImageBitmap(null);

                        Map<String, String> custom_options = new HashMap<>();
                        custom_options.put("resample", "ok");
                        custom_options.put("resample_w", String.valueOf(200));
                        custom_options.put("resample_h", String.valueOf(200));

                        custom_options.put("tag", String.valueOf(position));
                        custom_options.put("store_fast_version", "ok");
                        // The same position string is set both as the view tag and as the loader's
                        // "tag" option.
                        image_view.setTag(String.valueOf(position));

                        //Pragmatically resized image.
                        custom_options.put("cache", api.md5("https://assets.example/app.magic.puzzle/app_images/stella.png"));
                        api.imageloader.queueImage("https://assets.example/app.magic.puzzle/app_images/stella.png", image_view, custom_options);

                        cell_holder.title.setText(list.get(position).title_to_display);
                    }
                    else if(list.get(position).category.trim().equals("custom")) {
                        final ImageView image_view = cell_holder.image;
                        image_view.setImageBitmap(null);

                        Map<String, String> custom_options = new HashMap<>();
                        custom_options.put("resample", "ok");
                        custom_options.put("resample_w", String.valueOf(200));
                        custom_options.put("resample_h", String.valueOf(200));

                        custom_options.put("tag", String.valueOf(position));
                        custom_options.put("store_fast_version", "ok");
                        image_view.setTag(String.valueOf(position));

                        //Pragmatically resized image.
                        custom_options.put("cache", api.md5("https://assets.example/app.magic.puzzle/app_images/CameraNext.png"));
                        api.imageloader.queueImage("https://assets.example/app.magic.puzzle/app_images/CameraNext.png", image_view, custom_options);

                        cell_holder.title.setText(list.get(position).title_to_display);
                    }
                    else if(list.get(position).category.trim().equals("riprendi")) {
                        final ImageView image_view = cell_holder.image;
                        image_view.setImageBitmap(null);

                        Map<String, String> custom_options = new HashMap<>();
                        custom_options.put("resample", "ok");
                        custom_options.put("resample_w", String.valueOf(200));
                        custom_options.put("resample_h", String.valueOf(200));

                        custom_options.put("tag", String.valueOf(position));
                        custom_options.put("store_fast_version", "ok");
                        image_view.setTag(String.valueOf(position));

                        // out_prev index 1 holds the saved sliding-puzzle image; this row exists
                        // only when get_data found both index 0 and index 1, and get_data filled
                        // out_prev before adding it.
                        String image_small = api.getImageAppTypeFromS3(out_prev.get(1, "").toString(), "small", true);
                        //Pragmatically resized image.
                        custom_options.put("cache", api.md5(image_small));
                        api.imageloader.queueImage(image_small, image_view, custom_options);

                        cell_holder.title.setText(list.get(position).title_to_display);
                    }
                    else {
                        final ImageView image_view = cell_holder.image;
                        image_view.setImageBitmap(null);

                        Map<String, String> custom_options = new HashMap<>();
                        custom_options.put("resample", "ok");
                        custom_options.put("resample_w", String.valueOf(200));
                        custom_options.put("resample_h", String.valueOf(200));

                        custom_options.put("tag", String.valueOf(position));
                        custom_options.put("store_fast_version", "ok");
                        image_view.setTag(String.valueOf(position));

                        // Regular categories use the "medium" variant of their s3_image.
                        String image_medium = api.getImageAppTypeFromS3(list.get(position).s3_image, "medium", true);

                        //Pragmatically resized image.
                        custom_options.put("cache", api.md5(image_medium));

                        // A bitmap already in the fast cache is shown at once. The Picasso load
                        // below, cropped to 500x500, then replaces it when it completes.
                        Bitmap fast_bitmap = FastCacheManager.getInstance(main).ReadImageFast(image_medium);
                        if(fast_bitmap != null) {
                            image_view.setImageBitmap(fast_bitmap);
                        }
                        if(!list.get(position).s3_image.trim().equals("")) {
                            try {
                                Picasso.get().load(image_medium).resize(500, 500).centerCrop().into(image_view);
                            } catch (Exception e) {
                            }
                        }
                        // a recycled cell's load still pending for its former category must not cover it
                        else Picasso.get().cancelRequest(image_view);

                        cell_holder.title.setText(list.get(position).title_to_display);
                    }
                }
            }

            @Override
            public int getItemCount() {
                return  list.size();
            }

        }

    /**
     * Header rows only inflate their layout; no fields are bound.
     */
    public class ViewHolderHeader extends RecyclerView.ViewHolder {

        public ViewHolderHeader(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.single_cell_element_header, parent, false));
        }

    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CardView card_view = null;
        /**
         * This initializer works because Java runs field initializers after the super constructor
         * has set itemView.
         */
        public ImageView image = (ImageView) itemView.findViewById(R.id.image);
        public TextView title;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.single_cell_element, parent, false));

            card_view = (CardView) itemView.findViewById(R.id.card_view);
            title = (TextView) itemView.findViewById(R.id.title);
            ViewGroup.LayoutParams params = image.getLayoutParams();
            // The image height follows the column width minus 30 dp for the title. For example,
            // 360 dp wide with 3 columns and density 2 gives floor(120)*2 - 60 = 180 px. This
            // relies on column_count already being set by initialize_app before any holder is
            // created.
            params.height  = (int)(Math.floor(api.dpWidth/column_count)*api.density - api.density*30.0f);
            image.setLayoutParams(params);

            // Routes a tap by the trimmed category of the tapped row: "custom", "random",
            // "original" and "riprendi" each have their own case, and every other category opens
            // the single-category screen.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A tap while the list is laid out again (position -1) does nothing.
                    if(getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if(list.get(getAdapterPosition()).category.trim().equals("custom")) {
                        if(main != null) {
                            // Constructs prompt_agg with main only when main is non-null; the tap
                            // is consumed either way.
                            new prompt_agg(main);
                        }
                        return;
                    }
                    else if(list.get(getAdapterPosition()).category.trim().equals("random")) {
                        try {
                            // The loading element stays visible until get_data runs, which hides
                            // it on any reply. An exception here is swallowed and leaves it
                            // showing.
                            showLoadingElement();
                            main.api.RandomPuzzle(this_class);
                        }
                        catch(Exception e) {

                        }
                        return;
                    }
                    else if(list.get(getAdapterPosition()).category.trim().equals("original")) {
                        try {
                            // Starts SlidingPuzzle with type "original" and the app configuration,
                            // without a gameType.
                            Intent intent = new Intent(getActivity(), SlidingPuzzle.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("type", "original");
                            bundle.putString("app_data", AppConfigurationdata);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } catch (Exception e) {

                        }
                        return;
                    }
                    else if(list.get(getAdapterPosition()).category.trim().equals("riprendi")) {

                        // Resumes the interrupted sliding puzzle with the type and image saved in
                        // out_prev at indices 0 and 1, together with gameType.
                        Intent intent = new Intent(getActivity(), SlidingPuzzle.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("gameType", gameType);
                        bundle.putString("type", out_prev.get(0,"").toString());
                        bundle.putString("image", out_prev.get(1,"").toString());
                        bundle.putString("app_data", AppConfigurationdata);
                        intent.putExtras(bundle);
                        startActivity(intent);

                        return;
                    }
                    else {
                        HashMap<String, String> pp = new HashMap<String, String>();

                        pp.put("back", "true");
                        pp.put("gameType", gameType);
                        pp.put("PuzzleCategoryData", PuzzleCategoryData);
                        pp.put("type", "sliding_puzzles_view_single_categories");
                        // "open" is the adapter position minus one, so a tap on position 3 sends
                        // "2". The category itself goes along as "open_rif".
                        pp.put("open", String.valueOf(getAdapterPosition() - 1));
                        pp.put("open_rif", list.get(getAdapterPosition()).category);

                        // The parameters are serialized by store_to_json and handed to
                        // open_activity.
                        open_activity(store_to_json(pp));

                    }
                    return;

                }
            });

        }

    }

    /**
     * Holds the interrupted sliding puzzle: the type at key 0 and the image at key 1. get_data
     * replaces it from restore_previous_if_needed, whose local variable of the same name shadows
     * this field.
     */
    public SparseArray out_prev = new SparseArray();
    /**
     * Set by IsPreviousToContinue; because the loop visits entries in order, the last entry with a
     * matching key decides the value.
     */
    public String previous_type = "";
    public String previous_image = "";

    /**
     * A thumbnail 150 dp wide of the last saved custom image whose file exists and decodes.
     */
    Bitmap custom_rescaled = null;

    /**
     * Each element of the saved JSON array is itself a JSON string and is parsed a second time. A
     * parse failure is printed and stops the scan, leaving the fields with whatever was set so
     * far.
     */
    public void IsPreviousToContinue() {
        String ret = api.db_puzzle.read_data();

            try {
                JSONArray files = new JSONArray(ret);
                //Cicliamo i file
                for(int j = 0; j < files.length(); j++) {
                    JSONObject file = new JSONObject(files.getString(j));
                    if(file.has("image")) {
                        previous_type = "image";
                        previous_image = file.getString("image");
                    }

                    if(file.has("sudoku_image")) {
                        previous_type = "sudoku";
                    }

                    if(file.has("custom_image")) {
                        File custom_file = new File(file.getString("custom_image"));
                        // A custom entry whose file no longer exists changes nothing. If the file
                        // exists but fails to decode, previous_type still becomes "custom" but no
                        // thumbnail is made.
                        if (custom_file.exists() == true) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(custom_file.getAbsolutePath());
                            previous_type = "custom";
                            if(myBitmap != null) {
                                // The height keeps the aspect ratio. For example, a 1200x800 image
                                // gives ar = 1.5, and at density 2 that makes a width of 300 and a
                                // height of floor(300 / 1.5) = 200.
                                float ar = (float) myBitmap.getWidth() /(float) myBitmap.getHeight();
                                int newWidth = (int)(150.0f*api.density);
                                int newHeight = (int)(Math.floor(newWidth/ar));
                                custom_rescaled = Bitmap.createScaledBitmap(myBitmap, newWidth, newHeight, true);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * Returns a new SparseArray filled only from entries that have "info_element", "image", "type"
     * and "game", and whose game is "sliding_puzzle". On any error, it returns what it has
     * collected so far.
     */
    public SparseArray restore_previous_if_needed() {
        SparseArray out_prev = new SparseArray();

        String ret = main.api.db_puzzle.read_data();

        try {
            JSONArray files = new JSONArray(ret);
            //Cicliamo i file
            for(int j = 0; j < files.length(); j++) {
                //Se abbiamo trovato l'ultima con info_element, l'interruzione è avvenuta

                JSONObject file = new JSONObject(files.getString(j));
                if(file.has("info_element") && file.has("image") && file.has("type") && file.has("game")) {
                    String image = file.getString("image");
                    String type = file.getString("type");
                    String game = file.getString("game");
                    if(game.trim().equals("sliding_puzzle")) {
                        // SparseArray.append on a key that already exists replaces its value, so
                        // the last matching entry in the saved array wins.
                        out_prev.append(0, type);
                        out_prev.append(1, image);
                    }

                }
            }

        } catch (Exception e) {
        }
        return out_prev;
    }

    public void RefreshDataNow() {

        showLoadingElement();
        // The reply reaches get_data, and its getPuzzleCategories branch rebuilds the list.
        api.getPuzzleCategories((SubApp)mActivity.getApplication(), this);
    }

    @Override
    public void get_data(DataRequest request) {
        // Any reply hides both the problem element and the loading element before its rif is
        // checked.
        hideProblemElement();
        hideLoadingElement();
        if(request.rif.trim().equals("get_puzzle_random")) {
            // ri scarica json cn image
            if(request.response_code == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject reply = new JSONObject(request.data);
                    if(reply.has("s3_image")) {
                        String image = reply.getString("s3_image");
                        Intent intent = new Intent(main, Puzzle.class);
                        intent.putExtra("image", image);
                        intent.putExtra("app_data", AppConfigurationdata);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if(request.rif.trim().equals("getPuzzleCategories")) {
            if(request.response_code == HttpURLConnection.HTTP_OK) {
                PuzzleCategoryData = request.data;

                // The list is cleared before parsing, so a parse error partway through leaves only
                // the categories read before it.
                list.clear();
                PuzzleCategory news = null;
                try {
                    JSONArray categories = new JSONArray(request.data);
                    for(int i = 0; i < categories.length(); i++) {
                        PuzzleCategory puzzle_category = new PuzzleCategory(categories.getString(i));
                        puzzle_category.title_to_display = puzzle_category.title.get(api.language.language);
                        // A missing title for the current language becomes "", so the comparator
                        // below never gets a null.
                        if(puzzle_category.title_to_display == null) puzzle_category.title_to_display = "";
                        if(puzzle_category.category.trim().equals("news")) {
                            // A "news" entry is held out of sorting and placed first afterwards;
                            // if several arrive, the last one is used.
                            news = puzzle_category;
                        }
                        else {
                            list.add(puzzle_category);
                        }
                    }
                } catch (Exception e) { }

                // Case-insensitive ascending order by displayed title.
                Collections.sort(list, new Comparator<PuzzleCategory>() {
                    @Override
                    public int compare(PuzzleCategory p1, PuzzleCategory p2) {
                        return p1.title_to_display.compareToIgnoreCase(p2.title_to_display); // Ascending
                    }
                });

                // Each insert at index 0 pushes earlier ones down, so the final order is
                // "riprendi", "original", "news", then the sorted categories.
                if(news != null) {
                    list.add(0, news);
                }

                if(gameType.trim().equals("")) {
                    PuzzleCategory original = new PuzzleCategory("original", "", "Originale", "Original", "Original");
                    original.s3_image = "images/_sliding_puzzle/image.jpg";
                    original.title_to_display = original.title.get(api.language.language);
                    list.add(0, original);
                }

                out_prev = restore_previous_if_needed();
                // "riprendi" is offered only when restore_previous_if_needed found both a type and
                // an image.
                if(out_prev.get(0) != null && out_prev.get(1) != null) {
                    PuzzleCategory riprendi = new PuzzleCategory("riprendi", "", "Riprendi", "Continue", "Weiterspielen");
                    riprendi.title_to_display = riprendi.title.get(api.language.language);
                    list.add(0, riprendi);
                }

                adapter.notifyDataSetChanged();

            } else {
                // On a non-200 reply, the current list is left as it was and the problem element
                // offers a retry that calls RefreshDataNow again.
                showProblemElement(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RefreshDataNow();
                    }
                });
            }
        }
    }

    /**
     * Starts one activity for each key found in each saved entry that has no "index" key: a Sudoku
     * game for "sudoku_image", or Puzzle for "image" or "custom_image". An entry with several such
     * keys starts several activities.
     */
    public void riprendiNow() {
        String ret = api.db_puzzle.read_data();
        try {
            JSONArray arr = new JSONArray(ret);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject story_object = new JSONObject(arr.get(i).toString());

                if(story_object.has("index")) {
                    continue;
                }

                if(story_object.has("sudoku_image")) {
                    JSONObject story_object_copy = new JSONObject(story_object.toString());
                    Intent intent = new Intent(main, SudokuPuzzleGame.class);
                    intent.putExtra("sudoku_image", story_object_copy.getString("sudoku_image"));
                    intent.putExtra("app_data", AppConfigurationdata);
                    startActivity(intent);
                }

                if(story_object.has("image")) {
                    JSONObject story_object_copy = new JSONObject(story_object.toString());

                    SharedPreferences settings = main.getSharedPreferences("preferenze", Context.MODE_PRIVATE);


                    SharedPreferences.Editor editor = settings.edit();
                    // The saved piece count is written to the "preferenze" preferences before the
                    // launch. If "obj_piece" is missing, getInt throws, the catch below ends the
                    // whole loop, and no activity starts for that entry.
                    editor.putInt("piece_number", story_object_copy.getInt("obj_piece"));
                    editor.commit();

                    Intent intent = new Intent(main, Puzzle.class);
                    intent.putExtra("image", story_object_copy.getString("image"));
                    intent.putExtra("force_piece_number", "ok");
                    intent.putExtra("app_data", AppConfigurationdata);
                    startActivity(intent);
                }

                if(story_object.has("custom_image")) {
                    JSONObject story_object_copy = new JSONObject(story_object.toString());

                    SharedPreferences settings = main.getSharedPreferences("preferenze", Context.MODE_PRIVATE);


                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("piece_number", story_object_copy.getInt("obj_piece"));
                    editor.commit();

                    Intent intent = new Intent(main, Puzzle.class);
                    // A custom puzzle is relaunched from its stored device-gallery path rather
                    // than from a server image.
                    intent.putExtra("puzzle_image_from_device_gallery", story_object_copy.getString("custom_image"));

                    intent.putExtra("force_piece_number", "ok");
                    intent.putExtra("app_data", AppConfigurationdata);
                    startActivity(intent);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
