/*
 * Base Fragment for the app's screens, providing shared fields and helpers. on_create_view reads
 * the "previous_data" argument and marks the view initialized. It also creates an _Api bound to
 * the activity and parses AppConfigurationdata when that string is not blank. The show/hide
 * helpers toggle the loading panel and the retry card found in view, and do nothing while view is
 * null. open_activity starts MainActivity carrying a screen name and the configuration string.
 */
package com.taldario.puzzle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.taldario.structs.AppConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class _MainTemplate extends Fragment {

    public View view = null;
    public _Api api = null;
    public String AppConfigurationdata = "";
    public AppConfiguration configuration = new AppConfiguration();

    /**
     * All three flags start false in the constructor; on_create_view sets only
     * has_view_initialized.
     */
    public Boolean has_main_class_initialized, has_view_initialized, has_initialized;
    public MainActivity main = null;
    public Context mContext;
    public Activity mActivity;
    public String previous_data = "";

    public _MainTemplate(){
        has_main_class_initialized = false;
        has_view_initialized = false;
        has_initialized = false;
        previous_data = "";
    }

    public void get_action_parameters(){
        Bundle bundle = getArguments();
        if(bundle!=null){
            // A missing key yields "", the same value the constructor sets.
            previous_data = bundle.getString("previous_data","");
        }
    }

    public void hideLoadingElement(){
        if(view!=null){
            RelativeLayout loadingPanel = view.findViewById(R.id.loading_panel);
            loadingPanel.setVisibility(View.GONE);
        }
    }

    public void hideProblemElement(){
        if(view!=null) {
            CardView cardRiprova = view.findViewById(R.id.card_riprova);
            cardRiprova.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // mActivity is assigned only when the context is an Activity; otherwise it keeps its
        // previous value.
        mContext = context;
        if (context instanceof Activity){
            mActivity =(Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        main = null;
    }

    public void open_activity( String nome_activity) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        Bundle extras = new Bundle();
        // The new MainActivity receives the screen name under "data" and the raw configuration
        // under "AppConfigurationdata".
        extras.putString("data", nome_activity);
        extras.putString("AppConfigurationdata", AppConfigurationdata);
        intent.putExtras(extras);
        startActivity(intent);
    }

    public void on_create_view(){
        get_action_parameters();
        has_view_initialized = true;
        api = new _Api(getActivity()); // starts class _Api

        if(!AppConfigurationdata.trim().equals("")){
            // Parsing is skipped for a blank string, so configuration keeps the contents it was
            // constructed with.
            configuration.fillData(AppConfigurationdata);
        }
    }

    public void on_view_initialized(){
        ArrayList<String> productsId = new ArrayList<>();
        for (int i = 0; i < configuration.purchases.size(); i++){
            // Collects into productsId the rif of each purchase whose act, once trimmed, equals
            // "ads_remover".
            if(configuration.purchases.get(i).act.trim().equals("ads_remover")){
                productsId.add(configuration.purchases.get(i).rif);
            }
        }
    }

    public void showLoadingElement(){
        if(view!=null){
            RelativeLayout loadingPanel = view.findViewById(R.id.loading_panel);
            loadingPanel.setVisibility(View.VISIBLE);
        }
    }

    public void showProblemElement(View.OnClickListener ok_clickListener){
        if(view!=null){
            CardView cardRiprova = view.findViewById(R.id.card_riprova);
            // The zoom animation is loaded with main as the context before the card becomes
            // visible.
            cardRiprova.startAnimation(AnimationUtils.loadAnimation(main,R.anim.zoom));
            cardRiprova.setVisibility(View.VISIBLE);

            Button riprovaButton = cardRiprova.findViewById(R.id.riprova);
            // The caller's listener is set on the retry button, replacing any earlier one.
            riprovaButton.setOnClickListener(ok_clickListener);
        }
    }

    public void initialize(){
    }

    public String store_to_json(HashMap<String, String> hashmap) {

        JSONObject jsonObj = new JSONObject();

        for (Map.Entry<String, String> entry : hashmap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            try {
                // A map {"a":"1"} becomes the string {"a":"1"}; any JSONException makes the whole
                // result "" rather than a partial object.
                jsonObj.put(key.toString(),value.toString());
            } catch (JSONException e) {
                return "";
            }
        }

        return jsonObj.toString();
    }

    public void OnMenuItemPressed(int itemId){
    }

}
