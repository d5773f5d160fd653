/*
 * Shows a photo or video captured elsewhere, chosen by the intent's file path and photo flag,
 * under a light or dark theme read from the default shared preferences, with a banner ad below it.
 * onCreate finds the views and then runs setup, which loads the theme, picks the banner size,
 * styles the screen, loads the media and wires the click handlers. A video's play button tracks
 * playback through the player's listener callbacks, and onClick relies on that. onDestroy releases
 * the player and whichever banner type loadAd recorded.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import statusbar.StatusBarUtils;

import cn.fenvaro.tools.soundmeter.dialog.CommonDialog;

import com.fenvaro.promotion.ads.helper.AdsHelper;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import billing.BillingUtils;

import utils.DrawableUtils;
import utils.PermissionPageUtils;
import util.VideoPlayerHelper;

import net.fenvaro.android.xmlparser.utils.AdsUtils;

public class CameraPreviewActivity extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout rootLayout;
    private ImageView photoView;
    private RelativeLayout videoContainer;
    private VideoView videoView;
    private ImageView playButton;
    private ImageView cancelButton;
    private ImageView saveButton;
    private ImageView shareButton;
    private VideoPlayerHelper videoPlayer;
    /**
     * Read from the intent in setupMedia; it is decoded as a bitmap when isPhoto is true and
     * played as a video otherwise.
     */
    private String filePath;
    /**
     * Defaults to true when the intent lacks the extra, so a missing flag is treated as a photo.
     */
    private boolean isPhoto;
    private String soundMeterDirPath = Environment.getExternalStoragePublicDirectory
            (Environment.DIRECTORY_DCIM).toString() + "/SoundMeter/";
    private String relativeDirPath = "DCIM/SoundMeter/";
    private boolean lightTheme;
    /**
     * Set when the system says a rationale should be shown for a denied permission; it suppresses
     * the settings dialog for the next denial without a rationale and is then reset.
     */
    private boolean rationaleNeeded;
    private boolean permissionDeniedForever;
    private SharedPreferences preferences;

    public FrameLayout adContainer;
    private LinearLayout adLayout;
    private boolean adLoaded = false;
    /**
     * Records which banner variant loadAd showed so onDestroy can call the matching destroy
     * method.
     */
    private boolean isLargeAd = false;

    private void setupMedia() {
        filePath = getIntent().getStringExtra("enter_camera_preview_filepath");
        // finish() does not end this method, so the code below still runs with a null path; the
        // null check before decoding keeps it from reaching the bitmap decoder.
        if (filePath == null) {
            Toast.makeText(this, getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
            finish();
        }
        isPhoto = getIntent().getBooleanExtra("enter_camera_preview_is_photo", true);
        if (isPhoto) {
            videoContainer.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            photoView.setVisibility(View.VISIBLE);
            if (filePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                photoView.setImageBitmap(bitmap);
            }
        } else {
            photoView.setVisibility(View.GONE);
            videoContainer.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);

            // The callbacks keep the play button visible only while paused, which onClick uses to
            // tell whether the video is playing.
            videoPlayer = new VideoPlayerHelper(this, videoView, new VideoPlayerHelper.PlaybackListener() {
                @Override
                public void onPaused() {
                    if (playButton.getVisibility() == View.GONE) {
                        playButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPlaying() {
                    if (playButton.getVisibility() == View.VISIBLE) {
                        playButton.setVisibility(View.GONE);
                    }
                }
            });
            videoPlayer.play(filePath);
        }
    }

    private void setup() {
        // Must run first because it assigns preferences, which the counter lookup just below
        // reads.
        loadTheme();
        // The counter alternates the banner size across visits: stored 0 becomes 1 and a normal
        // banner loads; on the next visit 1 resets to 0 and a large banner loads.
        int showBannerNumber = preferences.getInt("show_banner_number", 0);
        if (showBannerNumber == 1) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            loadAd(true);
        } else {
            preferences.edit().putInt("show_banner_number", ++showBannerNumber).apply();
            loadAd(false);
        }
        // Runs after findViews has filled the view fields, since it colours rootLayout and the
        // buttons.
        applyTheme();
        setupMedia();
        playButton.setOnClickListener(this);
        videoView.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
    }

    private void loadTheme() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        lightTheme = preferences.getBoolean("isLight", true);
    }

    private void findViews() {
        rootLayout = findViewById(R.id.camera_preview_ll_root);
        photoView = findViewById(R.id.camera_preview_iv_photo);
        videoContainer = findViewById(R.id.camera_preview_rl_video_view);
        videoView = findViewById(R.id.camera_preview_video_view);
        playButton = findViewById(R.id.camera_preview_iv_video_view_play);
        cancelButton = findViewById(R.id.camera_preview_iv_save_cancel);
        saveButton = findViewById(R.id.camera_preview_iv_save);
        shareButton = findViewById(R.id.camera_preview_iv_share);
    }

    private void goToRemoveAds() {
        Intent intent = new Intent(this, RemoveAdsActivity.class);
        startActivity(intent);
    }

    /**
     * Sends the user to a vendor permission page when one is found, otherwise to the app details
     * screen; any exception from starting it is only printed, so the dialog closes without effect.
     */
    private void showStoragePermissionDialog() {
        CommonDialog commonDialog = new CommonDialog(this, lightTheme,
                true,
                getString(R.string.hint),
                getString(R.string.storage_permission),
                getString(R.string.ok),
                new CommonDialog.OnDialogClickListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = PermissionPageUtils.getVendorPermissionIntent(CameraPreviewActivity.this);
                        if (intent == null) {
                            intent = PermissionPageUtils.getAppDetailsIntent(CameraPreviewActivity.this);
                        }
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
        commonDialog.show();
    }

    /**
     * Only the cancel and share icons are tinted; the save button is styled through its background
     * in applyTheme instead.
     */
    private void tintIcons(int color) {
        Drawable cancelDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_return, null);
        cancelButton.setImageDrawable(DrawableUtils.tint(cancelDrawable, color));
        Drawable shareDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_share, null);
        shareButton.setImageDrawable(DrawableUtils.tint(shareDrawable, color));
    }

    private void applyTheme() {
        if (lightTheme) {
            StatusBarUtils.setLightMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.light_background_content));
            tintIcons(getResources().getColor(R.color.theme_02_default_text));
            // Only the light theme gives the save button a white circular background; the dark
            // branch leaves its default background.
            saveButton.setBackgroundResource(R.drawable.ic_circle_camera_operation_white_bg);
        } else {
            StatusBarUtils.setDarkMode(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.dark_background_content));
            tintIcons(getResources().getColor(R.color.white));
        }
    }

    @Override
    public void onClick(View v) {
        // ignore repeated clicks within 300 ms
        if (!utils.ClickUtils.isFastClick(300)) {
            switch (v.getId()) {
                case R.id.camera_preview_iv_save_cancel:
                    finish();
                    break;
                // Save and share do not write or send the file here; both open RemoveAdsActivity.
                case R.id.camera_preview_iv_save:
                    goToRemoveAds();
                    break;
                case R.id.camera_preview_iv_share:
                    goToRemoveAds();
                    break;
                case R.id.camera_preview_iv_video_view_play:
                    if (videoPlayer != null) {
                        // The play button and the video surface both go through togglePlayback,
                        // with false here and true for a tap on the surface.
                        videoPlayer.togglePlayback(false);
                    }
                    break;
                case R.id.camera_preview_video_view:
                    // A tap on the video only toggles while the play button is hidden, which the
                    // playback listener makes mean the video is playing.
                    if (videoPlayer != null && playButton.getVisibility() == View.GONE) {
                        videoPlayer.togglePlayback(true);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setupStatusBar();
        // FLAG_SECURE is set before super.onCreate, so the window content is kept out of
        // screenshots and non-secure displays from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_preview);
        findViews();
        setup();
    }

    private void setupStatusBar() {
        StatusBarUtils.setStatusBarColor(this, Color.TRANSPARENT, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the video branch creates a player, so a photo preview has nothing to release.
        if (!isPhoto && videoPlayer != null) {
            videoPlayer.release(videoView);
        }
        if (adLayout != null) {
            // The destroy call must match the variant that was shown, so it follows the isLargeAd
            // value saved by loadAd.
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
            adContainer = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 102 is handled; the first result that is not granted decides the
        // outcome and ends the loop.
        if (102 == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(CameraPreviewActivity.this, permissions[i])) {
                        rationaleNeeded = true;
                    } else { // deny && !ask
                        // The settings dialog appears only when the system gives no rationale and
                        // no rationale was flagged on an earlier denial.
                        if (!rationaleNeeded && !permissionDeniedForever) {
                            showStoragePermissionDialog();
                        }
                        rationaleNeeded = false;
                    }
                    return;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // preferences is assigned during onCreate, so the null check only covers a resume before
        // that; the screen stays on by default when the key is absent.
        boolean keepScreenOn = preferences != null && preferences.getBoolean("isScreenOn", true);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    //load ad
    public void loadAd(boolean isLargeAd) {
        this.isLargeAd = isLargeAd;
        // When ads are removed nothing is added, leaving adLayout null so onDestroy skips the
        // banner teardown.
        if (!BillingUtils.isAdsRemoved(this)) {
            adContainer = findViewById(R.id.fl_google_ad);

            // The banner holder is a full-width, wrap-height LinearLayout added to the
            // fl_google_ad container from the layout.
            adLayout = new LinearLayout(getApplicationContext());
            LinearLayout.LayoutParams adLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            adLayout.setLayoutParams(adLayoutParams);

            adContainer.addView(adLayout);

            if (isLargeAd) {
                // The large banner gets the activity itself, and its container is tied to this
                // activity's lifecycle; the normal banner gets only the application context.
                AdsHelper.getInstance(getApplication()).showLargeBanner(this, adLayout);
                AdsUtils.observeLifecycle(getLifecycle(), adContainer);
            } else {
                AdsHelper.getInstance(getApplication()).showBanner(getApplicationContext(), adLayout);
            }
        }
    }

}
