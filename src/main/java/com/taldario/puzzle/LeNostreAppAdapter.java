/*
 * Adapts the activity's list of apps to rows with a title, a description and an icon. The icon is
 * queued on the activity's image loader, with resampling options and a position tag. Row views are
 * reused through a holder kept in the view's tag.
 */
package com.taldario.puzzle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class LeNostreAppAdapter extends BaseAdapter {

    public LeNostreApp main = null;

    LeNostreAppAdapter(LeNostreApp activity){
        main = activity;
    }

    @Override
    public int getCount() {
        // Rows come straight from the activity's list, so the adapter must be notified whenever
        // that list changes.
        return main.list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int i, View vista_chiamante, ViewGroup parent) {
        // A holder is allocated on every call, but when a view is reused it is replaced by the one
        // stored in the tag.
        ViewHolderItem view_holder = new ViewHolderItem();
        if(vista_chiamante == null)
        {
            LayoutInflater vi = (LayoutInflater)main.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Inflated through the activity's inflater service, with no parent.
            vista_chiamante = vi.inflate(R.layout.cell_our_app, null);
            view_holder.title = (TextView)vista_chiamante.findViewById(R.id.title);
            view_holder.desc = (TextView)vista_chiamante.findViewById(R.id.desc);
            view_holder.image = (ImageView)vista_chiamante.findViewById(R.id.image);

            vista_chiamante.setTag(view_holder);
        }
        else
        {
            view_holder = (ViewHolderItem)vista_chiamante.getTag();
        }



        view_holder.title.setText(main.list.get(i).title);
        view_holder.desc.setText(main.list.get(i).desc);
        // Clearing the bitmap stops a reused row from showing the previous app's icon while the
        // new one loads.
        view_holder.image.setImageBitmap(null);
        view_holder.image.setTag( String.valueOf(i) );
        // The options ask for a 150 by 150 resample and carry the same position tag that was set
        // on the view.
        Map loader_options = new HashMap();loader_options.put("resample", "ok");loader_options.put("resample_w", String.valueOf(150));loader_options.put("resample_h", String.valueOf(150));loader_options.put("tag", String.valueOf(i));
        String image_url = main.list.get(i).image;
        // Loading is queued on the activity's image loader, which receives the view and the
        // options.
        main.image_loader.queueImage(image_url, view_holder.image, loader_options);

        return vista_chiamante;
    }

    static class ViewHolderItem {
        TextView title;
        TextView desc;
        ImageView image;
    }
}
