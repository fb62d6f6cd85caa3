/*
 * Shows banner and interstitial ads for one screen at a time through a single shared instance.
 * initBanner hands over an AdMob banner and a fallback image view. If a load fails before any
 * banner has loaded, the banner is hidden and a timer cycles five built-in promo images every 25
 * seconds; a tap opens the link of the image currently shown. initInterstitial loads an
 * interstitial and starts a cooldown, and showInterstitial shows a loaded ad only once that
 * cooldown has ended, then starts a new one. The owning screen forwards pause, resume and destroy,
 * and onDestroy drops the shared instance.
 */
package hai.lior.vocaltrainer.Classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import hai.lior.vocaltrainer.R;

import java.util.Timer;
import java.util.TimerTask;

public class AdManager {

    /**
     * The one shared instance. It keeps the first screen's context and views until onDestroy
     * clears it.
     */
    private static AdManager adManager;
    private Context context;
    private Server server;

    // Interstitial
    private static String INTERSTITIAL_AD_ID = "";
    /**
     * Created on the thread that calls initInterstitial, so coolDownTask runs on that thread's
     * looper. It also times the 40 second gap after each shown ad.
     */
    protected Handler coolDownHandler;

    // In App Banner Components
    private AdView adView = null;
    private ImageView fallbackAdView = null;
    private InterstitialAd interstitialAd = null;
    /**
     * Set on the first successful banner load. After that, failed refreshes no longer switch to
     * the fallback images.
     */
    private boolean firstBannerAdReceived = false;
    /**
     * Starts true so no interstitial can show before the first 10 second delay from
     * initInterstitial runs coolDownTask.
     */
    private boolean inCooldown = true;

    // Admob Fallback
    protected int[] fallbackAdsImages = null;
    protected String[] fallbackAdsUrls = null;
    /**
     * Index of the promo image the fallback view ends on after the latest timer tick; goToAppPage
     * reads it to pick the link.
     */
    protected int imgIndex = 0;
    protected Timer timer;

