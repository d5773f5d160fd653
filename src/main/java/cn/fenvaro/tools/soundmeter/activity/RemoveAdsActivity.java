/*
 * Promotes a paid version of the app. The intro text and picture are chosen by Android version,
 * with N and later getting the pro variants, and the picture is sized to full screen width. Taps
 * on the purchase card or the price row both open the store page for the pro package, and back
 * closes the screen.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import utils.ActivityHelper;
import utils.DisplayUtils;

import net.fenvaro.android.xmlparser.utils.MarketUtils;

public class RemoveAdsActivity extends BaseActivity {
    private AppCompatImageView backButton;
    private AppCompatImageView adImage;
    private AppCompatTextView introText;
    private LinearLayout priceLayout;
    private CardView purchaseCard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ads);
        bindViews();
        bindAdContent();
    }

    private void bindViews() {
        backButton = findViewById(R.id.back_iv);
        adImage = findViewById(R.id.appCompatImageView);
        introText = findViewById(R.id.pro_tv_intro);
        priceLayout = findViewById(R.id.pro_ll_price);
        purchaseCard = findViewById(R.id.purchase_layout);
    }

    private void bindAdContent() {
        // The same version check appears in adjustAdImageHeight, so the measured bitmap is the one
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            introText.setText(R.string.pro_version_purchase_des_pro);
            adImage.setImageResource(R.drawable.ad_bg_pro);
        } else {
            introText.setText(R.string.pro_version_purchase_des);
            adImage.setImageResource(R.drawable.ad_bg);
        }

        adjustAdImageHeight();
        backButton.setOnClickListener(view -> onBackClick(view));
        purchaseCard.setOnClickListener(this::onPurchaseClick);
        priceLayout.setOnClickListener(view -> onPriceClick(view));
    }

    // Scales the image height to the screen width, keeping the bitmap's aspect ratio
    private void adjustAdImageHeight() {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ad_bg_pro);
        } else {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ad_bg);
        }
        int screenWidth = DisplayUtils.getScreenWidth(this);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) adImage.getLayoutParams();
        // Multiplying before dividing keeps integer precision. Example: a 1080 px wide screen and
        // a 720 by 360 bitmap give 1080 * 360 / 720 = 540 px.
        params.height = screenWidth * bitmap.getHeight() / bitmap.getWidth();
        adImage.setLayoutParams(params);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onPurchaseClick(View view) {
        // The card and the price row open the same store listing with the same extra argument.
        MarketUtils.openStore(this, "fenvaro.app.tools.soundmeter.noisedetector.pro", "SoundMeter1");
    }

    private void onPriceClick(View view) {
        MarketUtils.openStore(this, "fenvaro.app.tools.soundmeter.noisedetector.pro", "SoundMeter1");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports each resume to ActivityHelper.
        ActivityHelper.onActivityResumed(this);
    }
}
