/*
 * Runs the main sound-meter screen. It binds to RecorderService and sends it numbered commands
 * through startService intents. It takes each decibel sample through the RecordCallback and
 * redraws the dial, spectrum, timer and digit-image readouts from it. Recording state is read from
 * RecorderService's static fields, and UI changes the service reports come back as broadcasts
 * handled by RecordStateReceiver. A calibration offset from -50 to 50 is added to every sample,
 * and it is kept in shared preferences along with the theme, the warning switch and the user's
 * timeline marks. Opening another screen or switching the theme waits for an interstitial ad to
 * close when one is shown.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdCallback;

import cn.fenvaro.tools.soundmeter.dialog.CommonDialog;
import cn.fenvaro.tools.soundmeter.dialog.DialogLoading;
import cn.fenvaro.tools.soundmeter.dialog.MarkDialog;
import cn.fenvaro.tools.soundmeter.models.ItemStatus;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;
import cn.fenvaro.tools.soundmeter.recordmanager.SoundRecorder;
import cn.fenvaro.tools.soundmeter.views.CoordinateAxisView;
import cn.fenvaro.tools.soundmeter.views.MySpectrumView;
import cn.fenvaro.tools.soundmeter.views.SoundDiscView;

import com.fenvaro.promotion.ads.helper.AdsHelper;

import config.AppConfig;

import consent.ConsentListener;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import marklist.MarkListAdapter;

import net.fenvaro.android.xmlparser.utils.AdsUtils;
import net.fenvaro.android.xmlparser.utils.ScreenUtils;
import net.fenvaro.android.xmlparser.widget.view.GiftSwitchView;

import promotion.AppItem;
import promotion.AppListCallback;
import promotion.PromotionUtils;

import startup.StartupHelper;

import statusbar.StatusBarUtils;

import utils.ActivityHelper;
import utils.ClickUtils;
import utils.DisplayUtils;
import utils.PermissionUtils;
import utils.RecordSettings;
import utils.PermissionPageUtils;
import utils.TimeUtils;

import warning.WarningHandler;

/**
 * One instance handles three kinds of events: clicks for every control wired in init, the
 * promotion app-list callback, and the recorder's sample, abort and error callbacks. The recorder
 * sets it as its callback in onServiceConnected.
 */
public class MainActivity extends AppCompatActivity implements AppListCallback, View.OnClickListener, SoundRecorder.RecordCallback {
    // 取得的分贝值
    private float maxDb = 0;
    private float avgDb = 0;
    private float minDb = 0;
    /**
     * Calibrated reading of the latest sample, already clamped at zero. maxDb, minDb and avgDb are
     * not computed here; updateDigitViews and initRecordState copy them from RecorderService's
     * static fields.
     */
    public float currentDb = 0;
    /**
     * Offset in dB added to each raw sample in onSample. adjustCalibrate moves it by one within
     * -50..50, and it is saved under "calibrateValue" only when the user confirms with OK.
     */
    public float calibrateValue = 0;
    /**
     * Copy of calibrateValue taken when the calibration panel opens, so that Cancel can restore
     * it. Changes take effect on samples as soon as they are made, even before OK.
     */
    private float savedCalibrateValue = 0;
    // 录音的计时
    private long elapsedMillis;
    // main参数
    private ConstraintLayout rootLayout;
    /**
     * Holds the last value passed to setWarningFlag, so applyTheme re-tints the warning banner
     * only while it is meant to be shown.
     */
    private boolean warningVisible = false;
    private LinearLayout warningLayout;
    private LinearLayout cameraLayout, historyLayout, themeLayout, settingLayout, recordStateLayout;
    private ImageView cameraIcon, historyIcon, themeIcon, settingIcon, recordStateIcon;
    private SoundDiscView soundDiscView;
    /**
     * True for the day theme. Every drawing branch in this class reads it, and it is passed to
     * dialogs and the mark adapter. It is loaded from and saved under "isLight".
     */
    public boolean isLight;
    /**
     * Taken from a layout inflated without a parent in findViews, and handed to
     * PromotionUtils.showGift once the app list loads.
     */
    private GiftSwitchView giftSwitchView;

    private ConstraintLayout markAndSpectrumLayout;
    private MySpectrumView spectrumView;
    private CoordinateAxisView coordinateAxisView;
    private RelativeLayout spectrumLayout;
    private LinearLayout currentTvLayout, minTvLayout, avgTvLayout, maxTvLayout;
    private TextView maxDes, minDes, avgDes, dbText, levelText;
    private View dividerView;
    private TextView recordTimeText;
    private ImageView recordingCircle;
    private ImageView recordResetBtn, recordBtn, recordSaveBtn;
    private ImageView levelBtn, calibrateBtn;

    private LinearLayout calibrateLayout;
    private TextView calibrateDesText;
    private LinearLayout beforeCalibrateTvLayout, calibrateTvLayout;
    private ImageView calibrateAddSubtractIcon;
    private TextView showCalibrateDbText;
    private ImageView calibrateAddBtn, calibrateSubtractBtn;
    private TextView calibrateOkText, calibrateCancelText;

    private ImageView spectrumBtn, markListBtn;
    private View markListDivider;
    private LinearLayout markBtnLayout;
    private TextView markText;
    private View markDivider;
    private RelativeLayout markLayout;
    private TextView markEmptyText;
    private RecyclerView markRecyclerView;
    /**
     * Single list shared with the spectrum view (setMarkList) and the mark adapter. resetRecording
     * empties it, and saveMarks rewrites it into preferences after each add, edit or delete.
     */
    private final List<ItemStatus> markList = new ArrayList<>();
    private MarkListAdapter adapter;
    // 用于记录上次Mark时的计时; 用于判断按钮的开启状态
    private int markTime, timeCount;

    // 长按校准按钮时用于重复调整校准值;
    private Handler handler = new Handler();
    /**
     * Created lazily by the first sample or by initRecordState when warnings are enabled, then
     * sent message 0 each time a sample arrives.
     */
    private WarningHandler warningHandler;
    /**
     * Set by either calibrate button's long-press. The matching ACTION_UP then clears it and drops
     * the pending repeat posted on handler.
     */
    private boolean longClickFlag = false;
    private FrameLayout adFrameLayout;
    private LinearLayout adContainerView;
    private MarkDialog markDialog;
    private DialogLoading loadingDialog;
    public Vibrator vibrator;

