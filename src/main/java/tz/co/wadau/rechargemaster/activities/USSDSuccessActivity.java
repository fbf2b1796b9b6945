/*
 * Confirmation screen shown once top-up dialing has started; it loads a native ad into a template
 * view and offers a way back to scanning. onCreate sets up the toolbar with an up arrow and starts
 * the ad load. The loaded ad is kept in a field so onDestroy can release it.
 */
package tz.co.wadau.rechargemaster.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;

import tz.co.wadau.rechargemaster.R;

public class USSDSuccessActivity extends AppCompatActivity {

    TemplateView template;
    Context mContext;
    NativeAd nativeAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ussd_success);

        // add the toolbar to this activity
        Toolbar toolbar = findViewById(R.id.toolbar_ussd_success);
        template = findViewById(R.id.my_template);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mContext = this;


        showNativeAdAdvanced();


    }

    /**
     * Opens ScanVoucherActivity on top; this screen is not finished, so it stays in the back
     * stack.
     */
    public void continueCharging(View view){
        startActivity(new Intent(this, ScanVoucherActivity.class));
    }

    public void showNativeAdAdvanced() {
        // The ads SDK is initialised before the load, and the template is made visible only when
        // an ad arrives.
        MobileAds.initialize(this);
        AdLoader adLoader = new AdLoader.Builder(this, "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    // OnLoadedListener implementation.
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        // Stored so onDestroy can destroy the ad.
                        USSDSuccessActivity.this.nativeAd = nativeAd;
                        template.setVisibility(View.VISIBLE);

                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                    }
                }).build();
        // With no failure listener, a failed load leaves the template with its layout visibility.
        adLoader.loadAd(new AdRequest.Builder().build());

    }

    @Override
    protected void onDestroy() {
        // Null when no ad was ever loaded.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }


}
