/*
 * Feeds a settings list from the fragment's config entries. Each row shows the entry's title and
 * description, and when the entry has values it also shows a localized label and the currently
 * chosen value. Rows are reused through a holder kept in the view's tag.
 */
package com.taldario.puzzle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ImpostazioniAdapter extends BaseAdapter {
    /**
     * Reads config and api from this fragment on every call, so the rows always reflect the
     * fragment's current list.
     */
    private Fragment_Impostazioni main;
    private Context context;

    public ImpostazioniAdapter(Context ctx, Fragment_Impostazioni fragment){
        context = ctx;
        main = fragment;
    }

    public int getCount() {
        // One row per config entry; changes show only after the list redraws.
        return main.config.size();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View vista_chiamante, ViewGroup parent) {
        // A holder is allocated on every call, but when a view is reused it is replaced by the one
        // stored in the tag.
        ViewHolderItem view_holder = new ViewHolderItem();
        if(vista_chiamante == null)
        {
            LayoutInflater vi = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Inflated without a parent, so the layout's root layout parameters are not applied.
            vista_chiamante = vi.inflate(R.layout.elemento_impostazione, null);
            view_holder.titolo = (TextView)vista_chiamante.findViewById(R.id.titolo);
            view_holder.descrizione = (TextView)vista_chiamante.findViewById(R.id.descrizione);
            view_holder.stato = (TextView)vista_chiamante.findViewById(R.id.stato);
            view_holder.stato_corrente = (TextView)vista_chiamante.findViewById(R.id.stato_corrente);

            vista_chiamante.setTag(view_holder);
        }
        else
        {
            // A reused view always carries a ViewHolderItem, because the holder is tagged when the
            // row is first inflated.
            view_holder = (ViewHolderItem)vista_chiamante.getTag();
        }

        view_holder.titolo.setText(main.config.get(i).title);
        view_holder.descrizione.setText(main.config.get(i).description);

        //se non ci sono valori
        if( main.config.get(i).valori.size() == 0 ){
            view_holder.stato.setText("");
            view_holder.stato_corrente.setText("");
        }
        else{
            view_holder.stato.setText(main.api.language.get_("impostazione_corrente"));
            // scelta_vera is used as an index into valori, so it must lie within that list's
            // range.
            view_holder.stato_corrente.setText(main.config.get(i).valori.get(main.config.get(i).scelta_vera));
        }

        return vista_chiamante;
    }

    static class ViewHolderItem {
        TextView titolo;
        TextView descrizione;
        TextView stato;
        TextView stato_corrente;
    }
}
