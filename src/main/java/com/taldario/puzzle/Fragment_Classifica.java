/*
 * Shows a ranking list. initialize_app runs once the view exists and asks api.GetHitList for the
 * list, passing the user reference saved from an earlier reply. get_data then parses the JSON
 * reply into the shared list, stores the current user's name, id, reference and points, and saves
 * the reference to preferences for the next request. ContentAdapter draws the list: a user row
 * placed first, then one ranked row per entry, with points shortened by format. The user row's
 * button opens a rename dialog, which updates the local name and preferences and sends
 * api.UpdateUser.
 */
package com.taldario.puzzle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.taldario.common.AdManager_InsideActivity;
import com.taldario.structs.ClassificaStruct;
import com.taldario.utilities.BoxMenu;
import com.taldario.utilities.DataRequest;
import com.taldario.utilities.TemplateGallery;
import com.taldario.utilities.dataRequestProtocol;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing dataRequestProtocol lets this fragment pass itself to api calls, so their replies
 * come back through get_data.
 */
public class Fragment_Classifica extends _MainTemplate implements dataRequestProtocol
{
    public RecyclerView listview = null;
    public ContentAdapter adapter = null;
    public Fragment_Classifica this_class = null;
    public TextInputEditText search = null;
    public BoxMenu box_menu = null;

    AdManager_InsideActivity mAdManager_InsideActivity;

    public TemplateGallery gallery = null;
    public ProgressBar indicator_gallery = null;

    /**
     * These keep their defaults until a reply containing "current" overwrites them; the user row
     * and rename dialog read them directly.
     */
    public String user_name = "user";
    public String user_name_id = "-1";
    public String rif_user = "";
    public String user_points = "";

    /**
     * Every reply hides the loading element, but only a successful GetHitList reply changes the
     * list, so an UpdateUser reply or a failed request leaves the rows as they were.
     */
    @Override public void get_data(DataRequest request)
    {
        hideLoadingElement();
        if(request.rif.trim().equals("GetHitList") && request.response_code == HttpURLConnection.HTTP_OK)
        {
            // The list is emptied before parsing, so a reply that fails to parse partway leaves
            // whatever rows were added before the error; the adapter is told either way.
            list.clear();

            JSONObject json_object_tops = null;
            try
            {
                json_object_tops = new JSONObject(request.data);

                if (json_object_tops.has("data"))
                {
                    JSONObject json_object_data = new JSONObject(json_object_tops.getString("data"));

                    if(json_object_data.has("current"))
                    {
                        JSONObject json_object_current = new JSONObject(json_object_data.getString("current"));
                        user_name = json_object_current.getString("name_user");
                        user_name_id = json_object_current.getString("id");
                        rif_user = json_object_current.getString("rif_user");
                        user_points = json_object_current.getString("points");

                        // The reference is saved so that the next initialize_app sends it to
                        // GetHitList; commit writes it before returning.
                        SharedPreferences shared_pref = getActivity().getSharedPreferences("preferenze", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = shared_pref.edit();
                        editor.putString("_rif_user_", rif_user);
                        editor.commit();
                    }

                    if (json_object_data.has("hit"))
                    {
                        JSONArray json_array_hit = new JSONArray(json_object_data.getString("hit"));

                        for(int i = 0; i < json_array_hit.length(); i++)
                        {
                            JSONObject json_object_single_item = new JSONObject(json_array_hit.getString(i));

                            // Entries missing a name or points are skipped, and since the shown
                            // rank is the list index, later entries move up with no gap.
                            if(json_object_single_item.has("name_user") && json_object_single_item.has("points"))
                            {
                                ClassificaStruct obj = new ClassificaStruct("hit", json_object_single_item.getString("name_user"), json_object_single_item.getString("points"));
                                list.add(obj);
                            }
                        }
                    }

                    // The user row goes in at index 0 after the entries are added, so the first
                    // entry sits at index 1 and is shown with rank 1; if the reply has no "data",
                    // no user row is added and the list stays empty.
                    ClassificaStruct new_obj = new ClassificaStruct("user", "", "");
                    list.add(0, new_obj);
                }

                adapter.notifyDataSetChanged();
            }
            catch (JSONException e) {
                e.printStackTrace();
                adapter.notifyDataSetChanged();
            }
        }
    }

    public Fragment_Classifica() {}

    @Override public void initialize()
    {
        // initialize_app runs at most once, and only after both readiness flags are true;
        // whichever call to initialize first finds them both set triggers it.
        if (has_main_class_initialized && has_view_initialized && !has_initialized)
        {
            has_initialized = true;
            initialize_app();
        }
    }

    public void initialize_app()
    {
        // Relies on view already being inflated, which onCreateView does before calling
        // initialize.
        listview = view.findViewById(R.id.listview);
        adapter = new ContentAdapter(getContext());
        listview.setHasFixedSize(true);
        listview.setAdapter(adapter);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        listview.setLayoutManager(lm);

        SharedPreferences shared_pref = getActivity().getSharedPreferences("preferenze", Context.MODE_PRIVATE);
        // An empty reference is sent when no reply has saved one yet.
        api.GetHitList(this, shared_pref.getString("_rif_user_", ""));

        // Hidden again in get_data when any reply arrives.
        showLoadingElement();
    }

    @Override public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // If the ad manager has not been made yet (it is created in onViewCreated), the exception
        // is swallowed.
        try {
            mAdManager_InsideActivity.adManager.reloadAd();
        } catch (Exception e) {}
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this_class = this;
        on_create_view();

        // The view is inflated before initialize so initialize_app can find the list widget in it.
        view = inflater.inflate(R.layout.fragment_classifica, container, false);
        initialize();

        on_view_initialized();
        return view;
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here because it needs the finished view.
        mAdManager_InsideActivity = new AdManager_InsideActivity(mActivity, this, view);
    }

