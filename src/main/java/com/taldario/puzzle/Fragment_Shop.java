/*
 * Shows the premium subscription shop: it inflates the layout, sizes the promo image to 40% of the
 * screen height, fills the texts and queues the image download. Once the view exists, it creates
 * the billing manager and observes two LiveData streams. The SKU-details stream stores the monthly
 * subscription and writes its price into the button labels. The purchases stream stores the first
 * purchase and sets the button states. Both buttons call handleAction, which reads the skudetail
 * and purchase fields those observers filled in, so it does nothing until the SKU details have
 * arrived.
 */
package com.taldario.puzzle;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.taldario.common.AdManager_InsideActivity;
import com.taldario.common.CommonData;
import com.taldario.common.Constants;

import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fragment_Shop extends _MainTemplate {
    public TextView desc=null;
    public TextView desc_exp=null;
    public Button buy=null;
    public Button buy_1=null;

    public ImageView image_pro=null;

    //parametri di ricezioni dati
    public Boolean received=false;

    AdManager_InsideActivity mAdManager_InsideActivity;
    private SkuDetails skudetail;
    private Purchase purchase;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        on_create_view();
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_shop, container, false);
        buy = (Button)view.findViewById(R.id.buy);
        buy_1 = (Button)view.findViewById(R.id.buy_1);

        desc = (TextView) view.findViewById(R.id.desc);
        desc_exp = (TextView) view.findViewById(R.id.desc_exp);
        image_pro = (ImageView) view.findViewById(R.id.image_pro);

        //ADATTO IMMAGINE
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        int screenHeight = displaymetrics.heightPixels;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image_pro.getLayoutParams();
        // Integer arithmetic truncates the result: a 2000 px tall screen gives 800, and 1999 gives
        // 799.
        int height = (screenHeight * 40) / 100; // 40% of screen height.
        // The cast to LinearLayout.LayoutParams assumes image_pro sits inside a LinearLayout in
        // fragment_shop.
        lp.height = height;
        image_pro.setLayoutParams(lp);

        //CARICA TESTI
        desc_exp.setText(api.language.get_("titolo_premium"));
        desc.setText(api.language.get_("spiegazione_premium"));

        //carica immagine
        Map<String, String> loader_options=new HashMap<>();
        loader_options.put("resample", "ok");
        loader_options.put("resample_w", String.valueOf(api.realWidth));
        loader_options.put("resample_h", String.valueOf(300));
        String full_image=api.getImageAppTypeFromS3("app_images/shop.jpg", "big", true);
        // The cache key is api.md5 of the image address, so the same address always maps to the
        // same cache entry.
        loader_options.put("cache", api.md5(full_image));
        api.imageloader.queueImage(full_image, image_pro, loader_options);

        //carica lista prodotti
        List<String> skuList = new ArrayList<String>();
        for(int i=0; i<configuration.purchases.size(); i++) {
            if(configuration.purchases.get(i).visible==true){
                skuList.add(configuration.purchases.get(i).rif);
            }
        }

        this.initialize();

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //carica manager
        mAdManager_InsideActivity=new AdManager_InsideActivity(mActivity, getViewLifecycleOwner(), true);

        //lista prodotti passaggio
        mAdManager_InsideActivity.iapManager.skusWithSkuDetails.observe(getViewLifecycleOwner(), skuDetailsMap -> {
            // Only the monthly SKU is read and any other entries in the map are ignored. Price
            // micros are divided by a million, so 4990000 becomes 4.99 and the label shows "4.99"
            // plus a space and the currency symbol. A whole price such as 5000000 shows as "5.0".
            if(skuDetailsMap.containsKey(Constants.SKU_MONTHLY_CURRENT)){
                skudetail=skuDetailsMap.get(Constants.SKU_MONTHLY_CURRENT);
                Currency currency = Currency.getInstance(skudetail.getPriceCurrencyCode());
                String currencySymbol = currency.getSymbol();
                float value= skudetail.getPriceAmountMicros() / 1000000f;
                String string_buy=getString(R.string.abbonati_button).replace("{value}", String.valueOf(value).concat(" "+currencySymbol));
                buy_1.setText(string_buy);
                // Premium users keep the buy label set elsewhere, which the purchases observer
                // turns into the manage text.
                if(!CommonData.getInstance().isPremium()){
                    buy.setText(string_buy);
                }
            }
        });

        //verifica eventuale sottoscrizione esistente
        mAdManager_InsideActivity.iapManager.purchases.observe(getViewLifecycleOwner(), mpurchases -> {

            try {
                // Only the first purchase is kept. While one exists, buy_1 is disabled and dimmed,
                // so only buy remains active.
                if(mpurchases.size()>0) {
                    purchase = mpurchases.get(0);
                    buy_1.setEnabled(false);
                    buy_1.setAlpha(0.5f);
                    buy.setText(getString(R.string.abbonati_gestisci_button));
                }
                else{
                    buy_1.setEnabled(true);
                    buy_1.setAlpha(1f);
                }
            }
            catch (Exception ex){

            }


        });

        // Both buttons share one handler, so their outcome depends only on premium status and the
        // stored fields.
        buy.setOnClickListener(v -> {
            handleAction();
        });
        buy_1.setOnClickListener(v -> {
            handleAction();
        });


    }

    public void handleAction(){
        // A non-premium user starts the purchase flow for the monthly SKU. A premium user with a
        // stored purchase is sent to the store's subscription page instead, and a premium user
        // without one gets no action.
        if(skudetail != null){
            if(!CommonData.getInstance().isPremium()) {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skudetail)
                        .build();
                mAdManager_InsideActivity.iapManager.launchBillingFlow(mActivity, billingFlowParams);
            } else if(purchase != null) {
                // The page is opened for the purchase's first SKU together with this app's package
                // name.
                String url = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                        purchase.getSkus().get(0), mContext.getPackageName());
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        }
    }

}
