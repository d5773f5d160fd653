/*
 * Shows a privacy text screen whose colors follow the stored "isLight" preference. onCreate
 * inflates the layout and binds the toolbar, the scroll view and twenty-two text views, then
 * applies the theme and installs the toolbar as the action bar, with an up arrow that acts as
 * back. bindViews must run first because both later steps use the bound views.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import statusbar.StatusBarUtils;
import utils.DrawableUtils;

public class MainlandPrivacyActivity extends BaseActivity {
    private Toolbar toolbar;
    private ScrollView scrollView;
    /**
     * A title pair plus a heading and description pair for each of ten sections; only the dark
     * theme touches them, turning each one white.
     */
    private TextView privacyTitle;
    private TextView privacyTwo;
    private TextView privacyOne;
    private TextView privacyThree;
    private TextView privacyFour;
    private TextView privacyTitleDes;
    private TextView privacyOneDes;
    private TextView privacyTwoDes;
    private TextView privacyThreeDes;
    private TextView privacyFourDes;
    private TextView privacyFive;
    private TextView privacyFiveDes;
    private TextView privacySix;
    private TextView privacySixDes;
    private TextView privacySeven;
    private TextView privacySevenDes;
    private TextView privacyEight;
    private TextView privacyEightDes;
    private TextView privacyNine;
    private TextView privacyNineDes;
    private TextView privacyTen;
    private TextView privacyTenDes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainland_privacy);

        // Views are bound before setupUi, which dereferences them.
        bindViews();
        setupUi();
    }

    private void setupUi() {
        // Theme runs before the toolbar setup; both work on the same bound toolbar.
        applyTheme();
        setupToolbar();
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        scrollView = findViewById(R.id.privacy_scrollv_contain);
        privacyTitle = findViewById(R.id.tv_privacy_title);
        privacyTitleDes = findViewById(R.id.tv_privacy_title_des);
        privacyOne = findViewById(R.id.tv_privacy_one);
        privacyOneDes = findViewById(R.id.tv_privacy_one_des);
        privacyTwo = findViewById(R.id.tv_privacy_two);
        privacyTwoDes = findViewById(R.id.tv_privacy_two_des);
        privacyThree = findViewById(R.id.tv_privacy_three);
        privacyThreeDes = findViewById(R.id.tv_privacy_three_des);
        privacyFour = findViewById(R.id.tv_privacy_four);
        privacyFourDes = findViewById(R.id.tv_privacy_four_des);
        privacyFive = findViewById(R.id.tv_privacy_five);
        privacyFiveDes = findViewById(R.id.tv_privacy_five_des);
        privacySix = findViewById(R.id.tv_privacy_six);
        privacySixDes = findViewById(R.id.tv_privacy_six_des);
        privacySeven = findViewById(R.id.tv_privacy_seven);
        privacySevenDes = findViewById(R.id.tv_privacy_seven_des);
        privacyEight = findViewById(R.id.tv_privacy_eight);
        privacyEightDes = findViewById(R.id.tv_privacy_eight_des);
        privacyNine = findViewById(R.id.tv_privacy_nine);
        privacyNineDes = findViewById(R.id.tv_privacy_nine_des);
        privacyTen = findViewById(R.id.tv_privacy_ten);
        privacyTenDes = findViewById(R.id.tv_privacy_ten_des);
    }

    /**
     * The light branch keeps the layout's text colors and uses a black toolbar title and back
     * icon. The dark branch switches to a dark status bar, white toolbar content and white text
     * for every section view.
     */
    private void applyTheme() {
        if (preferences.getBoolean("isLight", true)) {
            StatusBarUtils.setTranslucentForView(this, 0, null);
            StatusBarUtils.setLightStatusBar(this);
            getWindow().setStatusBarColor(getResources().getColor(R.color.light_background_content));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            // Replaces all earlier visibility flags with just the light-bar flags, so system icons
            // draw dark on the light bars.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            toolbar.setTitleTextColor(Color.BLACK);
            Drawable navigationIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_back, null);
            toolbar.setNavigationIcon(DrawableUtils.tint(navigationIcon, Color.BLACK));
            toolbar.setBackgroundColor(getResources().getColor(R.color.light_background_content));
            scrollView.setBackgroundResource(R.color.light_background_content);
            setTheme(R.style.NoTitleTranslucentTheme);
        } else {
            StatusBarUtils.setTranslucentForView(this, 0, null);
            StatusBarUtils.setDarkStatusBar(this);
            getWindow().setStatusBarColor(getResources().getColor(R.color.dark_background_content));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            // No light-bar flags here, so system bar icons stay light on the dark background.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            toolbar.setTitleTextColor(Color.WHITE);
            toolbar.setBackgroundColor(getResources().getColor(R.color.dark_background_content));
            Drawable navigationIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_back, null);
            toolbar.setNavigationIcon(DrawableUtils.tint(navigationIcon, Color.WHITE));
            scrollView.setBackgroundResource(R.color.dark_background_content);
            privacyTitle.setTextColor(Color.WHITE);
            privacyTitleDes.setTextColor(Color.WHITE);
            privacyOne.setTextColor(Color.WHITE);
            privacyOneDes.setTextColor(Color.WHITE);
            privacyTwo.setTextColor(Color.WHITE);
            privacyTwoDes.setTextColor(Color.WHITE);
            privacyThree.setTextColor(Color.WHITE);
            privacyThreeDes.setTextColor(Color.WHITE);
            privacyFour.setTextColor(Color.WHITE);
            privacyFourDes.setTextColor(Color.WHITE);
            privacyFive.setTextColor(Color.WHITE);
            privacyFiveDes.setTextColor(Color.WHITE);
            privacySix.setTextColor(Color.WHITE);
            privacySixDes.setTextColor(Color.WHITE);
            privacySeven.setTextColor(Color.WHITE);
            privacySevenDes.setTextColor(Color.WHITE);
            privacyEight.setTextColor(Color.WHITE);
            privacyEightDes.setTextColor(Color.WHITE);
            privacyNine.setTextColor(Color.WHITE);
            privacyNineDes.setTextColor(Color.WHITE);
            privacyTen.setTextColor(Color.WHITE);
            privacyTenDes.setTextColor(Color.WHITE);
            setTheme(R.style.AppThemeDark);
        }
    }

    private void setupToolbar() {
        // After setSupportActionBar, getSupportActionBar returns this toolbar's action bar, so the
        // next call has a bar to configure.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A tap on the navigation icon goes to onBackPressed, the same path as the system back
        // button.
        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }
}