    ///////////////////////////////////////
    //////////List

    public ArrayList<ClassificaStruct> list = new ArrayList<>();

    /**
     * Holds one ranked entry: name, shortened points and its rank number; taps do nothing.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
    {
        TextView name = null;
        TextView points = null;
        TextView position = null;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.classifica_cell_element_type_hits, parent, false));

            name = itemView.findViewById(R.id.name);
            points = itemView.findViewById(R.id.points);
            position = itemView.findViewById(R.id.position);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v)
                {
                }
            });
        }
    }

    public class ViewHolderHeader extends RecyclerView.ViewHolder
    {
        public ViewHolderHeader(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.single_cell_element_header, parent, false));
        }
    }

    /**
     * The user's own row, whose button opens the rename dialog prefilled with the current name.
     */
    public class ViewHolderUser extends RecyclerView.ViewHolder
    {
        TextView name = null;
        Button set_name = null;

        public ViewHolderUser(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.classifica_cell_element_type_user, parent, false));

            name = itemView.findViewById(R.id.name);
            set_name = itemView.findViewById(R.id.set_name);
            set_name.setText(api.language.get_("set_name"));

            set_name.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v)
                {
                    set_new_username(user_name, user_name_id);
                }
            });
        }
    }

    /**
     * Keys are powers of 1000; floorEntry picks the largest one not above the value, which gives
     * the unit letter.
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<>();
    static {
        suffixes.put(1_000L, "k");
        suffixes.put(1_000_000L, "M");
        suffixes.put(1_000_000_000L, "G");
        suffixes.put(1_000_000_000_000L, "T");
        suffixes.put(1_000_000_000_000_000L, "P");
        suffixes.put(1_000_000_000_000_000_000L, "E");
    }

    public static String format(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return format(Long.MIN_VALUE + 1);
        // Negative values are formatted as positive with a minus sign; the Long.MIN_VALUE case
        // above is moved up by one first because its negation overflows.
        if (value < 0) return "-" + format(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // The value in tenths of the chosen unit: 1234 gives floorEntry 1000 "k" and 1234 / 100 =
        // 12.
        long truncated = value / (divideBy / 10); //the number part of the output times 10

        // A decimal shows only below 10 units and when the tenths digit is not zero: 12 gives
        // "1.2k", 20 gives "2k", and 15600 gives 156, hence "15k".
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);

        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    public class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public ContentAdapter(Context context){}

        /**
         * Type 0 is a header row, 1 the user row, and 2 anything else, including a row whose type
         * lookup throws.
         */
        @Override public int getItemViewType(int position)
        {
            try
            {
                if(list.get(position).type.trim().equals("header"))
                {
                    return 0;
                } else if(list.get(position).type.trim().equals("user"))
                {
                    return 1;
                }
            } catch (Exception e)
            {
            }

            return 2;
        }

        @Override public int getItemCount() { return list.size(); }

        @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
        {
            // Shows the name alone, then adds shortened points when user_points is not blank and
            // parses as a long; if parsing fails, the name alone stays.
            if(getItemViewType(position) == 1) //user
            {
                ViewHolderUser item_registered = (ViewHolderUser) holder;
                item_registered.name.setText(user_name);

                if(!user_points.trim().equals(""))
                {
                    try
                    {
                        item_registered.name.setText(user_name+": "+ Fragment_Classifica.format(Long.parseLong(user_points))+" "+api.language.get_("points_"));
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            if(getItemViewType(position) == 2) //hit
            {
                ViewHolder item = (ViewHolder) holder;
                item.name.setText(list.get(position).title);
                // The list index doubles as rank, which works because the user row holds index 0.
                item.position.setText(String.valueOf(position));

                try
                {
                    // If the points do not parse as a long, the points text is left unchanged.
                    item.points.setText(Fragment_Classifica.format(Long.parseLong(list.get(position).points))+" "+api.language.get_("points_"));
                }
                catch (Exception e)
                {
                }
            }
        }

        @NonNull @Override public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // The view types match the numbers returned by getItemViewType.
            if(viewType == 0) //header
                return new ViewHolderHeader(LayoutInflater.from(parent.getContext()), parent);
            else if(viewType == 1) //user
                return new ViewHolderUser(LayoutInflater.from(parent.getContext()), parent);
            else
                return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }
    }

    /**
     * Ok passes the typed text unchanged, even if empty, to update_user_name; cancel closes the
     * dialog without changes.
     */
    public void set_new_username(String current_name, String hit_id)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final EditText edittext = new EditText(getActivity());
        edittext.setSingleLine();
        edittext.setText(current_name);

        builder.setMessage(api.language.get_("set_user_name_d"));
        builder.setTitle(api.language.get_("set_user_name"));
        builder.setView(edittext);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                String new_user_name = edittext.getText().toString();
                update_user_name(new_user_name);
            }
        });

        builder.setNegativeButton(api.language.get_("annulla_opt"), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {}
        });

        builder.show();
    }

    public void update_user_name(String new_user_name)
    {
        // The field is set before notifyDataSetChanged so the user row redraws with the new name
        // at once, without waiting for the server.
        user_name = new_user_name;
        getActivity().getSharedPreferences("preferenze", Context.MODE_PRIVATE).edit().putString("name_user", new_user_name).commit();
        // The reply goes to get_data, where it only hides the loading element because it is not
        // GetHitList.
        api.UpdateUser(this, rif_user, new_user_name);
        adapter.notifyDataSetChanged();
    }

}
