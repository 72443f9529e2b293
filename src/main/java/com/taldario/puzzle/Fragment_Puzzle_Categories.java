/*
 * Shows the puzzle category grid. It requests the category list, turns the JSON reply into
 * PuzzleCategory entries, and lets a tap open a category, a random puzzle, a custom-image prompt
 * or the saved game. onCreateView stores the view and runs initialize once, which reads the
 * saved-game store, builds the adapter and a grid whose column count sizes every cell, and sends
 * the first request. Replies come back through get_data, which rebuilds the shared list and
 * notifies the adapter; the adapter and its holders read that same list by position at bind and
 * tap time. onResume reads the saved game again and reloads, so the fixed tiles at the top follow
 * the latest state.
 */
package com.taldario.puzzle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldario.common.AdManager_InsideActivity;
import com.taldario.structs.PuzzleCategory;
import com.taldario.sudoku.SudokuPuzzleGame;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.FastCacheManager;
import com.taldario.utilities.dataRequestProtocol;
import com.squareup.picasso.Callback;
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
 * Acts as the dataRequestProtocol receiver handed to the category and random-puzzle requests, so
 * both replies arrive in get_data.
 */
public class Fragment_Puzzle_Categories extends _MainTemplate implements dataRequestProtocol
{
    /**
     * Created in onViewCreated and used only to reload the ad after a configuration change.
     */
    AdManager_InsideActivity mAdManager_InsideActivity;
    /**
     * Set to this in onCreateView so the tile click listener can pass the fragment as the receiver
     * of the random-puzzle request.
     */
    public Fragment_Puzzle_Categories      this_class = null;
    public RecyclerView         listview = null;
    public ContentAdapter       adapter = null;
    /**
     * Rows shown by the grid, in display order. get_data rebuilds it in place, and the adapter,
     * the span lookup and the click handler all index into it by adapter position.
     */
    public ArrayList<PuzzleCategory> list = new ArrayList<PuzzleCategory>();
    /**
     * Raw JSON text of the last successful category reply, forwarded unchanged when a regular
     * category is opened.
     */
    public String PuzzleCategoryData = "";
    /**
     * Thumbnail of the saved custom-image game, made by IsPreviousToContinue and shown on the
     * resume tile.
     */
    Bitmap custom_rescaled = null;
//-----------------------------------------------------------------------------------------------------------------------
public Fragment_Puzzle_Categories()
{

}
//-----------------------------------------------------------------------------------------------------------------------
public void IsPreviousToContinue()
{
    // Both values are reset first, so an empty or unreadable store leaves previous_type empty and
    // get_data then adds no resume tile.
    previous_type = "";
    previous_image = "";
    String json = api.db_puzzle.read_data();
    try
    {
        JSONArray main = new JSONArray( json );

        // Every entry is checked, so the last entry carrying a key wins. Within one entry the
        // checks run image, sudoku_image, custom_image, so a later key overrides an earlier one.
        for( int i = 0; i < main.length(); i++ )
        {
            JSONObject sub = new JSONObject( main.getString( i ) );

            if( sub.has( "image" ) )
            {
                previous_type = "image";
                previous_image = sub.getString( "image" );
            }

            if( sub.has( "sudoku_image" ) )
            {
                previous_type = "sudoku";
            }

            if( sub.has( "custom_image" ) )
            {
                File f = new File( sub.getString( "custom_image" ) );
                // If the saved path no longer exists, previous_type keeps whatever earlier checks
                // set, and no custom resume is offered for that entry.
                if( f.exists() )
                {
                    Bitmap b = BitmapFactory.decodeFile( f.getAbsolutePath() );
                    previous_type = "custom";
                    if( b != null )
                    {
                        // Keeps the aspect ratio at a fixed width of 150 dp. At density 2, a
                        // 4000x3000 picture (ratio about 1.333) becomes 300 by floor(300 / 1.333)
                        // = 225 pixels.
                        float ratio = (float) b.getWidth() / (float) b.getHeight();
                        int final_w = (int)( 150 * api.density );
                        custom_rescaled = Bitmap.createScaledBitmap( b, final_w, (int)Math.floor( final_w / ratio ), true);
                    }
                }
            }
        }
    }
    catch( JSONException e )
    {
        // On malformed JSON the loop stops, keeping whatever values the earlier entries had
        // already set.
        e.printStackTrace();
    }
}
/**
 * Kind of saved game found by IsPreviousToContinue: "image", "sudoku", "custom", or empty when
 * nothing can be resumed.
 */
public String previous_type = "";
/**
 * Remote image name of a saved "image" game, used to build the resume tile's thumbnail.
 */
public String previous_image = "";
//-----------------------------------------------------------------------------------------------------------------------
public class ContentAdapter extends RecyclerView.Adapter< RecyclerView.ViewHolder >
{
//-----------------------------------------------------------------------------------------------------------------------
public ContentAdapter( Context context )
{

}
//-----------------------------------------------------------------------------------------------------------------------
@Override
public int getItemViewType( int position )
{
    // Rows whose category is "header" become full-width header rows; all other rows, including the
    // fixed tiles, are item rows.
    return ( isHeader( position ) ) ? TYPE_HEADER : TYPE_ITEM;
}
//-----------------------------------------------------------------------------------------------------------------------
public static final int TYPE_HEADER = 0;
public static final int TYPE_ITEM = 1;
public static final int TYPE_LOADING = 2;
//-----------------------------------------------------------------------------------------------------------------------
public boolean isHeader( int position )
{
    try
    {
        // Any failure, such as a position past the end or a null category, counts as not a header,
        // so the span lookup gives that row one column.
        return ( list.get( position ).category.trim().equals( "header" ) ) ? true : false;
    }
    catch( Exception e )
    {

    }
    return false;
}
//-----------------------------------------------------------------------------------------------------------------------
@Override
public int getItemCount()
{
    return( list.size() );
}
//-----------------------------------------------------------------------------------------------------------------------
@Override
@NonNull
public RecyclerView.ViewHolder onCreateViewHolder( @NonNull ViewGroup parent, int viewType)
{
    if( viewType == TYPE_HEADER )
    {
        return( new ViewHolderHeader( LayoutInflater.from( parent.getContext() ), parent ) );
    }
    if( viewType == TYPE_LOADING )
    {
        return( new ViewHolderLoading( LayoutInflater.from( parent.getContext() ), parent ) );
    }
    else
    {
        return( new ViewHolder( LayoutInflater.from( parent.getContext() ), parent ) );
    }
}
//-----------------------------------------------------------------------------------------------------------------------
@Override
public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position )
{
    // Header rows are not bound here; only item rows get an image and a title.
    int viewType = getItemViewType( position );
    if( viewType == TYPE_ITEM )
    {
        if( holder instanceof Fragment_Puzzle_Categories.ViewHolder )
        {

                Fragment_Puzzle_Categories.ViewHolder h = (Fragment_Puzzle_Categories.ViewHolder) holder;
                // The three fixed tiles take their pictures through the app's queue loader, while
                // real categories go through the fast cache and Picasso further down.
                if( list.get( position ).category.trim().equals( "random" ) )
                {
                    // Cleared first so a recycled cell never shows a previous row's picture while
                    // the new one loads.
                    h.image.setImageBitmap( null );

                    Map<String, String> conf = new HashMap<String, String>();
                    conf.put( "resample", "ok" );
                    conf.put( "resample_w", String.valueOf( 200 ) );
                    conf.put( "resample_h", String.valueOf( 200 ) );
                    conf.put( "tag", String.valueOf( position ) );
                    conf.put( "store_fast_version", "ok" ); // Salvo una versione della stessa immagine per aprirla velocemente
                    // The request's "tag" entry and the view's tag carry the same position string.
                    h.image.setTag(  String.valueOf( position ) );
                    // The cache key is the MD5 of the image URL, so every bind of this tile points
                    // at the same cached entry.
                    conf.put( "cache" , api.md5( "https://cdn.puzzle-assets.example/app.magic.puzzle/app_images/stella.png" ) );
                    api.imageloader.queueImage( "https://cdn.puzzle-assets.example/app.magic.puzzle/app_images/stella.png", h.image , conf );
                    h.title.setText( list.get( position ).title_to_display );
                }
                else if( list.get( position ).category.trim().equals( "custom" ) )
                {
                    h.image.setImageBitmap( null );

                    Map<String, String> conf = new HashMap<String, String>();
                    conf.put( "resample", "ok" );
                    conf.put( "resample_w", String.valueOf( 200 ) );
                    conf.put( "resample_h", String.valueOf( 200 ) );
                    conf.put( "tag", String.valueOf( position ) );
                    conf.put( "store_fast_version", "ok" ); // Salvo una versione della stessa immagine per aprirla velocemente
                    h.image.setTag(  String.valueOf( position ) );
                    conf.put( "cache" , api.md5( "https://cdn.puzzle-assets.example/app.magic.puzzle/app_images/CameraNext.png" ) );
                    api.imageloader.queueImage( "https://cdn.puzzle-assets.example/app.magic.puzzle/app_images/CameraNext.png", h.image , conf );
                    h.title.setText( list.get( position ).title_to_display );
                }
                else if( list.get( position ).category.trim().equals( "riprendi" ) )
                {


                    // The thumbnail follows the saved game kind read by IsPreviousToContinue: a
                    // small remote image, the local custom thumbnail, or a fixed sudoku picture.
                    if( previous_type.trim().equals( "image" ) )
                    {
                        h.image.setImageBitmap( null );

                        Map<String, String> conf = new HashMap<String, String>();
                        conf.put( "resample", "ok" );
                        conf.put( "resample_w", String.valueOf( 200 ) );
                        conf.put( "resample_h", String.valueOf( 200 ) );
                        conf.put( "tag", String.valueOf( position ) );
                        conf.put( "store_fast_version", "ok" ); // Salvo una versione della stessa immagine per aprirla velocemente
                        h.image.setTag(  String.valueOf( position ) );
                        String size = "small";
                        String url = api.getImageAppTypeFromS3( previous_image, size, true  );
                        conf.put( "cache" , api.md5( url ) );
                        api.imageloader.queueImage( url, h.image , conf );
                    }
                    if( previous_type.trim().equals( "custom" ) )
                    {
                        // Uses the bitmap already scaled in IsPreviousToContinue, so no file is
                        // decoded while binding.
                        h.image.setImageBitmap( custom_rescaled );
                    }
                    if( previous_type.trim().equals( "sudoku" ) )
                    {
                        h.image.setImageBitmap( null );

                        Map<String, String> conf = new HashMap<String, String>();
                        conf.put( "resample", "ok" );
                        conf.put( "resample_w", String.valueOf( 200 ) );
                        conf.put( "resample_h", String.valueOf( 200 ) );
                        conf.put( "tag", String.valueOf( position ) );
                        conf.put( "store_fast_version", "ok" ); // Salvo una versione della stessa immagine per aprirla velocemente
                        h.image.setTag(  String.valueOf( position ) );
                        String size = "medium";
                        String url = api.getImageAppTypeFromS3( "app_images/sudoku_restart.png", size, true  );
                        conf.put( "cache" , api.md5( url ) );
                        api.imageloader.queueImage( url, h.image , conf );
                    }
                    h.title.setText( list.get( position ).title_to_display );
                }
                else
                {


                h.image.setImageBitmap( null );

                String size = "medium";

                // A medium-size remote URL is built from the category's s3_image name.
                String url = api.getImageAppTypeFromS3( list.get( position ).s3_image, size, true  );

                // When this URL was stored in the fast cache before, its picture shows at once;
                // the Picasso load below then replaces it.
                Bitmap bmp = FastCacheManager.getInstance( main ).ReadImageFast( url );
                if( bmp != null )
                {
                    h.image.setImageBitmap( bmp );
                }

                ImageView image = h.image;
                String s3_image = list.get( position ).s3_image;
                // An empty image name starts no load, leaving the cell cleared or showing the
                // fast-cache picture.
                if( !s3_image.trim().equals( "" ) )
                {
                    try{
                        // Resized to 500 by 500 and center-cropped to fill the cell. Both
                        // callbacks are empty, so a failed load leaves whatever picture the cell
                        // already had.
                        Picasso.get().load( url ).resize( 500, 500 ).centerCrop().into( image, new Callback()
                        {
                            @Override
                            public void onSuccess()
                            {

                            }

                            @Override
                            public void onError( Exception e )
                            {

                            }
                        });
                    }
                    catch( Exception e )
                    {
                        Log.d("aaaaaaaaaaaaaaaaaa", "picasso OK err " + e.getLocalizedMessage() );
                    }
                }
                // a recycled cell's load still pending for its former category must not cover it
                else Picasso.get().cancelRequest( image );

                h.title.setText( list.get( position ).title_to_display );

                }
        }
    }
}
//-----------------------------------------------------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------------------------------------------------
public class ViewHolder extends RecyclerView.ViewHolder
{
    public ImageView image;
    public CardView card_view = null;
    public TextView title;

//---------------------------------------------------------------------------------------------------------------------------------------------------
public ViewHolder( LayoutInflater inflater, ViewGroup parent )
{
    super( inflater.inflate( R.layout.single_cell_element, parent, false ) );

    image = itemView.findViewById( R.id.image );
    card_view = itemView.findViewById( R.id.card_view );
    title = itemView.findViewById( R.id.title );

    // Cell height is the column width in pixels minus 30 dp. For example, with dpWidth 411, 3
    // columns and density 2.625: floor(411 / 3) = 137, then 137 * 2.625 = 359.625, minus 78.75
    // gives 280.875, cast to 280 pixels.
    int height = (int) ( Math.floor( api.dpWidth / column_count  ) * api.density - ( 30 * api.density ) );
    ViewGroup.LayoutParams params = image.getLayoutParams();
    params.height = height;
    image.setLayoutParams(params);

    itemView.setOnClickListener( new View.OnClickListener()
    {
        @Override
        public void onClick( View view )
        {
            // The category is looked up again at click time by adapter position, so the tapped
            // tile matches the current list even after a refresh; while it is laid out again
            // (position -1) a tap does nothing.
            if( getAdapterPosition() == RecyclerView.NO_POSITION ) return;
            // The custom tile opens the image prompt only when the hosting activity is available.
            if( getOuter().list.get( getAdapterPosition() ).category.trim().equals( "custom" ) )
            {
                if( main != null )
                {
                    new prompt_agg( main );
                }
            }
            else if( getOuter().list.get( getAdapterPosition() ).category.trim().equals( "random" ) )
            {
                try
                {
                    // The loading element stays up until get_data hides it when the
                    // "get_puzzle_random" reply arrives.
                    showLoadingElement();
                    main.api.RandomPuzzle( this_class);
                }
                catch( Exception e )
                {

                }
            }
            else if( getOuter().list.get( getAdapterPosition() ).category.trim().equals( "riprendi" ) )
            {
                riprendiNow();
            }
            else
            {
                // A regular category opens the category view with the raw category JSON, the
                // category name, and the adapter position minus one as "open"; for example, a tile
                // at position 4 sends "3".
                HashMap< String, String > map = new HashMap<>();
                map.put( "back", "true" );
                map.put( "PuzzleCategoryData", PuzzleCategoryData );
                map.put( "type", "view_by_category" );
                map.put( "open", String.valueOf( getAdapterPosition() - 1 ) );
                map.put( "open_rif", getOuter().list.get( getAdapterPosition() ).category );
                open_activity( store_to_json( map ) );
            }
        }
    });
}
//---------------------------------------------------------------------------------------------------------------------------------------------------
private Fragment_Puzzle_Categories getOuter()
{
    return( Fragment_Puzzle_Categories.this );
}
//---------------------------------------------------------------------------------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------------------------------------------------
public class ViewHolderHeader extends RecyclerView.ViewHolder
{
public ViewHolderHeader( LayoutInflater inflater, ViewGroup parent )
{
    super( inflater.inflate( R.layout.single_cell_element_header, parent, false ) );
}
}
//-----------------------------------------------------------------------------------------------------------------------
public class ViewHolderLoading extends RecyclerView.ViewHolder
{
public FrameLayout image;
public CardView card_view = null;
public TextView title;

//---------------------------------------------------------------------------------------------------------------------------------------------------
public ViewHolderLoading( LayoutInflater inflater, ViewGroup parent )
{
    // Uses the same height formula as the item cells, so a placeholder takes the same space in the
    // grid.
    super( inflater.inflate( R.layout.single_cell_element_placeholder, parent, false ) );

    image = itemView.findViewById( R.id.image );

    int height = (int) ( Math.floor( api.dpWidth / column_count ) * api.density - ( 30 * api.density )   ) ;
    ViewGroup.LayoutParams params = image.getLayoutParams();
    params.height = height;
    image.setLayoutParams(params);
}
//-----------------------------------------------------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------------------------------------------------
public void LoadHelp()
{
    // The "FirstTimeCat" flag lives in the activity's private preferences; once it is true the
    // overlay is not shown again.
    SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
    Boolean status = pref.getBoolean( "FirstTimeCat", false );

    if( status )
    {
        return;
    }

    try
    {

        // Without the hosting activity nothing is shown and the flag stays false, so the overlay
        // is tried again on the next call.
        if( main != null )
        {
            final RelativeLayout mylayout = (RelativeLayout) main.findViewById( R.id.main_container );
            final View help = getActivity().getLayoutInflater().inflate(R.layout.layout_help,null);
            // The overlay covers the whole container and catches taps until it is dismissed.
            mylayout.addView( help, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );

            help.setClickable( true );
            help.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A tap anywhere on the overlay removes it from its parent container.
                    ViewGroup parentView = (ViewGroup) help.getParent();
                    parentView.removeView(help);
                }
            });