    /**
     * Set when recording starts from the idle state, so the first updateRecordTime after that
     * start enables the mark button once.
     */
    private boolean startRecord = false;
    public SharedPreferences prefs;
    public SoundPool soundPool;
    /**
     * Becomes true when SoundPool reports the alert sound as loaded. It is public so other code
     * can check it before playing.
     */
    public boolean soundLoaded;
    /**
     * Static map from the ContextWrapper used for binding to its connection. unbindRecorderService
     * uses it to find the connection to release. Keys are weak, but RecorderBinding holds the
     * wrapper strongly while the binding is kept.
     */
    private static final WeakHashMap<Context, RecorderConnection> bindings = new WeakHashMap<>();
    // 录音的服务;
    public RecorderService recorderService;
    /**
     * Handle returned by bindRecorderService. It is null when bindService returned false, and
     * unbindRecorderService then does nothing.
     */
    public RecorderBinding recorderBinding;
    /**
     * Listens for the service's UI-state broadcasts. Registered once in init and unregistered in
     * onDestroy.
     */
    private RecordStateReceiver stateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window decor is set up before super.onCreate and setContentView, so the content is
        // attached to a status bar that is already transparent and laid out full screen.
        setWindow();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // findViews must come before init, because init and everything it calls use the view
        // fields without null checks.
        findViews();
        init();// 初始化
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A promotion dialog deferred while this screen was not in front is shown as soon as it
        // resumes.
        if (PromotionUtils.hasPendingDialog()) {
            PromotionUtils.showPendingDialog(this);
        }
        // The keep-screen-on flag follows the "isScreenOn" preference, which defaults to true. It
        // is checked again on every resume so a change elsewhere applies on return.
        if (prefs != null && prefs.getBoolean("isScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The service lost its listener while this screen was away, so the binding is torn down
        // and rebuilt. The new connection then sets this activity as the recorder callback again.
        if (recorderService != null && recorderService.listener == null) {
            // Only this line assigns true, and nothing sets it back, so every later
            // connection of this instance also skips the auto-start.
            reconnecting = true;
            unbindRecorderService(recorderBinding);
            recorderBinding = bindRecorderService(MainActivity.this);
        }
        // Refreshes the saved choice about keeping the recording file ("isMedia"). sendSaveCommand
        // sends this value whenever the first-time prompt is not shown.
        saveRecorder = prefs.getBoolean("isMedia", false);

        // Tells the shared ActivityHelper that this screen resumed. Nothing else here depends on
        // the call.
        ActivityHelper.onActivityResumed(this);
    }

    @Override
    public void onBackPressed() {
        // Back presses go only to PromotionUtils.onBackPressed; super.onBackPressed is not called
        // here.
        PromotionUtils.onBackPressed(this);
    }

    private void setWindow() {
        // 显示状态栏，并让状态栏变成透明色
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // LAYOUT_STABLE with LAYOUT_FULLSCREEN draws content behind the now-transparent status bar
        // while keeping the status bar visible. applyTheme replaces these flags later with its own
        // set.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // On screens where ScreenUtils says so, FLAG_FULLSCREEN is cleared so the status bar stays
        // visible.
        if (ScreenUtils.shouldClearFullScreen(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * 初始化的方法.
     */
    private void init() {
        // 绑定录音服务;
        recorderBinding = bindRecorderService(MainActivity.this);
        // The bind call above returns before preferences exist. Its onServiceConnected callback,
        // which reaches startRecording and prefs, is delivered later on the main thread, after
        // onCreate has returned.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        calibrateValue = prefs.getFloat("calibrateValue", 0);
        isLight = prefs.getBoolean("isLight", true);
        // initPromotionAndAds writes "show_banner_number" through prefs, so it must run after
        // prefs is assigned.
        initPromotionAndAds();
        int maxSound = 1;
        // One stream is enough because only the single alert sound is loaded. The sample ID
        // returned by load is not kept, so callers must rely on it being the first and only
        // sample.
        soundPool = new SoundPool.Builder().setMaxStreams(maxSound).build();
        if (null != soundPool) {
            // load是将声音加载到内存中，已备播放，返回一个SoundID, 这个值对于播放，停止，资源卸载非常必要
            soundPool.load(this, R.raw.alert_sound, 1);
            // SoundPool中的load()方法开始加载音频文件时是另外的线程进行加载文件,即异步加载,因此返回的时候SoundID的音频文件还没加载完毕,
            // 因此如果需要立即使用SoundID这个返回值的话,需要设置setOnLoadCompleteListener(并等待它加载完成后才可正确调用)
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = true;
                }
            });
        }
        // The receiver is registered before any command is sent, so early state broadcasts from
        // the service are not missed.
        registerStateReceiver();

        // initRecordState sets the enabled state of the reset and save buttons, which applyTheme
        // then reads to pick their icons. That is why this order is needed.
        initRecordState();
        applyTheme();
        cameraLayout.setOnClickListener(this);
        recordResetBtn.setOnClickListener(this);
        recordBtn.setOnClickListener(this);
        recordSaveBtn.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        themeLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        levelText.setOnClickListener(this);
        levelBtn.setOnClickListener(this);
        calibrateBtn.setOnClickListener(this);
        calibrateCancelText.setOnClickListener(this);
        calibrateOkText.setOnClickListener(this);
        calibrateAddBtn.setOnClickListener(this);
        calibrateSubtractBtn.setOnClickListener(this);
        spectrumBtn.setOnClickListener(this);
        markListBtn.setOnClickListener(this);
        markBtnLayout.setOnClickListener(this);
        // A long press starts repeating calibration steps every 500 ms through repeatCalibrate,
        // and returns true so no click is also delivered for this press.
        calibrateAddBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!longClickFlag) {
                    longClickFlag = true;
                }
                repeatCalibrate(true);
                return true;
            }
        });
        // Returns false so the button still runs its normal click and long-press detection. This
        // listener only watches for ACTION_UP, to stop a repeat started by a long press.
        calibrateAddBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 当手指松开的时候
                    if (longClickFlag) { // 如果出现了长按并且手指抬起的时候;
                        longClickFlag = false;
                        handler.removeCallbacksAndMessages(null);
                    }
                }
                return false;
            }
        });

        // Same pattern as the add button, but stepping down toward -50.
        calibrateSubtractBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!longClickFlag) {
                    longClickFlag = true;
                }
                repeatCalibrate(false);
                return true;
            }
        });
        calibrateSubtractBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 当手指松开的时候
                    if (longClickFlag) { // 如果出现了长按并且手指抬起的时候;
                        longClickFlag = false;
                        handler.removeCallbacksAndMessages(null);
                    }
                }
                return false;
            }
        });
    }

    private void registerStateReceiver() {
        stateReceiver = new RecordStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, stateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Checked in onServiceConnected to skip the automatic start when the connection comes from
     * onResume's rebind.
     */
    private boolean reconnecting = false;

    /**
     * Non-static inner class, so the field writes in onServiceConnected go to the enclosing
     * activity. The WeakReference only gates whether the callback does any work.
     */
    public final class RecorderConnection implements ServiceConnection {
        private final WeakReference<MainActivity> activityRef;

        public RecorderConnection(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                // The cast assumes RecorderService runs in this process and returns its
                // LocalBinder.
                RecorderService.LocalBinder binder = (RecorderService.LocalBinder) service;
                // RecorderService服务;
                recorderService = binder.getService();
                // Routes the recorder's onSample, onAbort and onRecordError calls to this activity
                // from now on.
                recorderService.getRecorder().setCallback(activity);
                // State 0 is idle, 1 is recording and 2 is paused. Auto-start happens only on an
                // idle service and only on a first connection, not on a reconnect from onResume.
                // Without the microphone permission, checkMicPermission raises the system request
                // and the mark button stays disabled.
                if (RecorderService.state == 0) {
                    if (!reconnecting) {
                        if (checkMicPermission()) {
                            startRecording(true);
                        } else {
                            setMarkEnabled(false);
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    /**
     * Carries the ContextWrapper used as the key in bindings. Holding the binding keeps that weak
     * key reachable, so the entry stays until unbindRecorderService removes it.
     */
    public static final class RecorderBinding {
        public ContextWrapper context;

        public RecorderBinding(ContextWrapper ctx) {
            context = ctx;
        }
    }

    /**
     * Binds through the parent activity's context when this activity is embedded in one, and
     * through itself otherwise. The wrapper is created each time, so every bind gets its own key
     * in bindings.
     */
    public final RecorderBinding bindRecorderService(MainActivity activity) {
        Context ctx = activity.getParent();
        if (ctx == null) ctx = activity;
        ContextWrapper cw = new ContextWrapper(ctx);
        try {
            // The start request is wrapped in a try because startService can throw when the
            // platform refuses to start a service. Binding is still attempted after such a
            // failure.
            cw.startService(new Intent(cw, RecorderService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        RecorderConnection conn = new RecorderConnection(activity);
        // Flag 0 omits BIND_AUTO_CREATE, so the bind attaches only to a service that already
        // exists. The startService call above is what creates it.
        if (cw.bindService(new Intent().setClass(cw, RecorderService.class), conn, 0)) {
            bindings.put(cw, conn);
            return new RecorderBinding(cw);
        } else
            return null;
    }

    /**
     * Does nothing for a null binding or one already removed from bindings. Removing the entry
     * before unbinding makes a second call for the same binding a no-op.
     */
    public void unbindRecorderService(RecorderBinding binding) {
        if (binding == null)
            return;
        ContextWrapper cw = binding.context;
        ServiceConnection conn = bindings.remove(cw);
        if (conn == null)
            return;
        cw.unbindService(conn);
    }

    /**
     * 控制重置录音的方法.
     */
    public void resetRecording() {
        // Puts the screen back to its pre-recording state. Reset and save are disabled, values and
        // marks are cleared, and the spectrum tab is selected.
        if (isLight) {
            recordBtn.setImageResource(R.drawable.ic_record_start);
        } else {
            recordBtn.setImageResource(R.drawable.ic_record_start_night);
        }
        recordingCircle.setVisibility(View.GONE);

        if (recordResetBtn.isEnabled()) {
            recordResetBtn.setEnabled(false);
            if (isLight) {
                recordResetBtn.setImageResource(R.drawable.ic_record_reset_no_enable);
            } else {
                recordResetBtn.setImageResource(R.drawable.ic_record_reset_dark_no_enable);
            }
        }
        if (recordSaveBtn.isEnabled()) {
            recordSaveBtn.setEnabled(false);
            if (isLight) {
                recordSaveBtn.setImageResource(R.drawable.ic_record_save_no_enable);
            } else {
                recordSaveBtn.setImageResource(R.drawable.ic_record_save_dark_no_enable);
            }
        }
        if (markDialog != null && markDialog.isShowing()) {
            markDialog.dismiss();
        }

        recordTimeText.setText("00:00");
        spectrumView.clear();
        soundDiscView.reset();
        currentDb = 0;
        minDb = 0;
        maxDb = 0;
        avgDb = 0;
        elapsedMillis = 0;

        // With the calibration panel open, the "before calibration" readout shows 0 and the offset
        // is redrawn as its absolute value. The sign is shown by the icon that updateCalibrateIcon
        // picks.
        if (calibrateLayout.getVisibility() == View.VISIBLE) {
            beforeCalibrateTvLayout.removeAllViews();
            calibrateTvLayout.removeAllViews();
            String bBefore = String.valueOf(0);
            String bCal = String.valueOf(Math.abs((int) calibrateValue));
            updateCalibrateIcon();
            for (int i = 0; i < bBefore.length(); i++) {
                char ch = bBefore.charAt(i);
                beforeCalibrateTvLayout.addView(createDigitView(i == 0, true, ch));
            }
            for (int i = 0; i < bCal.length(); i++) {
                char ch = bCal.charAt(i);
                calibrateTvLayout.addView(createDigitView(i == 0, true, ch));
            }
        }
        // updateDigitViews reloads max, min and avg from RecorderService, so the zeros set above
        // hold only if the service has also reset its values.
        updateDigitViews();
        markTime = 0;
        timeCount = 0;
        if (!markList.isEmpty()) {
            markList.clear();
        }
        // The mark button stays disabled until the first sample after a new start, when
        // updateRecordTime enables it through the startRecord flag.
        setMarkEnabled(false);
        if (markLayout.getVisibility() == View.VISIBLE) {
            markLayout.setVisibility(View.GONE);
        }
        if (markRecyclerView.getVisibility() == View.VISIBLE) {
            markRecyclerView.setVisibility(View.GONE);
        }
        if (markEmptyText.getVisibility() == View.VISIBLE) {
            markEmptyText.setVisibility(View.GONE);
        }
        // The tabs are redrawn with the spectrum selected. Because markList is now empty, the list
        // tab shows its empty icon.
        updateMarkTabs(true);
    }

    /**
     * Can be called from any thread. The field is written at once, and the view change is posted
     * to the UI thread.
     */
    public void setWarningFlag(boolean visible) {
        this.warningVisible = visible;
        runOnUiThread(() -> setWarningVisibility(visible));
    }

    @Override
    public void onAbort() {
        Toast.makeText(getApplicationContext(), getString(R.string.save_fail), Toast.LENGTH_SHORT).show();
        setWarningFlag(false);
        runOnUiThread(() -> {
            // The saving dialog that 57 opened closes here too, as 4 closes it after a save.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            resetRecording();
        });
    }

    @Override
    public void onRecordError(int what) {
    }

    @Override
    public void onSample(long millis, int db) {
        // The calibrated value is clamped at zero. For example, a raw 35 with an offset of -40
        // gives -5, which is stored as 0.
        currentDb = db + calibrateValue;
        if (currentDb < 0) {
            currentDb = 0;
        }
        elapsedMillis = millis;
        // Time in tenths of a second, used for mark spacing. For example, 12,345 ms gives 123.
        timeCount = (int) (millis / 100);
        // With warnings enabled, every sample nudges WarningHandler with message 0. With warnings
        // off, the banner is forced hidden on every sample.
        if (prefs.getBoolean("isEnableWarning", true)) {
            if (warningHandler == null) {
                warningHandler = new WarningHandler(this);
            }
            warningHandler.sendEmptyMessage(0);
        } else {
            setWarningFlag(false);
        }
        // Timer, dial, spectrum and digit views change only on the UI thread, so this update is
        // posted whatever thread delivered the sample.
        runOnUiThread(() -> updateRecordTime(millis));
    }

    @Override
    public boolean onAppListLoaded(ArrayList<AppItem> arrayList) {
        PromotionUtils.setAppList(arrayList);
        invalidateOptionsMenu();
        PromotionUtils.showGift(this, giftSwitchView);
        return true;
    }

    public void initPromotionAndAds() {
        PromotionUtils.loadAppList(this, "/ToolAppList.xml");
        PromotionUtils.setAppListCallback(this, this);
        // Resets the banner counter stored in preferences every time the screen is created.
        prefs.edit().putInt("show_banner_number", 0).apply();
        PromotionUtils.requestConsent(this, new ConsentListener() {
            @Override
            public void onConsentInfoUpdateFailure(String s) {
            }

            @Override
            public void onConsentInfoUpdateSuccess() {
                // The banner is requested only after consent info updates successfully and only
                // when ads have not been removed. On failure no banner container is created at
                // all.
                if (!PromotionUtils.isAdsRemoved(MainActivity.this))// show ads after consent
                {
                    adContainerView = new LinearLayout(getApplicationContext());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    adContainerView.setLayoutParams(lp);
                    adFrameLayout.addView(adContainerView);

                    AdsHelper.getInstance(MainActivity.this.getApplication()).showBannerAd(MainActivity.this, adContainerView);
                    // Ties the banner's frame to this activity's lifecycle; onDestroy also
                    // destroys the banner explicitly.
                    AdsUtils.bindLifecycle(MainActivity.this.getLifecycle(), adFrameLayout);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to PromotionUtils; this screen handles no request codes
        // of its own.
        PromotionUtils.onActivityResult(this, requestCode, resultCode);
    }

    // 监听主界面中控件的点击方法;

    @Override
    public void onClick(View view) {
        // Most buttons are guarded against fast repeat taps. The record, reset and save controls
        // pass 500 to the check, others use its default, and history, settings, theme and
        // calibration are not guarded.
        if (view == cameraLayout) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            openCamera();
        } else if (view == recordResetBtn) {
            if (ClickUtils.isFastClick(500)) {
                return;
            }
            resetOrStartRecording();
        } else if (view == recordBtn) {
            if (ClickUtils.isFastClick(500)) {
                return;
            }
            // One button toggles recording: it pauses while recording, and otherwise starts
            // recording, but only once the microphone permission is granted.
            if (RecorderService.state == 1) {
                pauseRecording();
            } else {
                if (checkMicPermission()) {
                    startRecording(false);
                }
            }
        } else if (view == recordSaveBtn) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            confirmMediaAndSave();
        } else if (view == historyLayout) {
            startActivityWithAd(new Intent(this, HistoryActivity.class));
        } else if (view == calibrateAddBtn) {
            adjustCalibrate(true);
        } else if (view == calibrateSubtractBtn) {
            adjustCalibrate(false);
        } else if (view == calibrateCancelText) {
            // Cancel restores the value saved when the panel opened, which undoes any steps the
            // user made.
            markAndSpectrumLayout.setVisibility(View.VISIBLE);
            calibrateLayout.setVisibility(View.GONE);
            calibrateValue = savedCalibrateValue;
        } else if (view == calibrateOkText) {
            // Only OK writes the offset to preferences. Otherwise it lasts only for this activity
            // instance.
            prefs.edit().putFloat("calibrateValue", calibrateValue).apply();
            markAndSpectrumLayout.setVisibility(View.VISIBLE);
            calibrateLayout.setVisibility(View.GONE);
        } else if (view == levelText || view == levelBtn) {
            showAboutDialog();
        } else if (view == markBtnLayout) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            // Time and level are captured when the dialog opens, so the saved mark points at the
            // moment of the tap, not the moment of saving.
            int count = timeCount;
            ItemStatus status = new ItemStatus();
            status.setItemCount(count);
            status.setPosition((int) currentDb);
            // elapsedMillis / 1000 passes whole seconds. For example, 65,900 ms shows as second
            // 65.
            markDialog = new MarkDialog(MainActivity.this, this, isLight,
                    (int) (elapsedMillis / 1000), (int) currentDb, "", false, new MarkDialog.OnMarkListener() {
                @Override
                public void onDelete() {
                }

                @Override
                public void onSave(String info) {
                    // Adding the first mark while the list panel is hidden switches the list tab
                    // icon from "empty" to "default".
                    if (markList.isEmpty() && markLayout.getVisibility() == View.GONE) {
                        if (isLight) {
                            markListBtn.setImageResource(R.drawable.ic_record_list_default);
                        } else {
                            markListBtn.setImageResource(R.drawable.ic_record_list_dark_default);
                        }
                    }
                    // Records when this mark was taken. The mark stays disabled if the current
                    // time is still within 10 tenths (1 s) of it. updateRecordTime enables it
                    // again once the gap exceeds 10.
                    markTime = count;
                    if (timeCount - markTime <= 10) {
                        setMarkEnabled(false);
                    }
                    status.setTitle(info);
                    markList.add(status);
                    // The spectrum draws marks from the same list instance, so it must be told
                    // after every change.
                    spectrumView.setMarkList(markList);
                    if (markLayout.getVisibility() == View.VISIBLE) {
                        if (markEmptyText.getVisibility() == View.VISIBLE) {
                            markEmptyText.setVisibility(View.GONE);
                        }
                        if (markRecyclerView.getVisibility() == View.GONE) {
                            markRecyclerView.setVisibility(View.VISIBLE);
                        }
                        // The adapter is created only once the list panel has been shown, so it
                        // may still be null here when the panel is hidden.
                        if (adapter == null) {
                            initMarkRecycler();
                        }
                    }
                    if (adapter != null) {
                        // 当添加Item的后调用此接口;
                        adapter.setList(markList);
                    }
                    // Preferences are rewritten after every add, so the stored marks always match
                    // markList.
                    saveMarks();
                }
            });
            markDialog.show();
        } else if (view == spectrumBtn) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            // The spectrum tab only hides the mark panel. If the panel is already hidden, this tap
            // changes nothing.
            if (markLayout.getVisibility() == View.VISIBLE) {
                markLayout.setVisibility(View.GONE);
                updateMarkTabs(true);
            }
        } else if (view == markListBtn) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            // Opening the list panel shows either the recycler or the empty text depending on
            // markList. The adapter is built on the first open that has marks.
            if (markLayout.getVisibility() == View.GONE) {
                markLayout.setVisibility(View.VISIBLE);
                if (!markList.isEmpty()) {
                    if (markEmptyText.getVisibility() == View.VISIBLE) {
                        markEmptyText.setVisibility(View.GONE);
                    }
                    if (markRecyclerView.getVisibility() == View.GONE) {
                        markRecyclerView.setVisibility(View.VISIBLE);
                    }
                    if (adapter == null) {
                        initMarkRecycler();
                    }
                } else {
                    if (markRecyclerView.getVisibility() == View.VISIBLE) {
                        markRecyclerView.setVisibility(View.GONE);
                    }
                    if (markEmptyText.getVisibility() == View.GONE) {
                        markEmptyText.setVisibility(View.VISIBLE);
                    }
                }
                updateMarkTabs(false);
            }
        } else if (view == calibrateBtn) {
            showCalibrate();
        } else if (view == themeLayout) {
            // 切换主题前先尝试展示广告
            if (!AdsHelper.getInstance(getApplication()).showInterstitialAd(MainActivity.this, "", true, new AdCallback() {
                @Override
                public void onAdClosed() {
                    isLight = !isLight;
                    prefs.edit().putBoolean("isLight", isLight).apply();
                    applyTheme();
                }

                @Override
                public void onAdFailed() {

                }
            })) {
                // 没有展示广告时直接切换主题
                isLight = !isLight;
                prefs.edit().putBoolean("isLight", isLight).apply();
                applyTheme();
            }
        } else if (view == settingLayout) {
            startActivityWithAd(new Intent(this, SettingActivity.class));
        }
    }

    /**
     * Applies one step and then reposts itself every 500 ms until it reaches a limit, recording is
     * not active, or ACTION_UP clears the handler. For example, holding add at 47 gives 48 at
     * once, then 49 and 50, and stops.
     */
    private void repeatCalibrate(boolean up) {
        if (!adjustCalibrate(up)) {
            return;
        }
        if (up && calibrateValue == 50) {
            handler.removeCallbacksAndMessages(null);
            return;
        } else if (!up && calibrateValue == -50) {
            handler.removeCallbacksAndMessages(null);
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                repeatCalibrate(up);
            }
        }, 500);
    }

    /**
     * 控制校准的方法 点击加减号时 方法传入true则为+, 传入false则为-;
     */
    private boolean adjustCalibrate(boolean up) {
        // Calibration is allowed only while recording. At a limit the step is skipped, but true is
        // still returned. Reaching 50 or -50 disables that button at half opacity and re-enables
        // the opposite one.
        if (RecorderService.state == 1) {
            if (up) {
                if (calibrateValue < 50) {
                    calibrateValue += 1;
                    if (calibrateValue == 50) {
                        calibrateAddBtn.setEnabled(false);
                        calibrateAddBtn.setAlpha(0.5f);
                    }
                    if (!calibrateSubtractBtn.isEnabled()) {
                        calibrateSubtractBtn.setEnabled(true);
                        calibrateSubtractBtn.setAlpha(1f);
                    }
                }
            } else {
                if (calibrateValue > -50) {
                    calibrateValue -= 1;
                    if (calibrateValue == -50) {
                        calibrateSubtractBtn.setEnabled(false);
                        calibrateSubtractBtn.setAlpha(0.5f);
                    }
                    if (!calibrateAddBtn.isEnabled()) {
                        calibrateAddBtn.setEnabled(true);
                        calibrateAddBtn.setAlpha(1f);
                    }
                }
            }
            return true;
        } else {
            // Outside recording, the "cannot calibrate" toast shows at most once per 2500 ms. For
            // example, taps at 0 s, 1 s and 2.5 s show toasts at 0 s and 2.5 s. Returning false
            // stops a long-press repeat.
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastToastTime >= 2500) { // 防止弹出多个提示
                lastToastTime = currentTime;
                Toast.makeText(this, getString(R.string.can_not_calibrate_when_pause), Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    /**
     * The sign of the offset is shown by this icon, because the digit row shows only its absolute
     * value. Zero counts as positive.
     */
    private void updateCalibrateIcon() {
        if (calibrateValue >= 0) {
            if (isLight) {
                calibrateAddSubtractIcon.setImageResource(R.drawable.ic_calibrate_add);
            } else {
                calibrateAddSubtractIcon.setImageResource(R.drawable.ic_calibrate_add_dark);
            }
        } else {
            if (isLight) {
                calibrateAddSubtractIcon.setImageResource(R.drawable.ic_calibrate_subtract);
            } else {
                calibrateAddSubtractIcon.setImageResource(R.drawable.ic_calibrate_subtract_dark);
            }
        }
    }

    // 界面的主题切换方法;
    private void applyTheme() {
        // The warning background is set here only while the banner is shown. setWarningVisibility
        // picks it again when the banner appears.
        if (warningVisible) {
            if (isLight) {
                warningLayout.setBackgroundResource(R.drawable.record_warning_bg);
            } else {
                warningLayout.setBackgroundResource(R.drawable.record_warning_dark_bg);
            }
        }
        // The day theme sets light status and navigation bars and hides the navigation bar layout.
        // Record icons follow the enabled state of reset: pause while recording, start otherwise.
        if (isLight) {
            StatusBarUtils.setColor(MainActivity.this, Color.TRANSPARENT, null);
            StatusBarUtils.setLightMode(MainActivity.this);
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            soundDiscView.setBackgroundResource(R.drawable.bg_dial_day);
            rootLayout.setBackgroundColor(getResources().getColor(R.color.light_background_content));
            if (recordResetBtn.isEnabled()) {
                recordResetBtn.setImageResource(R.drawable.ic_record_reset);
                if (RecorderService.state == 1) {
                    recordBtn.setImageResource(R.drawable.ic_record_pause);
                } else {
                    recordBtn.setImageResource(R.drawable.ic_record_start);
                }
            } else {
                recordResetBtn.setImageResource(R.drawable.ic_record_reset_no_enable);
                recordBtn.setImageResource(R.drawable.ic_record_start);
            }
            if (recordSaveBtn.isEnabled()) {
                recordSaveBtn.setImageResource(R.drawable.ic_record_save);
            } else {
                recordSaveBtn.setImageResource(R.drawable.ic_record_save_no_enable);
            }
            cameraIcon.setImageResource(R.drawable.ic_record_shoot);
            historyIcon.setImageResource(R.drawable.ic_main_history);
            themeIcon.setImageResource(R.drawable.ic_theme_night);
            settingIcon.setImageResource(R.drawable.ic_sidebar_settings);
            levelBtn.setImageResource(R.drawable.ic_sidebar_levels_of_noise);
            calibrateBtn.setImageResource(R.drawable.ic_sidebar_calibrate);
            recordResetBtn.setBackgroundResource(R.drawable.bg_record_s);
            recordSaveBtn.setBackgroundResource(R.drawable.bg_record_s);
            cameraIcon.setBackgroundResource(R.drawable.bg_record_s);
            historyIcon.setBackgroundResource(R.drawable.bg_record_s);
            themeIcon.setBackgroundResource(R.drawable.bg_record_s);
            settingIcon.setBackgroundResource(R.drawable.bg_record_s);
            levelBtn.setBackgroundResource(R.drawable.bg_record_s);
            calibrateBtn.setBackgroundResource(R.drawable.bg_record_s);

            recordStateLayout.setBackgroundResource(R.drawable.sound_meter_bg);
            recordStateIcon.setImageResource(R.drawable.img_sound_meter);
            spectrumLayout.setBackgroundResource(R.drawable.sound_spectrum_bg);

            minDes.setTextColor(getResources().getColor(R.color.light_des_text_color));
            maxDes.setTextColor(getResources().getColor(R.color.light_des_text_color));
            avgDes.setTextColor(getResources().getColor(R.color.light_des_text_color));
            dbText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            levelText.setTextColor(getResources().getColor(R.color.light_text_color));

            dividerView.setBackgroundResource(R.color.main_divider_bg);
            recordTimeText.setTextColor(getResources().getColor(R.color.light_text_color));

            calibrateDesText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            showCalibrateDbText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            calibrateAddBtn.setImageResource(R.drawable.ic_calibrate_add);
            calibrateAddBtn.setBackgroundResource(R.drawable.calibrate_btn_bg_selector);
            calibrateSubtractBtn.setImageResource(R.drawable.ic_calibrate_subtract);
            calibrateSubtractBtn.setBackgroundResource(R.drawable.calibrate_btn_bg_selector);
            calibrateOkText.setTextColor(getResources().getColor(R.color.light_text_color));
            calibrateOkText.setBackgroundResource(R.drawable.calibrate_btn_bg_selector);
            calibrateCancelText.setTextColor(getResources().getColor(R.color.light_des_text_color));
            calibrateCancelText.setBackgroundResource(R.drawable.calibrate_btn_bg_selector);

            markEmptyText.setTextColor(getResources().getColor(R.color.light_text_color));
            spectrumView.setIsLight(true);
            coordinateAxisView.setIsLight(true);

            // setTheme is called after the views already exist. The colours and drawables on this
            // screen come from the explicit setters above.
            setTheme(R.style.NoTitleTranslucentTheme);
        } else {
            StatusBarUtils.setColor(MainActivity.this, Color.TRANSPARENT, null);
            StatusBarUtils.setDarkMode(MainActivity.this);
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.dark_background_content));
            if (recordResetBtn.isEnabled()) {
                recordResetBtn.setImageResource(R.drawable.ic_record_reset_dark);
                if (RecorderService.state == 1) {
                    recordBtn.setImageResource(R.drawable.ic_record_pause_night);
                } else {
                    recordBtn.setImageResource(R.drawable.ic_record_start_night);
                }
            } else {
                recordResetBtn.setImageResource(R.drawable.ic_record_reset_dark_no_enable);
                recordBtn.setImageResource(R.drawable.ic_record_start_night);
            }
            if (recordSaveBtn.isEnabled()) {
                recordSaveBtn.setImageResource(R.drawable.ic_record_save_dark);
            } else {
                recordSaveBtn.setImageResource(R.drawable.ic_record_save_dark_no_enable);
            }
            cameraIcon.setImageResource(R.drawable.ic_record_shoot_dark);
            historyIcon.setImageResource(R.drawable.ic_main_history_dark);
            themeIcon.setImageResource(R.drawable.ic_theme_day);
            settingIcon.setImageResource(R.drawable.ic_sidebar_settings_dark);
            recordResetBtn.setBackgroundResource(R.drawable.bg_record_s_night);
            recordSaveBtn.setBackgroundResource(R.drawable.bg_record_s_night);
            cameraIcon.setBackgroundResource(R.drawable.bg_record_s_night);
            historyIcon.setBackgroundResource(R.drawable.bg_record_s_night);
            themeIcon.setBackgroundResource(R.drawable.bg_record_s_night);
            settingIcon.setBackgroundResource(R.drawable.bg_record_s_night);
            levelBtn.setBackgroundResource(R.drawable.bg_record_s_night);
            calibrateBtn.setBackgroundResource(R.drawable.bg_record_s_night);
            levelBtn.setImageResource(R.drawable.ic_sidebar_levels_of_noise_dark);
            calibrateBtn.setImageResource(R.drawable.ic_sidebar_calibrate_dark);

            recordStateLayout.setBackgroundResource(R.drawable.sound_meter_bg_dark);
            recordStateIcon.setImageResource(R.drawable.img_sound_meter_dark);
            spectrumLayout.setBackgroundResource(R.drawable.sound_spectrum_bg_dark);
            soundDiscView.setBackgroundResource(R.drawable.bg_dial_night);

            minDes.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            maxDes.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            avgDes.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            dbText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            levelText.setTextColor(getResources().getColor(R.color.white));

            dividerView.setBackgroundResource(R.color.main_divider_dark_bg);
            recordTimeText.setTextColor(getResources().getColor(R.color.white));

            calibrateDesText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            showCalibrateDbText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            calibrateAddBtn.setImageResource(R.drawable.ic_calibrate_add_dark);
            calibrateAddBtn.setBackgroundResource(R.drawable.calibrate_btn_dark_bg_selector);
            calibrateSubtractBtn.setImageResource(R.drawable.ic_calibrate_subtract_dark);
            calibrateSubtractBtn.setBackgroundResource(R.drawable.calibrate_btn_dark_bg_selector);
            calibrateOkText.setTextColor(getResources().getColor(R.color.white));
            calibrateOkText.setBackgroundResource(R.drawable.calibrate_btn_dark_bg_selector);
            calibrateCancelText.setTextColor(getResources().getColor(R.color.dark_des_text_color));
            calibrateCancelText.setBackgroundResource(R.drawable.calibrate_btn_dark_bg_selector);

            markEmptyText.setTextColor(getResources().getColor(R.color.dark_text_color));
            spectrumView.setIsLight(false);
            coordinateAxisView.setIsLight(false);

            setTheme(R.style.AppThemeDark);
        }
        if (calibrateLayout.getVisibility() == View.VISIBLE) {
            updateCalibrateIcon();
        }
        // Re-applying the current enabled state repaints the mark button's colours for the new
        // theme without changing whether it can be tapped.
        setMarkEnabled(markBtnLayout.isEnabled());
        // The tab drawn as selected follows whether the mark panel is visible.
        updateMarkTabs(markLayout.getVisibility() == View.GONE);
        if (adapter != null) {
            adapter.setLight(isLight);
        }
        initSpectrumBackground();
        getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
        invalidateOptionsMenu();
        // Digit images choose their day or night bitmaps when they are created, so every readout
        // is rebuilt to switch palette.
        refreshDisplayValues();
    }

    /**
     * Redraws all six digit rows from the fields, with no call to the service. The "before" row
     * shows currentDb minus the offset, truncated to int. For example, 62 with an offset of 5
     * shows 57, and a current value of 0 always shows 0.
     */
    private void refreshDisplayValues() {
        String dbMax = String.valueOf((int) maxDb);
        String dbAvg = String.valueOf((int) avgDb);
        String dbMin = String.valueOf((int) minDb);
        String dbCurrent = String.valueOf((int) currentDb);
        String dbBefore = currentDb == 0 ? String.valueOf(0) : String.valueOf((int) (currentDb - calibrateValue));
        String dbCalibrate = String.valueOf(Math.abs((int) calibrateValue));
        minTvLayout.removeAllViews();
        avgTvLayout.removeAllViews();
        maxTvLayout.removeAllViews();
        currentTvLayout.removeAllViews();
        beforeCalibrateTvLayout.removeAllViews();
        calibrateTvLayout.removeAllViews();

        for (int i = 0; i < dbCurrent.length(); i++) {
            char c = dbCurrent.charAt(i);
            currentTvLayout.addView(createBigDigitView(i == 0, c));
        }

        for (int i = 0; i < dbBefore.length(); i++) {
            char ch = dbBefore.charAt(i);
            beforeCalibrateTvLayout.addView(createDigitView(i == 0, true, ch));
        }
        for (int i = 0; i < dbCalibrate.length(); i++) {
            char ch = dbCalibrate.charAt(i);
            calibrateTvLayout.addView(createDigitView(i == 0, true, ch));
        }

        for (int i = 0; i < dbMax.length(); i++) {
            char ch = dbMax.charAt(i);
            maxTvLayout.addView(createDigitView(i == 0, false, ch));
        }
        for (int i = 0; i < dbMin.length(); i++) {
            char ch = dbMin.charAt(i);
            minTvLayout.addView(createDigitView(i == 0, false, ch));
        }
        for (int i = 0; i < dbAvg.length(); i++) {
            char ch = dbAvg.charAt(i);
            avgTvLayout.addView(createDigitView(i == 0, false, ch));
        }
    }

    // 显示或隐藏分贝过高的警告;
    private void setWarningVisibility(boolean visible) {
        // The banner background is chosen only when the banner goes from hidden to shown. Repeat
        // calls while it is visible change nothing.
        if (visible) {
            if (warningLayout.getVisibility() == View.GONE) {
                if (isLight) {
                    warningLayout.setBackgroundResource(R.drawable.record_warning_bg);
                } else {
                    warningLayout.setBackgroundResource(R.drawable.record_warning_dark_bg);
                }
                warningLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (warningLayout.getVisibility() == View.VISIBLE) {
                warningLayout.setVisibility(View.GONE);
            }
        }
    }

    private boolean saveRecorder;
    private long lastToastTime;

    /**
     * 创建数字图片, 取当前数字位数展示;
     *
     * @param isFirst true 第一个 false 说明不是第一个;
     * @param large   true 大尺寸; false 小尺寸;
     */
    private ImageView createDigitView(boolean isFirst, boolean large, char digit) {
        // Sizes come from dp: a leading '1' is narrow (7x28 large, 5x20 small), and every other
        // digit is 18x28 or 12x20. For example, "18" gives a narrow 1 followed by a full-width 8.
        ImageView iv = new ImageView(this);
        ViewGroup.LayoutParams lp;
        if (isFirst && digit == '1') {
            if (large) {
                lp = new ViewGroup.LayoutParams(DisplayUtils.dp2px(this, 7), DisplayUtils.dp2px(this, 28));
            } else {
                lp = new ViewGroup.LayoutParams(DisplayUtils.dp2px(this, 5), DisplayUtils.dp2px(this, 20));
            }
        } else {
            if (large) {
                lp = new ViewGroup.LayoutParams(DisplayUtils.dp2px(this, 18), DisplayUtils.dp2px(this, 28));
            } else {
                lp = new ViewGroup.LayoutParams(DisplayUtils.dp2px(this, 12), DisplayUtils.dp2px(this, 20));
            }
        }
        // Any other character, such as a minus sign, matches no case. It yields an image view with
        // no picture but the normal digit size.
        switch (digit) {
            case '0':
                if (isLight) {
                    iv.setImageResource(R.mipmap.icon_number_0);
                } else {
                    iv.setImageResource(R.mipmap.icon_number_black_0);
                }
                break;
            case '1':
                if (isLight) {
                    // A leading '1' uses its own narrow bitmap to match the narrow width set
                    // above. A '1' in any other position uses the normal bitmap.
                    if (isFirst) {
                        iv.setImageResource(R.mipmap.icon_number_1_1);
                    } else {
                        iv.setImageResource(R.mipmap.icon_number_1);
                    }
                } else {
                    if (isFirst) {
                        iv.setImageResource(R.mipmap.icon_number_black_1_1);
                    } else {
                        iv.setImageResource(R.mipmap.icon_number_black_1);
                    }
                }
                break;
            case '2':
                if (isLight) {
                    iv.setImageResource(R.mipmap.icon_number_2);
                } else {
                    iv.setImageResource(R.mipmap.icon_number_black_2);
                }
                break;
            case '3':
                if (isLight) {
                    iv.setImageResource(R.mipmap.icon_number_3);
                } else {
                    iv.setImageResource(R.mipmap.icon_number_black_3);
                }
                break;
            case '4':
                if (isLight) {
                    iv.setImageResource(R.mipmap.icon_number_4);
                } else {
                    iv.setImageResource(R.mipmap.icon_number_black_4);
                }
                break;
            case '5':
                if (isLight) {
                    iv.setImageResource(R.mipmap.icon_number_5);
                } else {
                    iv.setImageResource(R.mipmap.icon_number_black_5);
                }
                break;
            case '6':
                if (isLight) {
                    iv.setImageResource(R.mipmap.icon_number_6);
                } else {
                    iv.setImageResource(R.mipmap.icon_number_black_6);
                }
                break;
            case '7':
                if (isLight) {
                    iv.setImageResource(R.mipmap.icon_number_7);
                } else {
                    iv.setImageResource(R.mipmap.icon_number_black_7);
                }
                break;
            case '8':
                if (isLight) {
                    iv.setImageResource(R.mipmap.icon_number_8);
                } else {
                    iv.setImageResource(R.mipmap.icon_number_black_8);
                }
                break;
            case '9':
                if (isLight) {
                    iv.setImageResource(R.mipmap.icon_number_9);
                } else {
                    iv.setImageResource(R.mipmap.icon_number_black_9);
                }
                break;
        }
        iv.setLayoutParams(lp);
        return iv;
    }

    /**
     * Large version used only for the current-level row: 10x52 dp for a leading '1' and 32x52 dp
     * otherwise. If image creation runs out of memory, null is returned instead of a view.
     */
    private ImageView createBigDigitView(boolean isFirst, char digit) {
        ImageView iv;
        try {
            iv = new ImageView(this);
            ViewGroup.LayoutParams lp;
            if (isFirst && digit == '1') {
                lp = new ViewGroup.LayoutParams(DisplayUtils.dp2px(this, 10), DisplayUtils.dp2px(this, 52));
            } else {
                lp = new ViewGroup.LayoutParams(DisplayUtils.dp2px(this, 32), DisplayUtils.dp2px(this, 52));
            }
            switch (digit) {
                case '0':
                    if (isLight) {
                        iv.setImageResource(R.mipmap.icon_number_0);
                    } else {
                        iv.setImageResource(R.mipmap.icon_number_black_0);
                    }
                    break;
                case '1':
                    if (isLight) {
                        if (isFirst) {
                            iv.setImageResource(R.mipmap.icon_number_1_1);
                        } else {
                            iv.setImageResource(R.mipmap.icon_number_1);
                        }
                    } else {
                        if (isFirst) {
                            iv.setImageResource(R.mipmap.icon_number_black_1_1);
                        } else {
                            iv.setImageResource(R.mipmap.icon_number_black_1);
                        }
                    }
                    break;
                case '2':
                    if (isLight) {
                        iv.setImageResource(R.mipmap.icon_number_2);
                    } else {
                        iv.setImageResource(R.mipmap.icon_number_black_2);
                    }
                    break;
                case '3':
                    if (isLight) {
                        iv.setImageResource(R.mipmap.icon_number_3);
                    } else {
                        iv.setImageResource(R.mipmap.icon_number_black_3);
                    }
                    break;
                case '4':
                    if (isLight) {
                        iv.setImageResource(R.mipmap.icon_number_4);
                    } else {
                        iv.setImageResource(R.mipmap.icon_number_black_4);
                    }
                    break;
                case '5':
                    if (isLight) {
                        iv.setImageResource(R.mipmap.icon_number_5);
                    } else {
                        iv.setImageResource(R.mipmap.icon_number_black_5);
                    }
                    break;
                case '6':
                    if (isLight) {
                        iv.setImageResource(R.mipmap.icon_number_6);
                    } else {
                        iv.setImageResource(R.mipmap.icon_number_black_6);
                    }
                    break;
                case '7':
                    if (isLight) {
                        iv.setImageResource(R.mipmap.icon_number_7);
                    } else {
                        iv.setImageResource(R.mipmap.icon_number_black_7);
                    }
                    break;
                case '8':
                    if (isLight) {
                        iv.setImageResource(R.mipmap.icon_number_8);
                    } else {
                        iv.setImageResource(R.mipmap.icon_number_black_8);
                    }
                    break;
                case '9':
                    if (isLight) {
                        iv.setImageResource(R.mipmap.icon_number_9);
                    } else {
                        iv.setImageResource(R.mipmap.icon_number_black_9);
                    }
                    break;
            }
            iv.setLayoutParams(lp);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            iv = null;
        }
        return iv;
    }

    /**
     * Paused look: start icon and no recording circle. Reset and save stay enabled, so the session
     * can still be reset or saved.
     */
    public void showStoppedState() {
        if (isLight) {
            recordBtn.setImageResource(R.drawable.ic_record_start);
        } else {
            recordBtn.setImageResource(R.drawable.ic_record_start_night);
        }
        recordingCircle.setVisibility(View.GONE);
        if (!recordResetBtn.isEnabled()) {
            recordResetBtn.setEnabled(true);
            if (isLight) {
                recordResetBtn.setImageResource(R.drawable.ic_record_reset);
            } else {
                recordResetBtn.setImageResource(R.drawable.ic_record_reset_dark);
            }
        }
        if (!recordSaveBtn.isEnabled()) {
            recordSaveBtn.setEnabled(true);
            if (isLight) {
                recordSaveBtn.setImageResource(R.drawable.ic_record_save);
            } else {
                recordSaveBtn.setImageResource(R.drawable.ic_record_save_dark);
            }
        }
    }

    /**
     * If the system will no longer show a rationale for the permission, the user is sent to the
     * app's details page, falling back to the general settings intent. Before that, disableNextAd
     * is called on the ad helper. Otherwise the permission is requested again.
     */
    private void onPermissionDialogClick(String[] permission, int i, DialogInterface dialog, int which) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission[i])) {
            AdsHelper.getInstance(getApplication()).disableNextAd();
            Intent intent = PermissionPageUtils.getAppDetailsIntent(this);
            if (intent == null) {
                intent = PermissionPageUtils.getSettingsIntent(this);
            }
            try {
                this.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            checkMicPermission();
        }
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it starts the request and
     * returns false, and recording then begins from onRequestPermissionsResult.
     */
    private boolean checkMicPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Request code 101 is the one onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this, PermissionUtils.RECORD_PERMISSIONS, 101);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (101 == requestCode) {
            // Each granted entry calls startRecording(true). Each denied entry opens its own
            // explanation dialog, whose OK leads to onPermissionDialogClick for that permission.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    startRecording(true);
                } else {
                    // The message text is built by inserting the app name into the
                    // microphone_permission string.
                    String message = String.format(getString(R.string.microphone_permission),
                            getString(R.string.app_name));
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.hint));
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setMessage(message);
                    int index = i;
                    builder.setPositiveButton(getString(R.string.ok),
                            (dialog, which) -> onPermissionDialogClick(permissions, index, dialog, which));
                    builder.setNegativeButton(getString(R.string.cancel), null);
                    builder.setCancelable(false);
                    builder.create().show();
                }
            }
        }
    }

    /**
     * The first-start helper runs only on the automatic start paths: the first connection and a
     * permission grant. Settings are applied, and startRecord is armed, only when the service is
     * idle. Command 200 is sent in every case.
     */
    private void startRecording(boolean isInit) {
        if (isInit) {
            StartupHelper.onFirstStart(this);
        }
        if (RecorderService.state == 0) {
            startRecord = true;
            RecordSettings.apply(this, prefs);
        }
        startMonitorService();
    }

    // 重置按钮: 录音中或暂停时发送重置指令, 未开始时开始录音;
    private void resetOrStartRecording() {
        // While recording, reset is sent at once. While paused, the microphone permission is
        // checked first. When idle, the same button starts a new recording.
        int state = RecorderService.state;
        if (state == 1) {
            sendResetCommand();
        } else if (state == 2) {
            if (checkMicPermission()) {
                sendResetCommand();
            }
        } else if (checkMicPermission()) {
            startRecording(false);
        }
    }

    private void confirmMediaAndSave() {
        // The first save pauses the recording and asks once whether to keep the recording file.
        // The "tip_isMedia" flag is cleared before the dialog shows, so a later save skips the
        // prompt even if this dialog is closed some other way.
        if (prefs.getBoolean("tip_isMedia", true)) {
            sendPauseCommand();
            prefs.edit().putBoolean("tip_isMedia", false).apply();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.media_screen_on));
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setMessage(getString(R.string.tip_media));
            builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> onSaveMediaYes(dialog, which));
            builder.setNegativeButton(getString(android.R.string.no), (dialog, which) -> onSaveMediaNo(dialog, which));
            builder.setCancelable(false).create().show();
        } else {
            sendSaveCommand();
        }
    }

    /**
     * Yes stores the choice and updates saveRecorder before the save command, because
     * sendSaveCommand reads that field.
     */
    private void onSaveMediaYes(DialogInterface dialog, int which) {
        prefs.edit().putBoolean("isMedia", true).apply();
        saveRecorder = true;
        sendSaveCommand();
        dialog.dismiss();
    }

    private void onSaveMediaNo(DialogInterface dialog, int which) {
        prefs.edit().putBoolean("isMedia", false).apply();
        saveRecorder = false;
        sendSaveCommand();
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Command 202 carries the keep-file choice. The service reports the outcome through broadcast
     * 57 for the saving dialog and 4 for success, or calls onAbort.
     */
    private void sendSaveCommand() {
        Intent recorderIntent = new Intent(this, RecorderService.class);
        recorderIntent.putExtra("sound_meter_service_one", 202);
        recorderIntent.putExtra("is_save_recorder", saveRecorder);
        startService(recorderIntent);
    }

    private void pauseRecording() {
        sendPauseCommand();
    }

    /**
     * Command 201. The resulting UI change arrives later as broadcast state 2.
     */
    private void sendPauseCommand() {
        Intent serviceIntent = new Intent(this, RecorderService.class);
        serviceIntent.putExtra("sound_meter_service_one", 201);
        startService(serviceIntent);
    }

    /**
     * Command 200. Unlike the other commands, a failure to start the service is caught here.
     */
    private void startMonitorService() {
        Intent recordIntent = new Intent(this, RecorderService.class);
        recordIntent.putExtra("sound_meter_service_one", 200);
        try {
            startService(recordIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Command 203. The service is expected to answer with broadcast 0 or 203, which reset the UI.
     */
    private void sendResetCommand() {
        Intent serviceIntent = new Intent(this, RecorderService.class);
        serviceIntent.putExtra("sound_meter_service_one", 203);
        startService(serviceIntent);
    }

    /**
     * Opens history after a successful save only when "isViewRecordsAfterSaving" is on; it is off
     * by default.
     */
    private void openHistoryIfNeeded() {
        if (prefs.getBoolean("isViewRecordsAfterSaving", false)) {
            startActivityWithAd(new Intent(this, HistoryActivity.class));
        }
    }

    private void showCalibrate() {
        // Saves the current offset first, so Cancel can undo every step taken while the panel is
        // open.
        savedCalibrateValue = calibrateValue;
        beforeCalibrateTvLayout.removeAllViews();
        calibrateTvLayout.removeAllViews();
        String dbBefore = currentDb == 0 ? String.valueOf(0) : String.valueOf((int) (currentDb - calibrateValue));
        String dbCalibrate = String.valueOf(Math.abs((int) calibrateValue));
        updateCalibrateIcon();
        for (int i = 0; i < dbBefore.length(); i++) {
            char ch = dbBefore.charAt(i);
            beforeCalibrateTvLayout.addView(createDigitView(i == 0, true, ch));
        }
        for (int i = 0; i < dbCalibrate.length(); i++) {
            char ch = dbCalibrate.charAt(i);
            calibrateTvLayout.addView(createDigitView(i == 0, true, ch));
        }

        // The calibration panel replaces the mark and spectrum area. updateRecordTime uses this
        // visibility to keep the panel's digits live and to leave the mark button alone.
        markAndSpectrumLayout.setVisibility(View.GONE);
        calibrateLayout.setVisibility(View.VISIBLE);
        // Button states are set from the offset on entry, so an offset saved at 50 or -50 opens
        // with that direction disabled at half opacity.
        if (calibrateValue == 50) {
            if (calibrateAddBtn.isEnabled()) {
                calibrateAddBtn.setEnabled(false);
                calibrateAddBtn.setAlpha(0.5f);
            }
            if (!calibrateSubtractBtn.isEnabled()) {
                calibrateSubtractBtn.setEnabled(true);
                calibrateSubtractBtn.setAlpha(1f);
            }
        } else if (calibrateValue == -50) {
            if (!calibrateAddBtn.isEnabled()) {
                calibrateAddBtn.setEnabled(true);
                calibrateAddBtn.setAlpha(1f);
            }
            if (calibrateSubtractBtn.isEnabled()) {
                calibrateSubtractBtn.setEnabled(false);
                calibrateSubtractBtn.setAlpha(0.5f);
            }
        } else {
            if (!calibrateAddBtn.isEnabled()) {
                calibrateAddBtn.setEnabled(true);
                calibrateAddBtn.setAlpha(1f);
            }
            if (!calibrateSubtractBtn.isEnabled()) {
                calibrateSubtractBtn.setEnabled(true);
                calibrateSubtractBtn.setAlpha(1f);
            }
        }
    }

    private void updateRecordTime(long millis) {
        // Fires once per start from idle: the first sample enables marking.
        if (startRecord) {
            startRecord = false;
            setMarkEnabled(true);
        }

        // Enables marking again once more than 10 tenths have passed since the last mark, and only
        // while calibration is hidden. For example, with markTime at 50, a sample at 6,100 ms (61
        // - 50 = 11) enables it.
        if (!markBtnLayout.isEnabled() && calibrateLayout.getVisibility() == View.GONE) {
            if (millis / 100 - markTime > 10) {
                setMarkEnabled(true);
            }
        }
        // 设置计时器;
        recordTimeText.setText(TimeUtils.formatTime(millis));
        // The spectrum and dial get the calibrated value, so a calibration step shows from the
        // next sample on.
        spectrumView.addValue(currentDb, millis);
        soundDiscView.setValue(currentDb);
        updateDigitViews();
        if (calibrateLayout.getVisibility() == View.VISIBLE) {
            beforeCalibrateTvLayout.removeAllViews();
            calibrateTvLayout.removeAllViews();
            // Unlike showCalibrate and refreshDisplayValues, this line has no special case for
            // zero. A current value clamped to 0 with a positive offset therefore yields a
            // negative number here.
            String dbBefore = String.valueOf((int) (currentDb - calibrateValue));
            String dbCalibrate = String.valueOf(Math.abs((int) calibrateValue));
            updateCalibrateIcon();
            for (int i = 0; i < dbBefore.length(); i++) {
                char ch = dbBefore.charAt(i);
                beforeCalibrateTvLayout.addView(createDigitView(i == 0, true, ch));
            }
            for (int i = 0; i < dbCalibrate.length(); i++) {
                char ch = dbCalibrate.charAt(i);
                calibrateTvLayout.addView(createDigitView(i == 0, true, ch));
            }
        }
    }

    /**
     * Sets the enabled state and opacity (1 or 0.5), and repaints the button's theme colours every
     * time it is called.
     */
    private void setMarkEnabled(boolean enabled) {
        markBtnLayout.setEnabled(enabled);
        markBtnLayout.setAlpha(enabled ? 1 : 0.5f);
        if (isLight) {
            markText.setTextColor(getResources().getColor(R.color.light_text_color));
            markDivider.setBackgroundResource(R.color.sound_spectrum_bg_stroke);
            markBtnLayout.setBackgroundResource(R.drawable.mark_btn_bg_selector);
        } else {
            markText.setTextColor(getResources().getColor(R.color.dark_text_color));
            markDivider.setBackgroundResource(R.color.sound_spectrum_bg_stroke_dark);
            markBtnLayout.setBackgroundResource(R.drawable.mark_btn_bg_dark_selector);
        }
    }

    private void initSpectrumBackground() {
        if (isLight) {
            markLayout.setBackgroundResource(R.drawable.sound_spectrum_bg);
        } else {
            markLayout.setBackgroundResource(R.drawable.sound_spectrum_bg_dark);
        }
    }

    private void initRecordState() {
        // The dial is drawn into a hardware layer because updateRecordTime redraws it on every
        // sample.
        soundDiscView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        recordResetBtn.setEnabled(false);
        recordSaveBtn.setEnabled(false);
        // The starting disabled state of the calibrate buttons matches the saved offset at either
        // limit.
        if (calibrateValue == 50) {
            calibrateAddBtn.setEnabled(false);
            calibrateAddBtn.setAlpha(0.5f);
        } else if (calibrateValue == -50) {
            calibrateSubtractBtn.setEnabled(false);
            calibrateSubtractBtn.setAlpha(0.5f);
        }
        markBtnLayout.setEnabled(false);
        // A session already running in the service, recording or paused, is restored into the UI.
        // This covers the activity being recreated while the service keeps recording. The spectrum
        // restarts with only the current point.
        if (RecorderService.state != 0) {
            maxDb = RecorderService.maxDb;
            minDb = RecorderService.minDb;
            avgDb = RecorderService.avgDb;
            currentDb = RecorderService.currentDb;
            long time = RecorderService.elapsedTime;
            if (RecorderService.state == 1) {
                showRecordingState();
            } else if (RecorderService.state == 2) {
                showStoppedState();
            }
            recordTimeText.setText(TimeUtils.formatTime(time));
            spectrumView.clear();
            spectrumView.addValue(currentDb, time);
            soundDiscView.setValue(currentDb);
            updateDigitViews();
        }
        // The warning state is checked once at start-up, before any sample arrives.
        if (prefs.getBoolean("isEnableWarning", true)) {
            if (warningHandler == null) {
                warningHandler = new WarningHandler(this);
            }
            warningHandler.sendEmptyMessage(0);
        } else {
            setWarningFlag(false);
        }
    }

    private void initMarkRecycler() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        markRecyclerView.setLayoutManager(manager);
        // The adapter gets the same markList instance. Edits open showMarkDialog with the item and
        // its position, and selection does nothing.
        adapter = new MarkListAdapter(this, isLight, false, markList, new MarkListAdapter.OnItemListener() {
            @Override
            public void onItemSelected(ItemStatus status) {

            }

            @Override
            public void onItemEdit(ItemStatus status, int position) {
                showMarkDialog(status, position);
            }
        });
        markRecyclerView.setAdapter(adapter);
    }

    /**
     * The dialog shows the item's count divided by 10 as seconds, matching the tenths stored when
     * the mark was made. For example, a count of 123 shows 12. Edit mode passes the current title
     * and true.
     */
    private void showMarkDialog(ItemStatus item, int position) {
        markDialog = new MarkDialog(MainActivity.this, this, isLight, item.getItemCount() / 10,
                item.getPosition(), item.getTitle(), true, new MarkDialog.OnMarkListener() {
            @Override
            public void onDelete() {
                //需要删除时, 弹出消息框;
                new CommonDialog(MainActivity.this, isLight, false,
                        getString(R.string.delete), getString(R.string.delete_mark_msg),
                        getString(R.string.ok), new CommonDialog.OnDialogClickListener() {
                    @Override
                    public void onConfirm() {
                        // 需要删除;
                        markList.remove(item);
                        // The spectrum is told about the deletion from the same list. The adapter
                        // is refreshed only while items remain, and otherwise the empty text takes
                        // over.
                        spectrumView.setMarkList(markList);
                        if (markList.isEmpty()) {
                            if (markRecyclerView.getVisibility() == View.VISIBLE) {
                                markRecyclerView.setVisibility(View.GONE);
                            }
                            if (markEmptyText.getVisibility() == View.GONE) {
                                markEmptyText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            adapter.setList(markList); // 当删除Item的后调用此接口;
                        }
                        // Deleting a mark turns the mark button back on even if the 1-second
                        // spacing since the last mark has not passed.
                        if (!markBtnLayout.isEnabled()) {
                            setMarkEnabled(true);
                        }
                        saveMarks();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
            }

            @Override
            public void onSave(String info) {
                // Preferences and the row are updated only when the title changes from empty to
                // any text, or from one text to another.
                if (TextUtils.isEmpty(item.getTitle())) { // 原来没有信息,当输出信息后刷新界面
                    item.setTitle(info);
                    adapter.updateItem(markList, position);
                    saveMarks();
                } else {
                    if (!item.getTitle().equals(info)) {// 原来有信息,并且修改后更改了信息才保存界面;
                        item.setTitle(info);
                        adapter.updateItem(markList, position);
                        saveMarks();
                    }
                }
            }
        });
        markDialog.show();
    }

    /**
     * The list tab's icon reflects whether any marks exist only while the spectrum is selected.
     * While the list is selected it always shows the "selected" icon.
     */
    private void updateMarkTabs(boolean isShowSpectrum) {
        if (isLight) {
            if (isShowSpectrum) {
                spectrumBtn.setImageResource(R.drawable.ic_record_graph_selected);
                spectrumBtn.setBackgroundResource(R.drawable.spectrum_selected_btn_bg);
                if (markList.isEmpty()) {
                    markListBtn.setImageResource(R.drawable.ic_record_list_empty);
                } else {
                    markListBtn.setImageResource(R.drawable.ic_record_list_default);
                }
                markListBtn.setBackgroundResource(R.drawable.mark_list_default_btn_bg);
            } else {
                spectrumBtn.setImageResource(R.drawable.ic_record_graph_default);
                spectrumBtn.setBackgroundResource(R.drawable.spectrum_default_btn_bg);
                markListBtn.setImageResource(R.drawable.ic_record_list_selected);
                markListBtn.setBackgroundResource(R.drawable.mark_list_selected_btn_bg);
            }
            markListDivider.setBackgroundResource(R.color.mark_list_selected_btn_stroke);
        } else {
            if (isShowSpectrum) {
                spectrumBtn.setImageResource(R.drawable.ic_record_graph_dark_selected);
                spectrumBtn.setBackgroundResource(R.drawable.spectrum_selected_btn_bg_dark);
                if (markList.isEmpty()) {
                    markListBtn.setImageResource(R.drawable.ic_record_list_empty_dark);
                } else {
                    markListBtn.setImageResource(R.drawable.ic_record_list_dark_default);
                }
                markListBtn.setBackgroundResource(R.drawable.mark_list_default_btn_bg_dark);
            } else {
                spectrumBtn.setImageResource(R.drawable.ic_record_graph_dark_default);
                spectrumBtn.setBackgroundResource(R.drawable.spectrum_default_btn_bg_dark);
                markListBtn.setImageResource(R.drawable.ic_record_list_dark_selected);
                markListBtn.setBackgroundResource(R.drawable.mark_list_selected_btn_bg_dark);
            }
            markListDivider.setBackgroundResource(R.color.mark_list_selected_btn_stroke_dark);
        }
    }

    /**
     * Each mark is written as "count,position,title,;", with an empty title field when none
     * exists. For example, marks (123, 65, "fan") and (200, 70, no title) give
     * "123,65,fan,;200,70,,;". The whole string replaces "mark_information".
     */
    private void saveMarks() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < markList.size(); i++) {
            ItemStatus status = markList.get(i);
            if (TextUtils.isEmpty(status.getTitle())) {
                builder.append(status.getItemCount());
                builder.append(",");
                builder.append(status.getPosition());
                builder.append(",");
                builder.append(",");
                builder.append(";");
            } else {
                builder.append(status.getItemCount());
                builder.append(",");
                builder.append(status.getPosition());
                builder.append(",");
                builder.append(status.getTitle());
                builder.append(",");
                builder.append(";");
            }
        }
        prefs.edit().putString("mark_information", builder.toString()).apply();
    }

    /**
     * Current comes from the local calibrated field. Max, min and avg come from RecorderService's
     * statics and are written back into the fields, so refreshDisplayValues later shows the
     * service's figures.
     */
    private void updateDigitViews() {
        maxDb = RecorderService.maxDb;
        minDb = RecorderService.minDb;
        avgDb = RecorderService.avgDb;
        levelText.setText(levelLabel(currentDb));
        currentTvLayout.removeAllViews();
        avgTvLayout.removeAllViews();
        maxTvLayout.removeAllViews();
        minTvLayout.removeAllViews();
        String dbMax = String.valueOf((int) maxDb);
        String dbMin = String.valueOf((int) minDb);
        String dbAvg = String.valueOf((int) avgDb);
        String dbCurrent = String.valueOf((int) currentDb);
        for (int i = 0; i < dbCurrent.length(); i++) {
            char c = dbCurrent.charAt(i);
            currentTvLayout.addView(createBigDigitView(i == 0, c));
        }
        for (int i = 0; i < dbMax.length(); i++) {
            char ch = dbMax.charAt(i);
            maxTvLayout.addView(createDigitView(i == 0, false, ch));
        }
        for (int i = 0; i < dbMin.length(); i++) {
            char ch = dbMin.charAt(i);
            minTvLayout.addView(createDigitView(i == 0, false, ch));
        }
        for (int i = 0; i < dbAvg.length(); i++) {
            char ch = dbAvg.charAt(i);
            avgTvLayout.addView(createDigitView(i == 0, false, ch));
        }
    }

    /**
     * Picks a label by 10 dB steps using strict less-than. Below 30 falls under level_20, so 19
     * and 25 both get it. 65 gives level_60, and 120 or more gives level_120.
     */
    private String levelLabel(float dbCurrent) {
        String title;
        if (dbCurrent < 20) {
            title = getString(R.string.level_20);
        } else {
            if (dbCurrent < 30) {
                title = getString(R.string.level_20);
            } else {
                if (dbCurrent < 40) {
                    title = getString(R.string.level_30);
                } else {
                    if (dbCurrent < 50) {
                        title = getString(R.string.level_40);
                    } else {
                        if (dbCurrent < 60) {
                            title = getString(R.string.level_50);
                        } else {
                            if (dbCurrent < 70) {
                                title = getString(R.string.level_60);
                            } else {
                                if (dbCurrent < 80) {
                                    title = getString(R.string.level_70);
                                } else {
                                    if (dbCurrent < 90) {
                                        title = getString(R.string.level_80);
                                    } else {
                                        if (dbCurrent < 100) {
                                            title = getString(R.string.level_90);
                                        } else {
                                            if (dbCurrent < 110) {
                                                title = getString(R.string.level_100);
                                            } else {
                                                if (dbCurrent < 120) {
                                                    title = getString(R.string.level_110);
                                                } else {
                                                    title = getString(R.string.level_120);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return title;
    }

    private void showAboutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.about));
        if (isLight) {
            builder.setView(R.layout.about_layout_light);
        } else {
            builder.setView(R.layout.about_layout);
        }
        // The dialog's only button is OK, and it simply dismisses the dialog.
        builder.setNegativeButton(getString(android.R.string.ok), (MainActivity::dismissDialog));
        builder.create().show();
    }

    /**
     * Recording look: pause icon and recording circle shown. Reset and save are enabled.
     */
    private void showRecordingState() {
        if (isLight) {
            recordBtn.setImageResource(R.drawable.ic_record_pause);
        } else {
            recordBtn.setImageResource(R.drawable.ic_record_pause_night);
        }
        recordingCircle.setVisibility(View.VISIBLE);
        if (!recordResetBtn.isEnabled()) {
            recordResetBtn.setEnabled(true);
            if (isLight) {
                recordResetBtn.setImageResource(R.drawable.ic_record_reset);
            } else {
                recordResetBtn.setImageResource(R.drawable.ic_record_reset_dark);
            }
        }
        if (!recordSaveBtn.isEnabled()) {
            recordSaveBtn.setEnabled(true);
            if (isLight) {
                recordSaveBtn.setImageResource(R.drawable.ic_record_save);
            } else {
                recordSaveBtn.setImageResource(R.drawable.ic_record_save_dark);
            }
        }
    }

    private void openCamera() {
        startActivityWithAd(new Intent(this, CameraActivity.class));
    }

    /**
     * The activity opens after the ad closes, or at once when no ad
     * is shown. If the ad fails after being shown, the activity is not opened.
     */
    private void startActivityWithAd(Intent intent) {
        // The intent is started either from onAdClosed or immediately when showInterstitialAd
        // returns false. It is never started twice.
        boolean adShown = AdsHelper.getInstance(getApplication()).showInterstitialAd(this, "", true, new AdCallback() {
            @Override
            public void onAdClosed() {
                startActivity(intent);
            }

            @Override
            public void onAdFailed() {

            }
        });
        if (!adShown) {
            // 没有展示广告时直接跳转
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An open mark dialog is dismissed whenever the screen leaves the foreground. Its values
        // were taken when it opened, so a later dialog starts fresh.
        if (markDialog != null && markDialog.isShowing()) {
            markDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending calibration repeats are dropped before the handler reference is cleared.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (recorderService != null) {
            // release(true) is called on the service while it is still bound, and then the binding
            // is released.
            recorderService.release(true);
            recorderService = null;
        }
        if (recorderBinding != null) {
            unbindRecorderService(recorderBinding);
            recorderBinding = null;
        }
        if (soundPool != null) { // 销毁音频池;
            // The load listener is cleared before release, so no callback reaches this activity
            // afterward.
            soundPool.setOnLoadCompleteListener(null);
            soundPool.release();
            soundPool = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (warningHandler != null) {
            warningHandler.removeCallbacksAndMessages(null);
            warningHandler = null;
        }
        if (spectrumView != null) {
            spectrumView.release();
        }
        if (giftSwitchView != null) {
            giftSwitchView.release();
        }

        if (adContainerView != null) {
            // The banner is destroyed through the ad helper before its container is emptied.
            AdsHelper.getInstance(getApplication()).destroyBannerAd(adContainerView);
            adContainerView.removeAllViews();
            adContainerView = null;
        }
        if (adFrameLayout != null) {
            adFrameLayout.removeAllViews();
            adFrameLayout = null;
        }

        // Promotion state is released together with this activity.
        PromotionUtils.release(getApplication());
    }

    private void findViews() {
        // main参数
        rootLayout = findViewById(R.id.cl_main_root);
        warningLayout = findViewById(R.id.ll_record_warning);
        soundDiscView = findViewById(R.id.sound_disc_view);
        markAndSpectrumLayout = findViewById(R.id.cl_mark_and_spectrum_layout);
        spectrumView = findViewById(R.id.mySpectrumView);
        coordinateAxisView = findViewById(R.id.coordinateAxisView);
        spectrumLayout = findViewById(R.id.rl_mySpectrumView);
        currentTvLayout = findViewById(R.id.ll_current_tv_layout);
        minTvLayout = findViewById(R.id.ll_min_tv_layout);
        avgTvLayout = findViewById(R.id.ll_avg_tv_layout);
        maxTvLayout = findViewById(R.id.ll_max_tv_layout);
        maxDes = findViewById(R.id.tv_max_des);
        minDes = findViewById(R.id.tv_min_des);
        avgDes = findViewById(R.id.tv_avg_des);
        dbText = findViewById(R.id.tv_db);
        levelText = findViewById(R.id.tv_level);
        dividerView = findViewById(R.id.v_main_divider);
        recordTimeText = findViewById(R.id.tv_record_time);
        recordingCircle = findViewById(R.id.iv_recording_circle);
        recordResetBtn = findViewById(R.id.iv_record_reset_btn);
        recordBtn = findViewById(R.id.iv_record_btn);
        recordSaveBtn = findViewById(R.id.iv_record_save_btn);
        levelBtn = findViewById(R.id.iv_level_btn);
        calibrateBtn = findViewById(R.id.iv_calibrate_btn);
        cameraLayout = findViewById(R.id.bottom_ll_camera);
        cameraIcon = findViewById(R.id.bottom_iv_camera);
        historyLayout = findViewById(R.id.bottom_ll_history);
        historyIcon = findViewById(R.id.bottom_iv_history);
        themeLayout = findViewById(R.id.bottom_ll_theme);
        themeIcon = findViewById(R.id.bottom_iv_theme);
        settingLayout = findViewById(R.id.bottom_ll_setting);
        settingIcon = findViewById(R.id.bottom_iv_setting);
        recordStateLayout = findViewById(R.id.bottom_ll_record_state);
        recordStateIcon = findViewById(R.id.bottom_iv_record_state);
        calibrateLayout = findViewById(R.id.ll_calibrate_layout);
        calibrateDesText = findViewById(R.id.tv_calibrate_des);
        beforeCalibrateTvLayout = findViewById(R.id.ll_before_calibrate_tv_layout);
        calibrateTvLayout = findViewById(R.id.ll_calibrate_tv_layout);
        calibrateAddSubtractIcon = findViewById(R.id.iv_calibrate_add_subtract);
        showCalibrateDbText = findViewById(R.id.tv_show_calibrate_db);
        calibrateAddBtn = findViewById(R.id.iv_calibrate_add);
        calibrateSubtractBtn = findViewById(R.id.iv_calibrate_subtract);
        calibrateOkText = findViewById(R.id.tv_calibrate_ok);
        calibrateCancelText = findViewById(R.id.tv_calibrate_cancel);
        spectrumBtn = findViewById(R.id.iv_show_spectrum);
        markListBtn = findViewById(R.id.iv_show_mark_list);
        markListDivider = findViewById(R.id.v_mark_list_divider);
        markBtnLayout = findViewById(R.id.ll_mark_btn);
        markText = findViewById(R.id.tv_mark);
        markDivider = findViewById(R.id.v_mark_divider);
        markLayout = findViewById(R.id.main_rl_mark_layout);
        markEmptyText = findViewById(R.id.main_tv_mark_empty);
        markRecyclerView = findViewById(R.id.main_mark_recycler_view);

        adFrameLayout = findViewById(R.id.fl_google_ad);
        // The gift view comes from a separately inflated layout that is not attached here; only
        // its view is kept.
        giftSwitchView = LayoutInflater.from(this).inflate(R.layout.layout_toolbar_gift_item, null).findViewById(R.id.iv_gift_cover);
    }

    /**
     * Inner class, so it runs the activity's own UI methods. Broadcasts are delivered on the main
     * thread, so these calls run there.
     */
    private class RecordStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents with "is_change_ui" are handled. A broadcast whose "is_pro_version"
            // differs from this build's AppConfig flag is ignored.
            if (intent.hasExtra("is_change_ui")) {
                boolean isProVersion = intent.getBooleanExtra("is_pro_version", false);
                if (isProVersion != AppConfig.isProVersion()) {
                    return;
                }
                int state = intent.getIntExtra("is_change_ui", 0);
                switch (state) {
                    case 0: // 重置;
                        setWarningFlag(false);
                        resetRecording();
                        break;
                    case 1: // 开始录音;
                        showRecordingState();
                        break;
                    case 2: // 暂停录音;
                        showStoppedState();
                        // On pause, any running vibration is cancelled and the vibrator reference
                        // is dropped.
                        if (vibrator != null) {
                            vibrator.cancel();
                            vibrator = null;
                        }
                        break;
                    case 4: // 保存成功;
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // History opens before the reset and toast, and only when that preference
                        // is on.
                        openHistoryIfNeeded();
                        setWarningFlag(false);
                        resetRecording();
                        Toast.makeText(getApplicationContext(), getString(R.string.save_successful_to_history), Toast.LENGTH_SHORT).show();
                        break;
                    // State 55 asks this screen to start recording again, using the same path as a
                    // manual start.
                    case 55:
                        startRecording(false);
                        break;
                    case 57: // 保存文件时, 弹出加载框;
                        // The loading dialog is kept in loadingDialog, so case 4 or onAbort can
                        // dismiss it.
                        loadingDialog = DialogLoading.show(new WeakReference<>(MainActivity.this), isLight, getString(R.string.saving), false, false);
                        break;
                    // State 203 clears the UI and then sends the start command again.
                    // startRecording re-applies settings and arms startRecord only if the service
                    // reports idle.
                    case 203:
                        resetRecording();
                        startRecording(false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
