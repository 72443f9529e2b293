/*
 * Supplies the rows of the sudoku game's side menu and acts on a tapped row. The constructor fills
 * list with action codes and icons. getView shows each icon with the text the game's language
 * helper returns for its code. click_target matches the tapped row's code and calls back into
 * SudokuPuzzleGame, its puzzle view and its drawer, and the sound row also saves the new mute
 * state and refreshes the list.
 */
package com.taldario.sudoku;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldario.puzzle.MainActivity;
import com.taldario.puzzle.R;

import java.util.ArrayList;

public class SudokuMenuAdapter extends BaseAdapter {

    /**
     * The order of entries is the display order, and both getView and click_target index into this
     * list by position.
     */
    public ArrayList<comandi> list = new ArrayList<>();
    public SudokuPuzzleGame main = null;

    /**
     * Seven rows are added in a fixed order. The sound icon reflects sound_muted only at
     * construction, so a game with sound_muted 1 starts with the music-off row.
     */
    SudokuMenuAdapter(SudokuPuzzleGame main) {
        this.main = main;
        list.add(new comandi("close",R.drawable.ic_close));
        list.add(new comandi("restart",R.drawable.ic_repeat));
        list.add(new comandi("exit",R.drawable.ic_exit));
        list.add(new comandi("change_bg",R.drawable.ic_color_lens_black_24dp));
        // The icon shows the action: with sound_muted at 0 the row shows the music-on icon.
        if (this.main.sound_muted == 0) {
            list.add(new comandi("sound",R.drawable.ic_music_on));
        }
        else {
            list.add(new comandi("sound",R.drawable.ic_music_off));
        }
        list.add(new comandi("help",R.drawable.ic_help_));
        list.add(new comandi("nuovo_menu_sudoku",R.drawable.ic_filter_9_black_24dp));
    }

    /**
     * Each check is a separate if. The seven codes added in the constructor are distinct, so at
     * most one action runs for a tap, and a position outside the list makes get throw.
     */
    public void click_target(int position) {

        if (list.get(position).rif.equals("change_bg")) {
            this.main.change_bg();
            this.main.menu.closeDrawers();
        }

        if (list.get(position).rif.equals("close")) {
            this.main.menu.closeDrawers();
        }

        if (list.get(position).rif.equals("restart")) {
            this.main.puzzle_view.restart_current_game();
            this.main.menu.closeDrawers();
        }

        // Unlike most actions, help leaves the drawer open.
        if (list.get(position).rif.equals("help")) {
            this.main.show_help();
        }

        // The game data is saved before the draw thread is stopped, and any exception from
        // stopping it is ignored so navigation still happens. The new-task and clear-task flags
        // start MainActivity with the existing task cleared.
        if (list.get(position).rif.equals("exit")) {
            this.main.puzzle_view.store_data();
            try {
                this.main.puzzle_view.thread.setRunning(false);
            } catch (Exception io) {}
            Intent intent = new Intent(this.main, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.main.startActivity(intent);
        }

        // Both done flags are cleared before getSudokuRandom is called with the view, so the
        // loading element and the image load count as unfinished while a new puzzle is fetched.
        if (list.get(position).rif.equals("nuovo_menu_sudoku")) {
            SudokuMainGameView puzzle_view = this.main.puzzle_view;
            puzzle_view.loadingelement.has_done = false;
            puzzle_view.load_puzzle_image_done = false;
            this.main.api.getSudokuRandom(puzzle_view);
            this.main.menu.closeDrawers();
        }

        if (list.get(position).rif.equals("pause")) {
            this.main.finish();
        }
        if (list.get(position).rif.equals("sound")) {
            this.main.menu.closeDrawers();
            // sound_muted is flipped and saved to "sounds_status" in "preferenze", using commit,
            // which writes synchronously. The icon then switches to match the new state.
            if (this.main.sound_muted == 0) {
                list.get(position).image_vector = R.drawable.ic_music_off;
                this.main.sound_muted = 1;
                SharedPreferences pref = this.main.getSharedPreferences("preferenze", android.content.Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("sounds_status",1);
                editor.commit();
            }
            else {
                list.get(position).image_vector = R.drawable.ic_music_on;
                this.main.sound_muted = 0;
                SharedPreferences pref = this.main.getSharedPreferences("preferenze", android.content.Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("sounds_status",0);
                editor.commit();
            }

            // This redraw makes getView pick up the changed image_vector of the sound row.
            this.notifyDataSetChanged();
        }

    }

    /**
     * One menu row: rif is the action code and the key for its title text, and image_vector is the
     * drawable resource shown.
     */
    class comandi {
        String rif = "";
        int image_vector = 0;

        comandi(String rif, int image_vector) {
            this.rif = rif;
            this.image_vector = image_vector;
        }

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolderItem viewHolder;

        // A new row inflates cell_puzzle_menu once and caches its icon and title views in a
        // ViewHolderItem stored as the view's tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) main.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.cell_puzzle_menu, null);
            viewHolder = new ViewHolderItem();
            viewHolder.image_vector = (ImageView) view.findViewById(R.id.image_vector);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(viewHolder);
        } else {

            //we have recyclable row, pull our viewHolder out of the view that was passed to this method and store it locally
            viewHolder = (ViewHolderItem) view.getTag();
        }

        //update the rest of our View objects on-the-fly now that we have our objects post-recycle step.
        viewHolder.image_vector.setImageResource(list.get(position).image_vector);
        // The title comes from looking up the row's code in main.api.language, not from a stored
        // label.
        viewHolder.title.setText(main.api.language.get_(list.get(position).rif));

        return view;
    }

    static class ViewHolderItem {
        LinearLayout contenitore;
        TextView title;
        ImageView image_vector;
    }
}
