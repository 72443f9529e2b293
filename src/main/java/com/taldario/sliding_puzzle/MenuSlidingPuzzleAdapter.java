/*
 * Backs the game's drawer menu list. Each row pairs a key with an icon and shows the icon and the
 * key's translated title. click_target maps a row position back to its key and runs the matching
 * action on the SlidingPuzzle activity. The constructor adds four rows in a fixed order: close,
 * restart, exit and change_bg. List positions therefore match display rows.
 */
package com.taldario.sliding_puzzle;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.taldario.puzzle.Language;
import com.taldario.puzzle.MainActivity;
import com.taldario.puzzle.R;
import com.taldario.puzzle.SlidingPuzzle;

import java.util.ArrayList;

public class MenuSlidingPuzzleAdapter extends BaseAdapter {

   public  SlidingPuzzle main = null;
    public Language language = null;

    public ArrayList<comandi> list = new ArrayList<comandi>();

    static class ViewHolderItem {
        LinearLayout contenitore;
        AppCompatImageView image_vector;
        TextView title;
    }
    /**
     * The key is both the dispatch tag in click_target and the lookup key for the row title.
     */
    class comandi {


        int vector_image = 0;
        String rif = "";

        comandi(String key, int icon) {
            rif = key;
            vector_image = icon;
        }

    }

    public MenuSlidingPuzzleAdapter(SlidingPuzzle m) {


        main = m;

        // Fetched once here, so main.api must already be set when the adapter is built.
        language = main.api.language;

        list.add(new comandi("close", R.drawable.ic_close));
        list.add(new comandi("restart", R.drawable.ic_repeat));
        list.add(new comandi("exit", R.drawable.ic_exit));
        list.add(new comandi("change_bg", R.drawable.ic_color_lens_black_24dp));
    }

    /**
     * Each branch compares the row's key on its own; the constructor's keys are distinct, so one
     * action runs. A position outside the list throws IndexOutOfBoundsException from list.get.
     */
    public void click_target(int position) {

        if (list.get(position).rif.equals("change_bg")){
            main.change_bg();
            main.menu.closeDrawers();
        }
        if (list.get(position).rif.equals("close")) {
            main.menu.closeDrawers();
        }
        if (list.get(position).rif.equals("restart")) {
            main.menu.closeDrawers();
            // The drawer closes first, then the helper reshuffles the current board in place.
            main.game_view.helper.ReorderPuzzle();
        }
        if (list.get(position).rif.equals("exit")) {
            // Stopping the render thread is best effort; if the game view or its thread is
            // missing, only this step is skipped.
            try {
                main.game_view.thread.setRunning(false);
            } catch (Exception e) {

            }

            Intent intent_ = new Intent(main, MainActivity.class);
            // NEW_TASK with CLEAR_TASK replaces the whole task with MainActivity, so Back does not
            // return to the puzzle.
            intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            main.startActivity(intent_);
        }
        if (list.get(position).rif.equals("pause")) {
            main.finish();
        }
        if (list.get(position).rif.equals("size")) {
        }
        if (list.get(position).rif.equals("sound")) {
            if (main.sound_muted == 0) {
                list.get(position).vector_image = R.drawable.ic_music_off;
                this.main.sound_muted = 1;
                SharedPreferences.Editor editor = main.getSharedPreferences("preferenze", Context.MODE_PRIVATE).edit();
                editor.putInt("sounds_status", 1);
                editor.commit();
            } else {
                list.get(position).vector_image = R.drawable.ic_music_on;
                this.main.sound_muted = 0;
                SharedPreferences.Editor editor = main.getSharedPreferences("preferenze", Context.MODE_PRIVATE).edit();
                editor.putInt("sounds_status", 0);
                editor.commit();
            }
            this.notifyDataSetChanged();
            main.menu.closeDrawers();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        final ViewHolderItem item;


        // Rows are recycled: a view is inflated only when none is offered, and its ViewHolderItem
        // is stored as the tag so reuse skips the findViewById lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.cell_puzzle_menu, null);
            item = new ViewHolderItem();
            item.title = view.findViewById(R.id.title);
            item.image_vector = view.findViewById(R.id.image_vector);

            view.setTag(item);
        } else {
            view = convertView;
            item = (ViewHolderItem) view.getTag();
        }


        item.image_vector.setImageResource(list.get(position).vector_image);
        // The title comes from the language table, looked up by the row's key.
        item.title.setText(language.get_(list.get(position).rif));


        return view;
    }
}