            TextView title = (TextView) help.findViewById( R.id.title );
            TextView desc = (TextView) help.findViewById( R.id.desc );

            title.setText( "" );

            // Three help texts in the current language, separated by blank lines; the title is
            // left empty.
            desc.setText( api.language.get_( "help_intro_5" ) + "\r\n\r\n" + api.language.get_( "help_intro_6" ) + "\r\n\r\n" + api.language.get_( "help_intro_7" ) );

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("FirstTimeCat", true);
            // commit writes synchronously, so the flag is stored before the method returns.
            editor.commit();
        }
    }
    catch( Exception e )
    {

    }
}
//-----------------------------------------------------------------------------------------------------------------------
public int column_count = 3;
//-----------------------------------------------------------------------------------------------------------------------
public void RefreshDataNow()
{
    // The loading element stays until get_data hides it on the reply.
    showLoadingElement();
    // The reply arrives in get_data with the rif "getPuzzleCategories".
    api.getPuzzleCategories( (SubApp) mActivity.getApplication(), this );
}
//-----------------------------------------------------------------------------------------------------------------------
@Override
public void onConfigurationChanged(@NonNull Configuration newConfig)
{
    super.onConfigurationChanged(newConfig);
    try
    {
    // The ad is reloaded only when both the wrapper and its inner manager exist; any exception is
    // swallowed.
    if( mAdManager_InsideActivity != null )
        if( mAdManager_InsideActivity.adManager != null )
            mAdManager_InsideActivity.adManager.reloadAd();

    } catch ( Exception e ) {

    }
}
//-----------------------------------------------------------------------------------------------------------------------------
@Override
public void get_data(DataRequest data )
{
    // Both indicators are hidden for every reply, whatever its rif or status.
    hideProblemElement();
    hideLoadingElement();
    if( data.rif.trim().equals( "get_puzzle_random" ) )
    {
        // Only an HTTP 200 reply containing s3_image starts the Puzzle activity; any other reply,
        // or JSON that fails to parse, does nothing visible.
        if( data.response_code == HttpURLConnection.HTTP_OK )
        {
            try
            {
                JSONObject json = new JSONObject( data.data );
                if( json.has( "s3_image" ) )
                {
                    String image = json.getString( "s3_image" );
                    Intent i = new Intent( main, Puzzle.class);
                    i.putExtra( "image", image );
                    i.putExtra( "app_data", AppConfigurationdata );
                    startActivity( i );
                }
            }
            catch( JSONException e )
            {
                e.printStackTrace();
            }
        }
    }
    if( data.rif.trim().equals( "getPuzzleCategories" ) )
    {
        if( data.response_code == HttpURLConnection.HTTP_OK )
        {
            // Stored before parsing, so the raw text is kept even if parsing fails partway.
            PuzzleCategoryData = data.data;
            list.clear();
            PuzzleCategory news_category = null;

            try
            {
                JSONArray jsonarray = new JSONArray( data.data );
                for( int i = 0; i < jsonarray.length(); i++ )
                {
                    PuzzleCategory ncat;
                    ncat = new PuzzleCategory( jsonarray.getString( i ) );
                    // Picks the title for the current language. A missing translation becomes an
                    // empty string, so the comparator below never meets null.
                    ncat.title_to_display = ncat.title.get( api.language.language );
                    if( ncat.title_to_display == null ) ncat.title_to_display = "";
                    // A "news" entry is held out of the sort; if several appear, only the last one
                    // is kept.
                    if( ncat.category.trim().equals( "news" ) )
                    {
                        news_category = ncat;
                    }
                    else
                    {
                        list.add( ncat );
                    }
                }
            }
            catch( Exception e )
            {

            }
            // Sorts by displayed title, ignoring case, so the order depends on the current
            // language. Header rows are sorted along with the rest. A parse error earlier still
            // reaches here with the entries read so far.
            Collections.sort(list, new Comparator<PuzzleCategory>()
            {
                @Override
                public int compare( PuzzleCategory lhs, PuzzleCategory rhs )
                {
                    return lhs.title_to_display.compareToIgnoreCase( rhs.title_to_display );
                }
            });
            // The insertions at index 0 run in reverse display order. With news and a saved game
            // present, the final order is resume, custom, random, news, then the sorted
            // categories.
            if( news_category != null )
            {
                list.add( 0, news_category );
            }
            PuzzleCategory random_category = new PuzzleCategory( "random", "", "Gioca subito", "Play now", "Jetzt spielen" );
            random_category.title_to_display = random_category.title.get( api.language.language );
            random_category.s3_image = "stella.png";
            list.add( 0, random_category );
            PuzzleCategory custom_category = new PuzzleCategory( "custom", "", "Custom", "Custom", "Custom" );
            custom_category.s3_image = "CameraNext.png";
            custom_category.title_to_display = custom_category.title.get( api.language.language );
            list.add( 0, custom_category );
            // The resume tile needs both a last_game of "puzzle" in the "preferenze" preferences
            // and a non-empty previous_type from the saved-game store.
            String last_game = getActivity().getSharedPreferences( "preferenze", Context.MODE_PRIVATE ).getString( "last_game", "" );
            if( last_game.trim().equals( "puzzle" ) )
            {
                if( !previous_type.trim().equals( "" ) )
                {
                    PuzzleCategory riprendi_category = new PuzzleCategory( "riprendi", "", "Riprendi", "Continue", "Weiterspielen" );
                    riprendi_category.title_to_display = riprendi_category.title.get( api.language.language );
                    list.add( 0, riprendi_category );
                }
            }

            adapter.notifyDataSetChanged();
        }
        else
        {
            // On a failed reply, the problem element offers a retry that sends the same request
            // again.
            showProblemElement(new View.OnClickListener()
            {
                @Override
                public void onClick( View v)
                {
                    RefreshDataNow();
                }
            });
        }
    }
}
//-----------------------------------------------------------------------------------------------------------
@Override
public void initialize()
{
    // Runs the setup only once, and only after both the main class and the view are marked ready;
    // has_initialized blocks every later call.
    if( has_main_class_initialized == true && has_view_initialized == true && has_initialized == false )
    {
        has_initialized = true;
        initialize_app();
        LoadHelp();
    }
}
//---------------------------------------------------------------------------------------------------------------------------------------------------
public void initialize_app()
{
    // Done before the adapter exists, so previous_type and the custom thumbnail are ready when the
    // first rows bind.
    IsPreviousToContinue(); // Mi controllo se c'è qualcosa da continuare
    listview = view.findViewById( R.id.listview );
    adapter = new ContentAdapter( getContext() );

    listview.setHasFixedSize( true );
    listview.setAdapter( adapter );

    // One column per 250 dp of width, never fewer than 3. For example, dpWidth 411 gives 1 and is
    // raised to 3, while dpWidth 1280 gives 5.
    column_count = (int) Math.floor( api.dpWidth / 250.0f );
    if( column_count < 3 )
    {
        column_count = 3;
    }

    // The column count must be settled here before any holder is created, because the holders read
    // column_count to size their cells.
    final GridLayoutManager manager = new GridLayoutManager(getContext(), column_count, GridLayoutManager.VERTICAL, false);
    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
    {
        @Override
        public int getSpanSize(int position)
        {
            // Header rows span every column; every other row takes one.
            return adapter.isHeader(position) ? manager.getSpanCount() : 1;
        }
    });

    listview.setLayoutManager(manager);

    RefreshDataNow();
}
//-----------------------------------------------------------------------------------------------------------------------
@Override
public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
{
    // Set first so later click handlers can hand this fragment to requests.
    this_class = this;

    on_create_view();
    // view must be assigned before initialize, because initialize_app looks up the list inside it.
    view = inflater.inflate( R.layout.fragment_categories, container, false );
    initialize();
    on_view_initialized();

    return( view );
}
//-----------------------------------------------------------------------------------------------------------------------
@Override
public void onResume()
{
    super.onResume();
    // Reads the saved game again and reloads the categories on every resume, so the list and the
    // resume tile follow any game saved in the meantime.
    IsPreviousToContinue();
    RefreshDataNow();
}
//-----------------------------------------------------------------------------------------------------------------------
@Override
public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
{
    super.onViewCreated(view, savedInstanceState);

    // Built with the view lifecycle owner, so the ad manager is tied to the view rather than to
    // the fragment.
    mAdManager_InsideActivity = new AdManager_InsideActivity(mActivity, getViewLifecycleOwner(), view);
}
//----------------------------------------------------------------------------------------------------------------
public void riprendiNow()
{

    try
    {

        // Reads the same saved-game store that IsPreviousToContinue uses to build the resume tile.
        String json = api.db_puzzle.read_data();

        JSONArray entries = new JSONArray( json );

        for( int i = 0; i < entries.length(); i++ )
        {
            JSONObject sub = new JSONObject( entries.get(i).toString() );
            // Entries holding "index" are skipped. Every other entry starts one activity per game
            // key it has, so a single entry can launch more than one.
            if( !sub.has( "index" ) )
            {
                if( sub.has( "sudoku_image") )
                {
                    JSONObject o = new JSONObject( sub.toString() );
                    Intent intent = new Intent( main, SudokuPuzzleGame.class);
                    intent.putExtra( "sudoku_image", o.getString( "sudoku_image" ) );
                    intent.putExtra( "app_data", AppConfigurationdata );

                    startActivity( intent );
                }

                if( sub.has( "image") )
                {
                    JSONObject o = new JSONObject( sub.toString() );

                    // The saved piece count is written to preferences before launch, together with
                    // the force_piece_number extra. A missing obj_piece throws JSONException,
                    // which ends the loop without starting this game.
                    SharedPreferences pref = main.getSharedPreferences( "preferenze", Context.MODE_PRIVATE );
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt( "piece_number", o.getInt( "obj_piece" ) ) ;
                    editor.commit();

                    Intent intent = new Intent( main, Puzzle.class);
                    intent.putExtra( "image", o.getString( "image" ) );
                    intent.putExtra( "force_piece_number", "ok" );
                    intent.putExtra( "app_data", AppConfigurationdata );

                    startActivity( intent );
                }
                if( sub.has( "custom_image") )
                {
                    JSONObject o = new JSONObject( sub.toString() );

                    SharedPreferences pref = main.getSharedPreferences( "preferenze", Context.MODE_PRIVATE );
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt( "piece_number", o.getInt( "obj_piece" ) ) ;
                    editor.commit();

                    Intent intent = new Intent( main, Puzzle.class);
                    // A custom game passes the local file path under its own extra instead of a
                    // remote image name.
                    intent.putExtra( "puzzle_image_from_device_gallery", o.getString( "custom_image" ) );
                    intent.putExtra( "force_piece_number", "ok" );
                    intent.putExtra( "app_data", AppConfigurationdata );

                    startActivity( intent );
                }
            }
        }

    }
    catch(JSONException e)
    {
        e.printStackTrace();
    }
}
//----------------------------------------------------------------------------------------------------------------
}
