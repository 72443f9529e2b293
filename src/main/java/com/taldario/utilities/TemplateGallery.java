/*
 * Builds a swipeable image gallery: a ViewPager whose pages come from `list` through
 * CustomAdapter, a caption at the bottom, and a row of round page dots. initialize must run first,
 * because it creates viewPager, adapter and indicator_view and reads the display density. Refresh
 * then builds one dot per list entry, tells the adapter the data changed and jumps to page 0. Each
 * page change calls selectItem, which paints every dot with one themed drawable and the current
 * dot with another. Tapping a page image passes its position to Clickhandler when one is set.
 */
package com.taldario.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taldario.puzzle.R;
import com.taldario.puzzle._MainTemplate;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class TemplateGallery extends RelativeLayout {

    public LinearLayout indicator_view;
    /**
     * Gallery entries. The adapter's page count and the dot loop in colorize_all both read this
     * size, so call Refresh after changing it to keep the dots in step.
     */
    public List<LastNews> list = new ArrayList<>();
    public Context context = null;
    public Activity activity = null;
    public ViewPager viewPager = null;
    public CustomAdapter adapter = null;
    public _MainTemplate maintemplate_class = null;
    /**
     * Set from the display metrics in initialize and 1 before that, so dp sizes computed earlier
     * come out in raw pixels.
     */
    public float density = 1f;
    public Resources.Theme theme = null;
    /**
     * Optional; while null, image taps do nothing.
     */
    public TemplateGallery_Interface Clickhandler = null;
    /**
     * Dot views in page order, so the dot at index i belongs to page i; Refresh clears and
     * rebuilds the list.
     */
    public ArrayList<RelativeLayout> list_indicator = new ArrayList<>();

    public TemplateGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // stile
        theme = context.getTheme();
    }

    public void Refresh(){

        // indicator_view and viewPager are created in initialize, so calling Refresh before it
        // throws a NullPointerException.
        indicator_view.removeAllViews();
        list_indicator.clear();
        // Each entry gets a 10dp dot with 3dp margins; at density 2 that is a 20px dot with 6px on
        // each side.
        for (int i = 0; i < list.size(); i++) {
            RelativeLayout dot = new RelativeLayout(context);
            int paddin = (int) (3 * density);
            int dim = (int) (10 * density);
            LinearLayout.LayoutParams layout_instruction = new LinearLayout.LayoutParams(dim, dim);
            layout_instruction.setMargins(paddin, paddin, paddin, paddin);
            indicator_view.addView(dot, layout_instruction);
            list_indicator.add(dot);
        }
        //solo se esiste l'adapter
        if (adapter != null) adapter.notifyDataSetChanged();
        //prima pagina
        viewPager.setCurrentItem(0);
        // With an empty list, colorize_all loops zero times and the lookup of dot 0 throws inside
        // selectItem, where it is caught, so the call still returns normally.
        selectItem(0);
    }

    /**
     * Builds one oval drawable with the ButtonExtraSelectedBGIndicator fill and a 1dp
     * ButtonExtraStrokeIndicator border, and gives it to every dot. The loop bound is list.size(),
     * so entries added to list without a Refresh make get(i) throw.
     */
    public void colorize_all(){
        // colori
        TypedValue typed_value = new TypedValue();
        // typed_value is reused, so each colour is read from data right after its own
        // resolveAttribute call.
        theme.resolveAttribute(R.attr.ButtonExtraSelectedBGIndicator, typed_value, true);
        int bgcolor = typed_value.data;
        theme.resolveAttribute(R.attr.ButtonExtraStrokeIndicator, typed_value, true);
        int stroke_color = typed_value.data;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgcolor);
        shape.setShape(GradientDrawable.OVAL);
        shape.setStroke((int)(1*density),stroke_color);// width, color bordo
        for (int i = 0; i<list.size(); i++){
            // All dots share one drawable instance, since every one of them shows the same look.
            list_indicator.get(i).setBackgroundDrawable(shape);
        }
    }

    /**
     * Adds the children in drawing order: the pager at the back, then the caption, then the dot
     * strip on top, so the caption and dots overlay the pages.
     */
    public void initialize(_MainTemplate maintemplate_class){

        this.maintemplate_class = maintemplate_class;

        // nessun margine nessun padding nessun bordo
        density = getResources().getDisplayMetrics().density;
        // Always zero, so the pager fills the whole layout.
        int paddin = (int)(0*density);

        //creo il layout dei dwipe
        viewPager = new ViewPager(context);
        // Passing true draws the pages in reverse order while the transformer scales and fades
        // them.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(paddin, paddin, paddin, paddin);
        this.addView(viewPager, layoutParams);

        //adapter
        adapter = new CustomAdapter(context);
        viewPager.setAdapter(adapter);

        //testo in basso
        TextView text_bottom = new TextView(context);
        LayoutParams layoutParams_text_bottom = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams_text_bottom.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams_text_bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM );
        // The dot row takes about 16dp (a 10dp dot plus 3dp above and below), so a 19dp bottom
        // margin keeps the caption just above the dots.
        layoutParams_text_bottom.setMargins(0,0,0, (int)(19*density));
        this.addView(text_bottom, layoutParams_text_bottom);
        text_bottom.setTextColor(Color.WHITE);
        text_bottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // The caption is the language string for the key "ultimiPuzzle".
        text_bottom.setText(maintemplate_class.api.language.get_("ultimiPuzzle"));
        text_bottom.setTypeface(Typeface.createFromAsset(maintemplate_class.getContext().getAssets(), "Doctor Soos Light 1.1.ttf"));

        //indicatore dei tocchi
        RelativeLayout indicator = new RelativeLayout(context);
        // The strip spans the full width at the bottom, and the centred indicator_view inside it
        // holds the dots.
        LayoutParams layoutParams_indicator = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams_indicator.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.addView(indicator, layoutParams_indicator);

        indicator_view = new LinearLayout(context);
        LayoutParams layoutParams_indicator_view = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams_indicator_view.addRule(RelativeLayout.CENTER_IN_PARENT);
        indicator.addView(indicator_view, layoutParams_indicator_view);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {

                // Keeps the dot highlight in step with swipes and programmatic page changes.
                selectItem(position);

            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

    } // end initialize


    /**
     * colorize_all first resets every dot, then the dot at position gets a drawable built from
     * ButtonExtraNormalBGIndicator. Any exception, such as a position with no dot, is caught and
     * ignored, which leaves the reset colours.
     */
    public void selectItem(int position){
        try {
            colorize_all();
            TypedValue typed_value = new TypedValue();
            theme.resolveAttribute(R.attr.ButtonExtraNormalBGIndicator, typed_value, true);
            int bgcolor = typed_value.data;
            theme.resolveAttribute(R.attr.ButtonExtraStrokeIndicator, typed_value, true);
            int stroke_color = typed_value.data;
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(bgcolor);
            shape.setShape(GradientDrawable.OVAL);
            shape.setStroke((int)(1*density),stroke_color);// width, color bordo
            list_indicator.get(position).setBackgroundDrawable(shape);
        }catch (Exception e){}
    }

    /**
     * Shrinks and fades the ViewPager pages while they are swiped.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        /**
         * A page shrinks to no less than 85% of its size and fades to no less than 50% opacity.
         */
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();
            // position is the page's offset from the centre in page widths: 0 is centred, -1 is
            // one page to the left.
            if (position < -1) {
                // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // a page is visible
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Worked example with |position| 0.1: scaleFactor 0.9. A 1000x1500 page then gives
                // horzMargin 50 and vertMargin 75. From |position| 0.15 onward, the scale holds at
                // 0.85.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    // Moves the shrunken page back toward the centre. For a left page in the
                    // example above, the shift is 50 - 37.5 = 12.5px.
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }
                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                // Opacity at scale 0.9: 0.5 + (0.05 / 0.15) * 0.5 ≈ 0.67. It is 1 at scale 1 and
                // 0.5 at scale 0.85.
                view.setScaleY(scaleFactor);
                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
            } else
                view.setAlpha(0); // This page is way off-screen to the right.
        }
    }

    /**
     * An inner class, so it reads the outer `list`, `maintemplate_class` and `Clickhandler`
     * directly.
     */
    class CustomAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // The cast means the inflated page layout's root must be a RelativeLayout, or this
            // throws a ClassCastException.
            return view == ((RelativeLayout) o);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            container.removeView((RelativeLayout) object);
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {

            // Inflated without attaching, then added to the container once further down, so the
            // ViewPager gets the page exactly once.
            View view = mLayoutInflater.inflate(R.layout.z_template_scrollgallery_single_view, container, false);
            final ImageView imageView = view.findViewById(R.id.image);
            TextView textView = view.findViewById(R.id.title);
            final ProgressBar indicator_gallery = view.findViewById(R.id.indicator_gallery);
            // The spinner stays visible until Picasso reports success or failure.
            indicator_gallery.setVisibility(VISIBLE);


            textView.setText(list.get(position).title);

            imageView.setTag("1");

            Map<String, String> headers = new HashMap<String, String>();
            headers.put( "resample", "ok");
            headers.put( "resample_w", String.valueOf(500) );
            headers.put( "resample_h", String.valueOf(500) );
            String urlImage = maintemplate_class.api.getImageAppTypeFromS3(list.get(position).s3_image, "big",true);
            headers.put( "cache", maintemplate_class.api.md5(urlImage));
            // resize(500,500) with centerCrop fills a square bitmap. Both callbacks hide the
            // spinner, so a failed load shows no spinner and no image.
            try {
                Picasso.get().load(urlImage)
                        .resize(500,500)
                        .centerCrop()
                        .into(imageView, (new Callback() {
                            @Override
                            public void onSuccess() {
                                indicator_gallery.setVisibility(GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                indicator_gallery.setVisibility(GONE);
                            }

                        }));
            }catch (Exception e){
            }


            // The ViewPager requires instantiateItem to add the page to the container; the same
            // view is returned as the key that isViewFromObject compares.
            container.addView(view);

            //click
            imageView.setClickable(true);
            // position is final and captured, so each page's listener reports its own index.
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    //handler nullo
                    if (Clickhandler != null) Clickhandler.OnClick(position);
                }
            });

            return view;
        }
    }
}
