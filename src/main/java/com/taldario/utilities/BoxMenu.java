/*
 * Builds a grid of clickable cards, one for each entry of lista_comandi, each with an image queued
 * on the template's image loader and a caption below it. The caller fills lista_comandi and sets
 * click_handler, then calls initialize once the template is known. initialize reads the screen
 * width and the tablet flag from the template's api to choose the card size and the column count.
 * Cards go row by row into nested LinearLayouts inside this RelativeLayout, and a click reports
 * the entry's index and rif to click_handler.
 */
package com.taldario.utilities;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.taldario.puzzle.R;
import com.taldario.puzzle._MainTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BoxMenu extends RelativeLayout {

	public Context context = null;
	public float density = 1;
	public Resources.Theme theme = null;
	public _MainTemplate maintemplate_class = null;
	/**
	 * Read when a card is tapped, not when the grid is built, so it may be set or replaced after
	 * initialize.
	 */
	public BoxMenuInterface click_handler = null;

	public Boolean show_banner = true;

	/**
	 * Entries are drawn as cards in list order. The list must be filled before initialize, because
	 * entries added later are never drawn.
	 */
	public List<MenuBoxStruct> lista_comandi = new ArrayList<MenuBoxStruct>();

	public BoxMenu (Context context , AttributeSet attrs) {
		super(context, attrs);

		this.context = context;
		theme = context.getTheme();
	}

	/**
	 * Static, so the counter is shared by every BoxMenu and ids keep advancing across instances
	 * until the counter wraps.
	 */
	private static final AtomicInteger viewIdGenerator = new AtomicInteger(15000000) ;
	/**
	 * Returns the current value and advances the counter with compareAndSet, retrying if another
	 * thread moved it first. Past 16777215 the next value is 1: the call that returns 16777215
	 * leaves 1 for the following call.
	 */
	private static int generateUniqueViewId() {
		while (true) {
			int currentId = viewIdGenerator.get();
			int nextId = currentId + 1 ;
			if (nextId > 16777215 ) nextId = 1;
			if (viewIdGenerator.compareAndSet(currentId, nextId)) {
				return currentId;
			}
		}
	}

    /**
     * Each call adds a complete new grid to this layout, so it is meant to run once per filled
     * list.
     */
    public void initialize(_MainTemplate maintemplate_class) {

    	this.maintemplate_class = maintemplate_class;

    	density = getResources().getDisplayMetrics().density;

		int elem_margin_top = (int) Math.floor ( 5 * density );

    	int w = (int) Math.floor(210 * density);
    	int h = (int) Math.floor(200 * density);
    	int cardMargin = (int) Math.floor(20 * density);

    	// Phones get narrower cards (175 dp instead of 210 dp) and 2 dp margins; tablets keep 20
    	// dp margins and a 5 dp caption gap.
    	if (!maintemplate_class.api.isTablet()){
			w = (int) Math.floor(175 * density);
			h = (int) Math.floor(200 * density);
			cardMargin = (int) Math.floor(2 * density);
			elem_margin_top = (int) Math.floor ( 2 * density );
		}

		// As many columns as fit the screen width, each card with its margin on both sides. For
		// example, a tablet at density 2 has w=420 and cardMargin=40, so a realWidth of 1600 gives
		// 1600/500 = 3 columns.
		int colonne = (int) Math.floor(maintemplate_class.api.realWidth / (w+cardMargin*2));
    	// When fewer entries exist than fit in a row, the row shrinks to the entry count: 2
    	// entries on a 3-column screen give 2 columns. With an empty list colonne is 0, the
    	// division below gives NaN, and the int cast makes that 0 rows.
    	if (lista_comandi.size()<colonne) colonne = lista_comandi.size();

    	// Rows are rounded up. For example, 7 entries in 3 columns give ceil(7/3) = 3 rows, and
    	// the last row holds a single card.
    	int righe = (int) Math.ceil((lista_comandi.size()*1.0)/colonne);

		LinearLayout tot = new LinearLayout(context);
		tot.setOrientation(LinearLayout.VERTICAL);
		addView(tot,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

    	// Runs across all rows as the index into lista_comandi, and advances only when a card is
    	// built.
    	int conta = 0;
    	for (int i=0;i<righe;i++) {

    		LinearLayout riga = new LinearLayout(context);
    		riga.setOrientation(LinearLayout.HORIZONTAL);
    		tot.addView(riga,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

    		for (int col=0;col<colonne;col++) {

				// Only the last row can run past the end of the list; its extra cells are skipped
				// rather than filled with empty cards.
				if (lista_comandi.size() <= conta) {
					continue;
				}

                CardView card = new CardView(context) ;
    			riga.addView(card, w, h);

				RelativeLayout rl =new RelativeLayout(context);
				card.addView(rl,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

    			// The margins are set only after addView, because the card gets its
    			// LinearLayout.LayoutParams from the row at that point.
    			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) card.getLayoutParams();
    			params.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
    			card.setLayoutParams(params);

                card.setBackgroundResource(R.drawable.grid_main_press_status);
				card.setClickable(true);
				// The tag holds the entry's rif, the same value later passed to click_handler.
				card.setTag(lista_comandi.get(conta).rif);

				// conta keeps changing as the loops go on, so the listener captures its own fixed
				// copy of this card's index.
				int finalConta = conta;
				card.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (click_handler != null) {
							click_handler.onClick(finalConta , lista_comandi.get(finalConta).rif);
						}
					}
				});

				ImageView im = new ImageView(context);
				rl.addView(im, (int) (150 * density), (int) (150 * density));
				im.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The caption is placed with a BELOW rule that points at this id, so the image
				// needs its id before that rule is added.
				im.setId(generateUniqueViewId());

				RelativeLayout.LayoutParams rl_params = (RelativeLayout.LayoutParams) im.getLayoutParams();
				rl_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				im.setLayoutParams(rl_params);

				// Options for the image loader: resample to 250 by 250, with a cache key equal to
				// the md5 of the image URL, so every card showing the same URL uses the same key.
				Map<String, String> imParams = new HashMap<String, String>();
				imParams.put("resample", "ok");
				imParams.put("resample_w", String.valueOf(250));
				imParams.put("resample_h", String.valueOf(250));

				String image_url = maintemplate_class.api.getImageAppTypeFromS3("app_images/"+lista_comandi.get(conta).s3_image,"medium",true);

				imParams.put("cache", maintemplate_class.api.md5(image_url) );

				maintemplate_class.api.imageloader.queueImage(image_url,im,imParams);

				TextView text = new TextView(context);
				rl.addView(text,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);

				rl_params = (RelativeLayout.LayoutParams) text.getLayoutParams();
				rl_params.setMargins(0,elem_margin_top,0,0);
				rl_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				rl_params.addRule(RelativeLayout.BELOW, im.getId());
				text.setLayoutParams(rl_params);

				// The caption defaults to nome as given. Four reserved names, compared after
				// trimming, replace it with a translated string or a fixed title.
				text.setText(lista_comandi.get(conta).nome);

				if (lista_comandi.get(conta).nome.trim().equals("puzzle_list")){
					text.setText( maintemplate_class.api.language.get_("lista") );
				}

				if (lista_comandi.get(conta).nome.trim().equals("your_photo")){
					text.setText( maintemplate_class.api.language.get_("create") );
				}

				if (lista_comandi.get(conta).nome.trim().equals("sudoku")){
					text.setText( maintemplate_class.api.language.get_("sudoku_puzzle") );
				}

				if (lista_comandi.get(conta).nome.trim().equals("atlantis")){
					text.setText("Atlantis");
				}

				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
				text.setGravity(Gravity.CENTER);

				conta++;
    		}
    	}
    }
    
}