    /**
     * Runs on the Timer's background thread. It keeps the current index, advances imgIndex with
     * wraparound, then fades on the UI thread from the old image to the new one. With five images,
     * index 4 wraps to 0, so the fade goes from image 4 to image 0. The first run, at delay 0,
     * fades from image 0 to image 1.
     */
    protected TimerTask fallbackTimerTask = new TimerTask() {
        @Override
        public void run() {
            final int curIndex =imgIndex;
            imgIndex++;
            if(imgIndex >= fallbackAdsImages.length){
                imgIndex = 0;
            }
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TransitionDrawable td = new TransitionDrawable(new Drawable[] { ContextCompat.getDrawable(context, fallbackAdsImages[curIndex]), ContextCompat.getDrawable(context, fallbackAdsImages[imgIndex]) });
                    fallbackAdView.setImageDrawable(td);
                    td.startTransition(200);
                }
            });
        }
    };

    // App Page
    protected View.OnClickListener goToAppPage = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // imgIndex is the image the last fade ended on, so the link matches the
                    // picture the user sees.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackAdsUrls[imgIndex]));
                    context.startActivity(browserIntent);
                }
            });
        }
    };

    // Constructor / Singleton
    private AdManager(Context context){
        this.context = context;
        server = Server.getInstance(this.context);
    }
    /**
     * Only the first context passed in is kept. Later calls return the same instance, until
     * onDestroy lets the next screen start a new one.
     */
    public static AdManager getInstance(Context context){
        if(adManager == null) {
            adManager = new AdManager(context);
        }
        return adManager;
    }

    // INIT BANNER
    public void initBanner(AdView adView, ImageView fallbackAdView){
        // Only the first banner is kept. Later calls, even with other views, are ignored until a
        // new instance is made.
        if(this.adView == null){
            this.adView = adView;
            this.fallbackAdView = fallbackAdView;
            initAdmobBanner();
        }
    }

    // init Admob Banner with eventHandler for failing to load
    protected void initAdmobBanner(){
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                firstBannerAdReceived = true;
                fallbackAdView.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only before any success does a failure hide the banner and put the promo images
                // in its place.
                if(! firstBannerAdReceived){
                    adView.setVisibility(View.GONE);
                    fallbackAdView.setVisibility(View.VISIBLE);
                    initFallbackBanner();
                }

            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    // app promotion fallback banner
    protected void initFallbackBanner() {
        // The null check lets this run once per instance, so repeated load failures do not start a
        // second timer.
        if (fallbackAdsImages == null) {
            /* Ads & Ads Actions Param */
            fallbackAdsImages = new int[5];
            fallbackAdsUrls = new String[5];

            fallbackAdsImages[0] = R.drawable.ad_guitar_tuner;
            fallbackAdsUrls[0] = "https://play.google.com/store/apps/details?id=com.example.guitartuner";
            fallbackAdsImages[1] = R.drawable.ad_ukulele_tuner;
            fallbackAdsUrls[1] = "https://play.google.com/store/apps/details?id=com.example.ukuleletuner";
            fallbackAdsImages[2] = R.drawable.ad_instrument_tuner;
            fallbackAdsUrls[2] = "https://play.google.com/store/apps/details?id=com.example.instrumenttuner";
            fallbackAdsImages[3] = R.drawable.ad_violin_tuner;
            fallbackAdsUrls[3] = "https://play.google.com/store/apps/details?id=com.example.violintuner";
            fallbackAdsImages[4] = R.drawable.ad_base_tuner;
            fallbackAdsUrls[4] = "https://play.google.com/store/apps/details?id=com.example.basstuner";

            fallbackAdView.setOnClickListener(goToAppPage);
            timer = new Timer();
            // The first tick runs at once, then one runs every 25 seconds.
            timer.scheduleAtFixedRate(fallbackTimerTask, 0, 25 * 1000);
        }
    }

    // stop app promotion fallback banner
    protected void stopFallbackTimerTask() {
        // stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
        }
        // Nulled so a second call, such as onDestroy after an earlier stop, does nothing.
        timer = null;
    }

    // Init Interstitial
    public void initInterstitial(){
        // Only the first call sets up the ad. The 10 second delay below is the earliest moment an
        // interstitial may show.
        if(interstitialAd == null){
            // cool down
            coolDownHandler = new Handler();
            coolDownHandler.postDelayed(coolDownTask,10000); // allow for ad to fire 10 seconds after init.

            INTERSTITIAL_AD_ID = context.getString(R.string.interstitial_ad_unit_id);
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(INTERSTITIAL_AD_ID);
            interstitialAd.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdLeftApplication() {
                }

                @Override
                public void onAdClosed() {
                    // load the next interstitial
                    requestNewInterstitial();
                }
            });
            // The first ad is requested at once; each later one is requested when the previous one
            // is closed.
            requestNewInterstitial();
        }
    }

    protected Runnable coolDownTask = new Runnable() {
        @Override
        public void run() {
            inCooldown = false;
        }
    };

    protected void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        interstitialAd.loadAd(adRequest);
    }

    public void showInterstitial(){
        // initInterstitial must have run first, since interstitialAd and coolDownHandler are set
        // there. The ad must be loaded and the cooldown over, or nothing happens. Example: init at
        // 0 s, ad shown at 15 s, next ad allowed from 55 s.
        if (interstitialAd.isLoaded() && !inCooldown) {
            interstitialAd.show();
            inCooldown = true;
            coolDownHandler.postDelayed(coolDownTask,40000); // allow next ad after 40 seconds.
        }
    }

    //============================ LIFECIRCLE =============

    public void onDestroy(){
        if(adView != null) {
            // Only the banner is destroyed here; stopFallbackTimerTask then ends the promo
            // rotation.
            adView.destroy();
        }
        // Fallback
        stopFallbackTimerTask();
        // The next screen gets a new instance bound to its own context and views.
        adManager = null;
    }

    public void onResume(){
        if (adView != null) {
            adView.resume();
        }
    }

    public void onPause(){
        if(adView != null){
            adView.pause();
        }
    }

}
