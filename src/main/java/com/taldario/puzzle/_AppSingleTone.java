/*
 * Holds the app-wide OkHttpClient in a lazily created singleton and builds a background-picker
 * grid from a remote JSON list. GetBgOptions downloads the list asynchronously and reads the body
 * on OkHttp's callback thread. It then posts to the main looper, where a PuzzleBgStruct is parsed
 * and FillView lays out thumbnails inside the given NestedScrollView. Tapping a thumbnail stores
 * its name in default SharedPreferences under "_puzzle_bg_" and posts EventBus messages so other
 * parts of the app react.
 */
package com.taldario.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.taldario.structs.EventBusMessage;
import com.taldario.structs.PuzzleBgStruct;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public class _AppSingleTone {
    private static _AppSingleTone me;
    public OkHttpClient client = null;
    private _AppSingleTone(){}

    private String BgUrl = "https://api-cdn.puzzlemaker.example/app.magic.puzzle/bg/__bg.json";

    /**
     * Created on first call together with one OkHttpClient that later callers, _AppShared
     * included, share.
     */
    public static _AppSingleTone getInstance(){
        if(me == null){
            me = new _AppSingleTone();
            me.client = new OkHttpClient();
        }
        return me;
    }

    /**
     * Builds a grid with three square thumbnails per row inside nes; an empty list adds nothing.
     */
    public void FillView(NestedScrollView nes, PuzzleBgStruct puzzleBgStruct, int viewWidth ){
        if (puzzleBgStruct.bg.isEmpty()) return;
        int columns = 3;
        Context c = nes.getContext();
        float scale = c.getResources().getDisplayMetrics().density;
        // Thumbnail side starts at 170 dp, converted to pixels by the screen density.
        int dim = (int) (170*scale);

        int maxViewWidth = viewWidth / columns;
        int margin = (int)(10*scale);
        // If a column's width minus a 60 dp allowance is below dim, dim shrinks to that width
        // minus a further 20 dp; e.g. density 2 and viewWidth 1080 give maxViewWidth 360, 360 -
        // 120 = 240 < 340, so dim = 240 - 40 = 200 px.
        if (maxViewWidth-(int)(2*(10*scale)*3) < dim){
            dim = maxViewWidth-(int)(2*(10*scale)*3)-(int)(20*scale);
        }

        LinearLayout mainLayout = new LinearLayout(c);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        nes.addView(mainLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int index = 0; // Indice per l'accesso a bg
        // Each pass adds one row of up to three images; the inner break and the loop condition
        // both stop at the list's end, so 7 entries give rows of 3, 3 and 1.
        do {
            LinearLayout lineLayout = new LinearLayout(c);
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
            mainLayout.addView(lineLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lineLayout.setGravity(Gravity.CENTER);

            for(int column = 0; column < columns; column++) {
                final ImageView img = new ImageView(c);
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                lineLayout.addView(img,dim,dim);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) img.getLayoutParams();
                params.setMargins(margin,margin,margin,margin);
                img.setLayoutParams(params);
                // Picasso loads the "_small.jpg" variant built by getImage, cropping it to dim by
                // dim and never enlarging a smaller image.
                Picasso.get()
                        .load(puzzleBgStruct.getImage(puzzleBgStruct.bg.get(index),"_small.jpg"))
                        .resize(dim,dim)
                        .centerCrop()
                        .onlyScaleDown()
                        .into(img);
                // A final copy is needed because index keeps changing while the lambda must
                // remember this cell's entry.
                final int bgIndex = index;
                img.setOnClickListener(view -> {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("_puzzle_bg_",puzzleBgStruct.bg.get(bgIndex));
                    editor.apply();
                    // Messages go out in this order: close the popup, close the drawers, then
                    // refresh the background.
                    EventBus.getDefault().post(new EventBusMessage("close_popup"));
                    EventBus.getDefault().post(new EventBusMessage("closeDrawers"));
                    EventBus.getDefault().post(new EventBusMessage("refresh_bg"));
                });
                index ++;
                if(index >= puzzleBgStruct.bg.size()){
                    break;
                }
            }
        } while (index < puzzleBgStruct.bg.size());
    }

    public void GetBgOptions(Context c, Boolean hideTime, final NestedScrollView nes, int viewWidth){
        // A main-looper Handler is needed because OkHttp callbacks arrive on a background thread,
        // and views may only be touched on the main thread.
        Handler mainHandler = new Handler(c.getMainLooper());
        Request request = new Request.Builder()
                .url(BgUrl)
                .build();

        Call call = client.newCall(request);
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) {
                try {
                    ResponseBody in_response = response.body();
                    // Unsuccessful status codes, like network failures, leave the scroll view
                    // unchanged.
                    if(response.isSuccessful()){
                        // The body is read here, before posting, because the finally block closes
                        // the response as soon as onResponse returns.
                        String data = in_response.string();
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Crea in memoria l'oggetto struct con i dati ricevuti
                                PuzzleBgStruct config = new PuzzleBgStruct(data);
                                // Costruisce lo scenario per visualizzare le immagini
                                FillView(nes,config,viewWidth);
                            }
                        });
                    }
                } catch (Exception e){ }
                finally { response.close(); }
            }
        });
    }

}
