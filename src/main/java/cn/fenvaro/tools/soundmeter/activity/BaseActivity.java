/*
 * Gives the secondary screens shared setup: default SharedPreferences read in onCreate, a no-op
 * click handler, window theming that returns a text colour, and one optional banner ad. A subclass
 * calls loadBanner or loadLargeBanner after binding adContainer. The chosen size is remembered so
 * that onDestroy tears down the matching banner and empties the container.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvaro.promotion.ads.helper.AdsHelper;

import billing.BillingUtils;
import fenvaro.app.tools.soundmeter.noisedetector.R;

import statusbar.StatusBarUtils;

import net.fenvaro.android.xmlparser.utils.AdsUtils;

/**
 * Common base of the secondary screens: the default preferences, a click handler for subclasses
 * to override, and the banner shown in adContainer (which a subclass binds before loading it).
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set in onCreate, so subclasses may use it only after calling super.onCreate.
     */
    protected SharedPreferences preferences;
    public FrameLayout adContainer;
    private LinearLayout adLayout;
    /**
     * Remembers which loader ran, so onDestroy calls the matching destroy method.
     */
    private boolean isLargeAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onClick(View v) {
    }

    /** Colours the bars and the root for the "isLight" theme and returns the text colour. */
    protected int applyWindowTheme(boolean isLight, View root) {
        // One colour covers status bar, navigation bar and root, so the screen reads as a single
        // surface.
        int background = getResources().getColor(isLight ? R.color.light_background_content : R.color.dark_background_content);
        if (isLight) {
            StatusBarUtils.setLightMode(this);
        } else {
            StatusBarUtils.setDarkMode(this);
        }
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        root.setBackgroundColor(background);
        return getResources().getColor(isLight ? R.color.light_text_color : R.color.white);
    }

    public void loadBanner() {
        loadAd(false);
    }

    public void loadLargeBanner() {
        loadAd(true);
    }

    // Same as CameraPreviewActivity.loadAd: nothing is added once the ads are removed.
    private void loadAd(boolean isLargeAd) {
        this.isLargeAd = isLargeAd;
        if (!BillingUtils.isAdsRemoved(this)) {
            // A fresh LinearLayout holds the ad, so onDestroy can destroy and empty exactly that
            // view.
            adLayout = new LinearLayout(getApplicationContext());
            adLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            adContainer.addView(adLayout);
            if (isLargeAd) {
                // The large banner gets the activity and also has the container watch this
                // lifecycle; the small one gets only the application context.
                AdsHelper.getInstance(getApplication()).showLargeBanner(this, adLayout);
                AdsUtils.observeLifecycle(getLifecycle(), adContainer);
            } else {
                AdsHelper.getInstance(getApplication()).showBanner(getApplicationContext(), adLayout);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // adLayout stays null when ads were removed or no banner was loaded, so nothing is
        // destroyed then.
        if (adLayout != null) {
            if (isLargeAd) {
                AdsHelper.getInstance(getApplication()).destroyLargeBanner(adLayout);
            } else {
                AdsHelper.getInstance(getApplication()).destroyBanner(adLayout);
            }
            adLayout.removeAllViews();
            adLayout = null;
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
            // Nulling both fields drops the references to the ad views once the activity is gone.
            adContainer = null;
        }
    }
}
