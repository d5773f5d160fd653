/*
 * Runs a camera screen that shows a live preview under a sound-level watermark and saves photos or
 * videos carrying that watermark. CooCamera drives setup through cameraCallback: once a camera
 * opens, preview, video and picture sizes are chosen, and the preview area is resized on the UI
 * thread to match them. A photo's JPEG bytes go through saveCapturedPhoto, which scales a captured
 * watermark bitmap over the rotated picture. A recording feeds microphone amplitudes into running
 * decibel stats shown by WaterMarkView, while a 200 ms loop hands the watermark bitmap to the GL
 * renderer as an overlay. Both paths open CameraPreviewActivity with request code 0xA6, and its
 * return clears temporary files; panel visibility, flash, permission and location state live in
 * fields shared by these callbacks.
 */
package cn.fenvaro.tools.soundmeter.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import billing.PurchaseUtils;

import cn.fenvaro.tools.soundmeter.camera.view.WaterMarkView;
import cn.fenvaro.tools.soundmeter.dialog.CameraPermissionDialog;
import cn.fenvaro.tools.soundmeter.dialog.LocationDialog;
import cn.fenvaro.tools.soundmeter.dialog.WaterMarkShowSettingDialog;
import cn.fenvaro.tools.soundmeter.location.LocationHelper;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;

import com.fenvaro.lib.cameracompat.AspectRatio;
import com.fenvaro.lib.cameracompat.CameraCapabilities;
import com.fenvaro.lib.cameracompat.CameraSettings;
import com.fenvaro.lib.cameracompat.CooCamera;
import com.fenvaro.lib.cameracompat.PreviewFrameProcessor;
import com.fenvaro.lib.cameracompat.Size;
import com.fenvaro.lib.cameracompat.VideoRecorder;
import com.fenvaro.promotion.ads.helper.AdsHelper;

import fenvaro.app.tools.soundmeter.noisedetector.R;

import exif.ExifUtils;

import geolocation.LocationCallback;
import geolocation.LocationCallbacks;
import geolocation.LocationResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import media.CameraUtils;

import net.fenvaro.android.xmlparser.utils.AdsUtils;

import app.render.PreviewRenderer;

import statusbar.StatusBarUtils;

import utils.ClickUtils;
import utils.DecibelFilter;
import utils.DisplayUtils;
import utils.DrawableUtils;
import utils.FileUtils;
import utils.ImageSaver;
import utils.PermissionPageUtils;
import utils.TimeUtils;

//摄像头界面
public class CameraActivity extends AppCompatActivity implements View.OnClickListener {
    // 面板状态
    private static final int PANEL_INITIAL = 1;
    /**
     * Panel modes stored in panelMode; setPanelState shows a different set of bars for each of the
     * three values and only records any other value without changing views.
     */
    private static final int PANEL_RECORDING = 2;
    private static final int PANEL_LAYOUT = 3;
    // 闪光灯模式
    private static final int FLASH_OFF = 0;
    /**
     * Only these two flash values are used; flashModeFor maps FLASH_TORCH to the camera's TORCH
     * mode and every other value to OFF.
     */
    private static final int FLASH_TORCH = 3;

    //退出按钮
    private ImageView backButton;
    //切换摄像头按钮
    private ImageView flipButton;
    //设置闪光灯按钮
    private ImageView flashButton;
    //预览布局
    private LinearLayout cameraPreviewLayout;
    // 预览界面区域
    private FrameLayout cameraPreviewRoot;
    //预览 View
    private GLSurfaceView glSurfaceView;
    //水印 View
    private WaterMarkView waterMarkView;
    //顶部信息栏
    private RelativeLayout topNavBar;
    //底部导航栏
    private LinearLayout bottomNavBar;
    //切换模式
    private RelativeLayout switchModeLayout;
    //切换后状态
    private TextView showPhotoText;
    private ImageView showPhotoIcon;
    //切换至照相
    private TextView photoText;
    //切换至视频
    private TextView videoText;
    //录制时间
    private LinearLayout recordTimeLayout;
    //录制时间记时细节
    private ImageView recordingIcon;
    private TextView recordTimeText;
    //摄像头界面底部按钮栏
    private ConstraintLayout cameraNavBar;
    //水印布局按钮
    private ImageView cameraLayoutButton;
    //拍照或录像按钮
    private ImageView cameraOperationButton;
    //水印设置
    private ImageView showSettingButton;
    //录制底部栏
    private ConstraintLayout recordingVideoNavBar;
    //取消录制
    private ImageView recordingVideoCancelButton;
    //存储视频
    private ImageView recordingVideoButton;
    // 暂停或继续录制
    private LinearLayout recordingVideoOperationLayout;
    //暂停或继续录制
    private ImageView recordingVideoOperationButton;
    //水印布局
    private ConstraintLayout waterMarkLayout;
    //水印布局文本
    private TextView layoutText;
    //隐藏水印布局
    private ImageView waterMarkHideButton;
    //水印布局类型（一）
    private ImageView waterMarkLayoutOneButton;
    //水印布局类型（二）
    private ImageView waterMarkLayoutTwoButton;
    //水印布局类型（三）
    private ImageView waterMarkLayoutThreeButton;
    //水印布局类型（四）
    private ImageView waterMarkLayoutFourButton;

    //根布局
    private LinearLayout rootLayout;
    // 相机
    private CooCamera camera;
    //纹理接收视频帧缓冲数据
    private SurfaceTexture surfaceTexture;
    //自定义监听设备方向
    private OrientationEventListener orientationListener;
    // 摄像头编号
    private int cameraId = 0;
    /**
     * GL renderer that draws the camera preview; during recording it also holds the recorder's
     * output Surface and receives the watermark overlay bitmap.
     */
    private PreviewRenderer cameraRenderer;
    private SharedPreferences preferences;
    /**
     * Sizes chosen in onCameraOpened, keyed by aspect ratio, with only 4:3 and 16:9 ever stored;
     * each map is filled only while it is empty and nothing here clears it, so the first opened
     * camera decides the sizes for the life of the activity.
     */
    private final HashMap<AspectRatio, Size> previewSizes = new HashMap<>();
    private final HashMap<AspectRatio, Size> videoSizes = new HashMap<>();
    private final HashMap<AspectRatio, Size> pictureSizes = new HashMap<>();
    // 预览方向
    private int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Created in the recorder's onPrepare and passed again to abandonAudioFocus in onFinish, so
     * the request and its release use the same listener instance.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private boolean isLightTheme;
    /**
     * Last state passed to setPanelState; onStopped and onBackPressed compare it with
     * PANEL_INITIAL to avoid resetting the panels when they are already in that state.
     */
    private int panelMode;
    private AudioManager audioManager;
    /**
     * Last non-empty location text; while it is still empty, setLocationText tells the watermark
     * view that this is the first location it receives.
     */
    private String locationText = "";
    // 当前模式是否是相片类型
    private boolean isPhotoMode = true;
    // 取消录制
    private boolean cancelRecording = false;
    // 闪光灯模式 0:关闭 3:常亮
    private int flashMode = FLASH_OFF;
    // 录制状态
    private boolean isRecording = false;
    // 图片水印布局
    private int waterMarkLayoutType = 1;
    /**
     * Wrapper that loadBannerAd adds into adContainer and loads the banner into; onDestroy hands
     * it back to AdsHelper with the destroy call that matches collapsibleBanner and then drops it.
     */
    private LinearLayout adLayout;
    public FrameLayout adContainer;

    // 权限请求码
    private static final int CAMERA_PERMISSION = 103;
    // 是否需要获取定位信息
    private boolean locationPending = false;
    // 是否有相机权限
    private boolean hasCameraPermission = false;
    // 是否有录音权限
    private boolean hasAudioPermission = false;
    /**
     * Main-looper handler created lazily by refreshPreviewFrame on the first recording pass; it
     * carries the repeating overlay refresh and is emptied by stopPreviewHandler and by onDestroy.
     */
    private Handler handler;
    /**
     * Output path chosen in configureVideo for each recording; onStopped and onResume pass it to
     * the preview screen, and onStopped returns early when it is null.
     */
    private String filePath;
    /**
     * Orientation frozen at onSurfaceReady so the preview screen receives the angle the video was
     * started in, even if the device turns later.
     */
    private int recordingRotation;
    // 从系统设置页返回时需要的情况
    private boolean pendingSettingsReturn = false;

    /**
     * Set by onStopped when a recording ended because the activity paused; onResume then opens the
     * preview for that recording once and clears it.
     */
    private boolean openPreviewOnResume = false;
    /**
     * Decided once by the layout listener: true when the preview area is limited by its height
     * rather than its width. It selects the scaling formula in adjustPreviewSize and is passed to
     * every watermark inflate.
     */
    private boolean isFullWidth = false;
    /**
     * Makes only the first adjustPreviewSize call pass true to the watermark's applyRotation;
     * later calls pass false.
     */
    private boolean firstPreviewResize = true;
    /**
     * Reset by startVideoRecording so the first decibel update of each recording passes true to
     * updateValues and later ones pass false.
     */
    private boolean firstDbUpdate = true;
    /**
     * Watermark display options; they seed WaterMarkShowSettingDialog and are reapplied whenever
     * setWaterMarkLayout rebuilds the view.
     */
    private boolean showCurrentDb = true;
    private boolean showAvgMinMax = true;
    private boolean showDuration = true;
    private boolean showDate = true;
    private int dateFormat = 0;
    private boolean showTime = true;
    private int timeFormat = 0;
    private boolean showLocation = true;
    private boolean showGraph = true;
    /**
     * True until the first positive decibel reading of a recording, which seeds min, avg and max
     * at once; resetRecordingStats sets it back for the next recording.
     */
    private boolean firstSample = true;
    //噪音的最小值
    private float minDecibel = 0;
    //噪音的平均值
    private float avgDecibel = 0;
    //噪音的最大值
    private float maxDecibel = 0;
    /**
     * Running total and count of calibrated readings in the current recording; avgDecibel is
     * recomputed as their quotient after each reading.
     */
    private float sumDecibel = 0;
    private float currentDecibel = 0;
    private int sampleCount = 0;
    /**
     * Which banner kind loadBannerAd requested, so onDestroy calls the matching destroy method on
     * AdsHelper.
     */
    private boolean collapsibleBanner = false;

    // 保存图片
    private void saveCapturedPhoto(byte[] picture, int rotation, String filename) {
        // 获得水印图片
        Bitmap bitmap = waterMarkView.captureBitmap(orientation, false);
        if (bitmap == null) {
            return;
        }
        // 合成水印与图片
        Bitmap bitmapPic = composePhoto(picture, rotation, bitmap);
        // composePhoto returns null when the JPEG cannot be decoded or an error or
        // OutOfMemoryError occurs, and then nothing is saved.
        if (bitmapPic != null) {
            // 存储保存图片
            String picPath = ImageSaver.save(this, bitmapPic, filename, false);
            // The preview screen is opened only for a file ImageSaver reports as saved; a null
            // path ends the method silently.
            if (picPath != null) {
                try {
                    Intent intent = new Intent(this, CameraPreviewActivity.class);
                    intent.putExtra("enter_camera_preview_filepath", picPath);
                    // 当前模式是否是拍照模式
                    intent.putExtra("enter_camera_preview_is_photo", true);
                    intent.putExtra("enter_camera_preview_rotation", orientation);
                    // Request code 0xA6 brings the return through onActivityResult, which clears
                    // temporary files and restarts the watermark; the watermark is stopped while
                    // the preview screen is on top.
                    startActivityForResult(intent, 0xA6);
                    waterMarkView.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 切换闪光灯
     */
    private void toggleFlash() {
        // Camera permission is read again here rather than trusting the last check; when it is
        // missing, the dialog is built with a false camera flag and the current audio flag, and
        // the flash is left unchanged.
        hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        // 如果相机权限被拒，则显示相机权限申请对话框并退出方法。
        if (!hasCameraPermission) {
            // Clearing the pending location flag keeps the permission result that follows this
            // dialog from being forwarded to LocationHelper in onRequestPermissionsResult.
            if (locationPending) {
                locationPending = false;
            }
            CameraPermissionDialog dialog = new CameraPermissionDialog(this, this, isLightTheme, false, hasAudioPermission);
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            return;
        }
        // 根据当前的闪光灯模式，选择性地调整值
        if (flashMode == FLASH_TORCH) {
            flashMode = FLASH_OFF;
        } else {
            flashMode = FLASH_TORCH;
        }
        // The camera setting is applied before the icon changes; the icon then shows the new
        // state, plain for off and lit for torch, tinted dark on the light theme and white
        // otherwise.
        applyFlashMode(flashMode);
        int tintColor = isLightTheme ? getResources().getColor(R.color.dark) : getResources().getColor(R.color.white);
        Drawable drawable = flashMode == FLASH_OFF ?
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_nav_flash, null) :
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_nav_flash_on, null);
        flashButton.setImageDrawable(DrawableUtils.tint(drawable, tintColor));
    }

    // 若闪光灯常亮，则关闭并恢复默认图标
    private void resetFlashOff() {
        // Only the field and the icon are reset here; it runs on every mode switch and on every
        // resume.
        if (flashMode == FLASH_TORCH) {
            flashMode = FLASH_OFF;
            int tintColor = isLightTheme ? getResources().getColor(R.color.dark) : getResources().getColor(R.color.white);
            Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_nav_flash, null);
            flashButton.setImageDrawable(DrawableUtils.tint(drawable, tintColor));
        }
    }

    /**
     * Registered with LocationCallbacks once the preview layout is measured and unregistered in
     * onDestroy; result, failure and address callbacks move to the UI thread before touching
     * views.
     */
    private final LocationCallback locationListener = new LocationCallback() {
        @Override
        public void onLocationStart() {
            waterMarkView.showLocationLoading();
        }

        @Override
        public void onLocationResult(LocationResult result) {
            runOnUiThread(() -> { // 确保UI相关操作在主线程中执行
                // A null result counts as a failed fix: a toast is shown and the location icon is
                // restored, and locationText keeps its old value.
                if (result == null) {
                    Toast.makeText(CameraActivity.this, getString(R.string.positioning_failed), Toast.LENGTH_SHORT).show();
                    waterMarkView.updateLocationIcon();
                    return;
                }
                try {
                    Address address = result.getAddress();
                    // 更新位置UI
                    String location = "";
                    if (address.getSubLocality() != null) {
                        location = address.getSubLocality();
                        location += (address.getThoroughfare() != null) ? "\n" + address.getThoroughfare() : (address.getFeatureName() != null ? "\n" + address.getFeatureName() : "");
                    } else if (address.getLocality() != null) {
                        location = address.getLocality();
                        location += (address.getThoroughfare() != null) ? "\n" + address.getThoroughfare() : (address.getFeatureName() != null ? "\n" + address.getFeatureName() : "");
                    } else {
                        location = address.getAddressLine(0);
                    }

                    waterMarkView.updateLocationIcon();
                    setLocationText(location);
                } catch (Exception e) {
                    Toast.makeText(CameraActivity.this, getString(R.string.positioning_failed), Toast.LENGTH_SHORT).show();
                    waterMarkView.updateLocationIcon();
                    e.printStackTrace();
                }
            });
        }


        /**
         * 定位失败
         */
        @Override
        public void onLocationFailed() {
            runOnUiThread(() -> { // 确保UI操作在主线程中执行
                Toast.makeText(CameraActivity.this, getString(R.string.positioning_failed), Toast.LENGTH_SHORT).show();
                waterMarkView.updateLocationIcon();
            });
        }

        @Override
        public void onLocationStopped() {
            waterMarkView.updateLocationIcon();
        }

        @Override
        public void onAddressText(String s) {
            super.onAddressText(s);
            runOnUiThread(() -> {
                waterMarkView.updateLocationIcon();
                // Empty text counts as failure and keeps the previous location; the icon is
                // restored either way.
                if (!TextUtils.isEmpty(s)) {
                    setLocationText(s);
                } else {
                    Toast.makeText(CameraActivity.this, getString(R.string.positioning_failed), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onPermissionStateChanged(boolean granted) {
        }

        @Override
        public void onServiceStateChanged(boolean enabled) {
        }
    };

    /**
     * CooCamera 相机回调
     */
    private final CooCamera.Callback cameraCallback = new CooCamera.Callback() {
        // CooCamera reads cameraId through this callback, so flipping only has to change the field
        // and call switchCamera.
        @Override
        public int getCameraId() {
            return cameraId;
        }

        @Override
        public void onCameraCreated(CooCamera coocamera) {
            // The only place camera is assigned; onCameraReleased clears it again, which is why
            // the methods here check it for null before use.
            camera = coocamera;
        }

        @Override
        public void onCameraReleased(CooCamera coocamera) {
            camera = null;
        }

        @Override
        public void configureVideo(CooCamera.VideoConfig param) {
            if (camera == null) return;
            //方向矫正
            int rotation = 0;
            // Rotation combines sensor and device angles: the front-facing case subtracts the
            // device angle, the other adds it. Example: sensor 270 with the device at 90 gives
            // (270-90+360)%360 = 180 for front; sensor 90 at 90 gives 180 for back. An unknown
            // device angle leaves rotation 0 and sets orientation to 0.
            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                boolean frontCamera = camera.getFacing(cameraId) == 1;
                int sensorOrientation = camera.getSensorOrientation(cameraId);
                if (frontCamera) {
                    rotation = (sensorOrientation - orientation + 360) % 360;
                } else {
                    rotation = (sensorOrientation + orientation) % 360;
                }
            } else {
                orientation = 0;
            }

            // When the camera library manages rotation itself it receives the raw device angle;
            // otherwise it receives the corrected rotation computed above.
            if (camera.isRotationManaged()) {
                param.orientation = orientation;
            } else {
                param.orientation = rotation;
            }

            param.videoMode = CooCamera.VideoMode.NORMAL;
            // A new path for every recording, kept in filePath for onStopped and onResume;
            // mirroring is off and the recorder listener below receives the recording events.
            filePath = FileUtils.getVideoFilePath(CameraActivity.this);
            param.outputPath = filePath;
            param.mirror = false;
            param.recorderListener = videoRecordListener;
        }

        @Override
        public void onPictureTaken(byte[] data, int cameraId) {
            try {
                // Rotation comes from the JPEG's EXIF orientation so composePhoto can turn the
                // decoded bitmap before drawing the watermark; the filename is built from the
                // current time.
                int rotation = ExifUtils.toRotationDegrees(ExifUtils.getOrientation(data));
                String filename = CameraUtils.buildFileName(System.currentTimeMillis());
                if (data != null) {
                    saveCapturedPhoto(data, rotation, filename);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public SurfaceTexture getSurfaceTexture() {
            // The preview is marked available only when both texture and camera exist; the texture
            // listener does the same from its side, so whichever of the two arrives last enables
            // it.
            if (surfaceTexture != null && camera != null) {
                camera.setPreviewAvailable(true);
            }
            return surfaceTexture;
        }

        @Override
        public void configureSize(CooCamera.SizeConfig param) {
            // Nothing happens until onCameraOpened has filled the maps, so an early call leaves
            // the config and the preview area as they are.
            if (!pictureSizes.isEmpty()) {
                // The picture size comes from the 4:3 entry, or stays as the config held it when
                // there is none. The preview area is then resized to that size on the UI thread.
                Size size4_3 = pictureSizes.get(AspectRatio.FourThree);
                if (size4_3 != null) {
                    param.width = size4_3.getWidth();
                    param.height = size4_3.getHeight();
                }
                runOnUiThreadResize(new Size(param.width, param.height));
            }
        }

        @Override
        public void configurePreview(CooCamera.PreviewConfig param) {
            if (!previewSizes.isEmpty()) {
                Size previewSize = previewSizes.get(AspectRatio.FourThree);
                if (previewSize != null) {
                    param.previewWidth = previewSize.getWidth();
                    param.previewHeight = previewSize.getHeight();
                }
                // The output size comes from the 4:3 video entry, while the preview size comes
                // from the 4:3 preview entry. If either entry is missing, its width and height keep
                // whatever the config already held, and the resize below uses those.
                Size size4_3 = videoSizes.get(AspectRatio.FourThree);
                if (size4_3 != null) {
                    param.outputWidth = size4_3.getWidth();
                    param.outputHeight = size4_3.getHeight();
                }
                param.outputFormat = ImageFormat.JPEG;
                runOnUiThreadResize(new Size(param.previewWidth, param.previewHeight));
            }
        }

        @Override
        public void onPreviewSizeChanged(int width, int height) {
        }

        @Override
        public void onBlurChanged(boolean blur) {
        }

        @Override
        public void configureCapture(CooCamera.CaptureConfig param) {
            param.orientation = orientation;
        }

        @Override
        public void onLimitReached(boolean limitReached) {
        }

        @Override
        public void onPendingChanged(boolean pending) {
        }

        @Override
        public Rect getPreviewRect() {
            Rect rect = new Rect();
            // The preview root's drawing bounds in its own coordinates, reported as the area the
            // preview occupies.
            cameraPreviewRoot.getDrawingRect(rect);
            return rect;
        }

        @Override
        public boolean isPreviewEnabled() {
            return true;
        }

        @Override
        public Context getContext() {
            return CameraActivity.this;
        }

        @Override
        public PreviewFrameProcessor.Listener getFrameListener() {
            return null;
        }

        @Override
        public void onZoomChanged(int percent) {

        }

        @Override
        public int getDisplayOrientation() {
            WindowManager windowManager = getWindowManager();
            // The window's current rotation constant, converted by CameraUtils into the value the
            // camera library expects.
            int rotation = windowManager.getDefaultDisplay().getRotation();
            return CameraUtils.getDisplayRotation(rotation);
        }

        @Override
        public void onCameraOpened(int whichCamera) {
            // Sizes are chosen once per activity, then the preview is started in the mode that
            // matches isPhotoMode.
            if (camera == null) return;
            CameraCapabilities capabilities = camera.getCapabilities();
            if (capabilities == null) return;
            // Each list keeps sizes whose height is at least the screen width in pixels and whose
            // ratio is 4:3 or 16:9. Because put replaces, the last qualifying size of each ratio
            // in list order wins. On a 1080-pixel-wide screen, 1440x1080 qualifies and 1280x720
            // does not.
            if (previewSizes.isEmpty()) {
                List<Size> sizeList = capabilities.getPreviewSizes();
                for (int i = 0; i < sizeList.size(); i++) {
                    Size size = sizeList.get(i);
                    if (size.getHeight() >= getContext().getResources().getDisplayMetrics().widthPixels) {
                        if (AspectRatio.of(size.getWidth(), size.getHeight()) == AspectRatio.FourThree ||
                                AspectRatio.of(size.getWidth(), size.getHeight()) == AspectRatio.SixteenNine) {
                            previewSizes.put(AspectRatio.of(size.getWidth(), size.getHeight()), size);
                        }
                    }
                }
            }

            if (videoSizes.isEmpty()) {
                List<Size> sizeList = capabilities.getVideoSizes();
                for (int i = 0; i < sizeList.size(); i++) {
                    Size size = sizeList.get(i);
                    if (size.getHeight() >= getContext().getResources().getDisplayMetrics().widthPixels) {
                        if (AspectRatio.of(size.getWidth(), size.getHeight()) == AspectRatio.FourThree ||
                                AspectRatio.of(size.getWidth(), size.getHeight()) == AspectRatio.SixteenNine) {
                            videoSizes.put(AspectRatio.of(size.getWidth(), size.getHeight()), size);
                        }
                    }
                }
            }
            // From API 24 the picture sizes are sorted largest area first, so the entry kept for
            // each ratio is the smallest one that still passes the height check; earlier versions
            // keep the camera's own list order.
            if (pictureSizes.isEmpty()) {
                List<Size> sizeList = capabilities.getPictureSizes();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    sizeList.sort((lhs, rhs) -> compareArea(lhs, rhs));
                }
                for (int i = 0; i < sizeList.size(); i++) {
                    Size size = sizeList.get(i);
                    if (size.getHeight() >= getContext().getResources().getDisplayMetrics().widthPixels) {
                        if (AspectRatio.of(size.getWidth(), size.getHeight()) == AspectRatio.FourThree ||
                                AspectRatio.of(size.getWidth(), size.getHeight()) == AspectRatio.SixteenNine) {
                            pictureSizes.put(AspectRatio.of(size.getWidth(), size.getHeight()), size);
                        }
                    }
                }
            }

            camera.startPreview(false, isPhotoMode ? CooCamera.CameraMode.PHOTO : CooCamera.CameraMode.VIDEO);
        }

        // 按面积从大到小排序
        private static int compareArea(Size lhs, Size rhs) {
            // Positive when rhs is larger, so larger areas sort first: lhs 1920x1440 against rhs
            // 4000x3000 gives 12000000 - 2764800 > 0, placing 4000x3000 ahead.
            return rhs.getWidth() * rhs.getHeight() - lhs.getWidth() * lhs.getHeight();
        }

        @Override
        public void onPreviewStarted() {
        }
    };

    // 录像回调
    private VideoRecorder.Listener videoRecordListener = new VideoRecorder.Listener() {
        // 失去音频焦点时停止录制
        private void onAudioFocusChange(int focusChange) {
            // Whatever the focusChange value, an active recording is stopped with the focus-change
            // reason, which onStopped treats like a normal stop and so opens the preview.
            if (camera != null && camera.isRecording()) {
                camera.stopRecording(VideoRecorder.VideoStopState.VIDEO_STOP_BY_FOCUS_CHANGE_STATE);
            }
        }

        @Override
        public void onFinish() {
            // Releases the focus requested in onPrepare using the same stored listener.
            if (audioManager != null) {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }

        @Override
        public void onSurfaceReleased(Surface surface) {
            // Recording ended: the overlay loop's pending posts are removed and the renderer stops
            // drawing into the recorder surface.
            isRecording = false;
            stopPreviewHandler();
            cameraRenderer.detachSurface();
        }

        @Override
        public void onAmplitude(int maxAmplitude) {
            float db = 0;
            // Only amplitudes from 1 to 999999 are used; 20*log10 turns them into decibels, so
            // 1000 gives 60. The filtered value is raised by 5 from 70, by 10 from 80 and by 15
            // from 85: 75 becomes 80, 82 becomes 92 and 90 becomes 105.
            if (maxAmplitude > 0 && maxAmplitude < 1000000) {
                DecibelFilter.update((float) Math.log10(maxAmplitude) * 20.0F);
                float filteredDb = DecibelFilter.value;
                if (filteredDb < 70) {
                    db = filteredDb;
                } else if (filteredDb >= 70 && filteredDb < 80) {
                    db = filteredDb + 5;
                } else if (filteredDb >= 80 && filteredDb < 85) {
                    db = filteredDb + 10;
                } else if (filteredDb >= 85) {
                    db = filteredDb + 15;
                }
            }
            // Non-positive results, every skipped amplitude included, leave the stats untouched.
            // The stored calibration offset, 0 when none is saved, is added before the value
            // enters the running sum.
            if (db > 0) {
                float calibrateValue = preferences.getFloat("calibrateValue", 0.0F);
                currentDecibel = db + calibrateValue;
                sumDecibel += currentDecibel;
                sampleCount += 1;
                updateDecibelStats();
                // The first update of each recording passes true to updateValues and later updates
                // pass false.
                if (firstDbUpdate) {
                    waterMarkView.updateValues(preferences, currentDecibel, avgDecibel, minDecibel, maxDecibel, true);
                    firstDbUpdate = false;
                } else {
                    waterMarkView.updateValues(preferences, currentDecibel, avgDecibel, minDecibel, maxDecibel, false);
                }
            }
        }

        private void updateDecibelStats() {
            // The first reading seeds all three values; later readings widen min and max and
            // recompute the average. Example: readings 60 then 70 give min 60, max 70, sum 130,
            // count 2, average 65.
            if (firstSample) {
                minDecibel = currentDecibel;
                avgDecibel = currentDecibel;
                maxDecibel = currentDecibel;
                firstSample = false;
            } else {
                if (currentDecibel < minDecibel) {
                    minDecibel = currentDecibel;
                }
                if (currentDecibel > maxDecibel) {
                    maxDecibel = currentDecibel;
                }
                avgDecibel = sumDecibel / sampleCount;
            }
        }

        @Override
        public void onDurationChanged(long duration) {
            // Duration is divided by 1000 and truncated before display, so 65432 gives 65 for both
            // the timer text and the watermark.
            recordTimeText.setText(TimeUtils.format((int) (duration / 1000)));
            waterMarkView.setDuration((int) (duration / 1000));
        }

        @Override
        public void onPrepare() {
            // 请求音频焦点
            audioFocusListener = this::onAudioFocusChange;
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }

        private void resetRecordingStats() {
            // Clears every statistic and reseeds firstSample so the next recording starts from its
            // own first reading; onStopped calls it for every stop reason.
            currentDecibel = 0;
            avgDecibel = 0;
            minDecibel = 0;
            maxDecibel = 0;
            sumDecibel = 0;
            sampleCount = 0;
            firstSample = true;
        }

        @Override
        public void onSurfaceReady(Surface surface) {
            // The renderer receives the recorder surface, the current orientation is frozen for
            // the preview screen, and the overlay loop starts after isRecording is true, because
            // the loop only captures while that flag is set.
            isRecording = true;
            updateRecordButtonIcon();
            cameraRenderer.setSurface(surface);
            recordingRotation = orientation;
            waterMarkView.stop();
            refreshPreviewFrame();
        }

        @Override
        public int getAmplitudeInterval() {
            // 刷新频率
            return 200;
        }

        @Override
        public void onStopped(VideoRecorder.VideoStopState videoState) {
            // Stats, panels and the watermark are reset for every stop reason before the reason
            // itself is examined.
            resetRecordingStats();
            // 如果不在初始状态，则重置布局
            if (panelMode != PANEL_INITIAL) {
                setPanelState(PANEL_INITIAL);
            }
            waterMarkView.restart();
            // Shows the recorder UI again unless RecorderService.state is 1; starting a video sent
            // the hide broadcast, which only goes out when it is 1.
            if (RecorderService.state != 1) {
                sendShowRecorderBroadcast();
            }
            // A stop caused by pausing defers the preview to onResume; an error stop goes no
            // further; any other reason either deletes the temporary files when the recording was
            // cancelled or opens the preview.
            if (videoState == VideoRecorder.VideoStopState.VIDEO_STOP_BY_ON_PAUSE_STATE) {
                openPreviewOnResume = true;
            } else if (videoState != VideoRecorder.VideoStopState.VIDEO_STOP_ERROR_STATE) {
                if (filePath == null) {
                    return;
                }
                //取消录制必须先退出录制之后再执行删除
                if (cancelRecording) {
                    cleanTemporaryFilesAsync();
                    cancelRecording = false;
                } else {
                    Intent intent = new Intent(CameraActivity.this, CameraPreviewActivity.class);
                    intent.putExtra("enter_camera_preview_filepath", filePath);
                    // 当前模式是否是拍照模式
                    intent.putExtra("enter_camera_preview_is_photo", false);
                    intent.putExtra("enter_camera_preview_rotation", recordingRotation);
                    startActivityForResult(intent, 0xA6);
                    waterMarkView.stop();
                }
            }
        }
    };

    // 开始录制视频
    private void startVideoRecording() {
        //重置DB刷新控制，第一次强刷
        firstDbUpdate = true;
        // The recording panel is shown before recording is requested; with no camera, neither
        // happens and the panels stay as they were.
        if (camera != null) {
            setPanelState(PANEL_RECORDING);
            camera.startRecording();
        }
    }

    /**
     * Deletion runs on a new background thread so the UI thread does not wait on file work;
     * callers continue immediately.
     */
    private void cleanTemporaryFilesAsync() {
        new Thread(() -> CameraActivity.this.deleteTemporaryFiles()).start();
    }

    // 删除图片合并和视频压缩的临时文件
    private void deleteTemporaryFiles() {
        // The whole TemporaryFile folder under the app's external files directory is removed, not
        // only the file of the latest capture.
        File temporaryDir = getExternalFilesDir("TemporaryFile");
        if (temporaryDir.exists()) {
            FileUtils.deleteDirectory(temporaryDir.getAbsolutePath());
        }
    }

    @Override
    public void onClick(View v) {
        // Taps arriving within 300 ms of the previous one, as ClickUtils judges it, are ignored
        // for every button.
        if (ClickUtils.isFastClick(300)) {
            return;
        }
        int id = v.getId();
        if (id == R.id.camera_iv_back) {
            finish();
        } else if (id == R.id.camera_iv_flip) {
            // Toggles between ids 0 and 1: 0 becomes 1 and 1 becomes 0. The field changes even
            // without a camera, and getCameraId in the callback reads it.
            cameraId = (++cameraId) % 2;
            if (camera != null) {
                camera.switchCamera(cameraId);
            }
        } else if (id == R.id.camera_iv_flash) {//开启关闭闪关灯
            toggleFlash();
        } else if (id == R.id.camera_iv_show_setting) {//水印设置
            showWaterMarkSettings();
        } else if (id == R.id.camera_iv_camera_layout) {//水印布局设置
            setPanelState(PANEL_LAYOUT);
        } else if (id == R.id.camera_tv_photo) {//拍照模式
            setPhotoMode(true);
        } else if (id == R.id.camera_tv_video) {//录制视频模式
            setPhotoMode(false);
        } else if (id == R.id.camera_iv_recording_video_cancel) {//取消录制
            if (camera != null) {
                // The flag is set before stopping so onStopped deletes the temporary files instead
                // of opening the preview, and then clears it.
                cancelRecording = true;
                camera.stopRecording(VideoRecorder.VideoStopState.VIDEO_STOP_BY_SHUTTER_STATE);
            }
        } else if (id == R.id.camera_iv_recording_video) {//停止录制
            if (camera != null) {
                camera.stopRecording(VideoRecorder.VideoStopState.VIDEO_STOP_BY_SHUTTER_STATE);
            }
        } else if (id == R.id.camera_iv_camera_operation) {//点击拍照或者录制视频

            // Both camera and audio permission are needed in either mode; otherwise
            // checkPermissions shows the permission dialog again.
            if (hasCameraPermission && hasAudioPermission) {
                if (isPhotoMode) {
                    if (camera != null) {
                        camera.takePicture(false);

                    }
                } else {
                    // Video start hides the recorder UI, clears the watermark readings, then
                    // starts recording 200 ms later through a new Handler on the main thread.
                    sendHideRecorderBroadcast();
                    waterMarkView.resetValues();
                    new Handler().postDelayed(this::startVideoRecording, 200L);
                }
            } else {
                checkPermissions();
            }

            // 暂停或继续录制
        } else if (id == R.id.camera_iv_recording_video_operation) {
            if (camera != null) {
                // Pausing clears isRecording, which also lets the orientation listener update
                // again and keeps the overlay loop posting without capturing until recording
                // resumes.
                if (isRecording) {
                    camera.pauseRecording();
                    isRecording = false;
                } else {
                    camera.resumeRecording();
                    isRecording = true;
                }
                updateRecordButtonIcon();
            }
        } else if (id == R.id.camera_iv_water_mark_hide) {
            setPanelState(PANEL_INITIAL);
        } else if (id == R.id.camera_iv_water_mark_layout_one) {
            // Tapping the layout that is already shown does nothing; a different one rebuilds the
            // watermark.
            if (waterMarkLayoutType != 1) {
                setWaterMarkLayout(1);
            }
        } else if (id == R.id.camera_iv_water_mark_layout_two) {
            if (waterMarkLayoutType != 2) {
                setWaterMarkLayout(2);
            }
        } else if (id == R.id.camera_iv_water_mark_layout_three) {
            if (waterMarkLayoutType != 3) {
                setWaterMarkLayout(3);
            }
        } else if (id == R.id.camera_iv_water_mark_layout_four) {
            if (waterMarkLayoutType != 4) {
                setWaterMarkLayout(4);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Status bar style and FLAG_SECURE are set before super.onCreate and setContentView;
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        setStatusBarStyle();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Views are bound before setupViews, which reads and configures them.
        findViews();
        setupViews();
    }

    private void findViews() {
        rootLayout = findViewById(R.id.camera_ll_root);
        backButton = findViewById(R.id.camera_iv_back);
        flipButton = findViewById(R.id.camera_iv_flip);
        flashButton = findViewById(R.id.camera_iv_flash);
        cameraPreviewLayout = findViewById(R.id.camera_ll_camera_preview);
        cameraPreviewRoot = findViewById(R.id.camera_preview_root_layout);
        glSurfaceView = findViewById(R.id.camera_gl_surface_view);
        waterMarkView = findViewById(R.id.camera_water_mark_view);
        bottomNavBar = findViewById(R.id.camera_ll_bottom_nav_bar);
        topNavBar = findViewById(R.id.camera_rl_nav_bar_top);
        switchModeLayout = findViewById(R.id.camera_rl_switch_mode);
        showPhotoText = findViewById(R.id.camera_tv_is_show_photo);
        showPhotoIcon = findViewById(R.id.camera_iv_is_show_photo);
        photoText = findViewById(R.id.camera_tv_photo);
        videoText = findViewById(R.id.camera_tv_video);
        recordTimeLayout = findViewById(R.id.camera_ll_record_time);
        recordingIcon = findViewById(R.id.camera_iv_recording_icon);
        recordTimeText = findViewById(R.id.camera_tv_record_time);
        cameraNavBar = findViewById(R.id.camera_cl_nav_bar_camera);
        cameraLayoutButton = findViewById(R.id.camera_iv_camera_layout);
        cameraOperationButton = findViewById(R.id.camera_iv_camera_operation);
        showSettingButton = findViewById(R.id.camera_iv_show_setting);
        recordingVideoNavBar = findViewById(R.id.camera_cl_nav_bar_recording_video);
        recordingVideoCancelButton = findViewById(R.id.camera_iv_recording_video_cancel);
        recordingVideoButton = findViewById(R.id.camera_iv_recording_video);
        recordingVideoOperationLayout = findViewById(R.id.camera_ll_recording_video_operation);
        recordingVideoOperationButton = findViewById(R.id.camera_iv_recording_video_operation);
        waterMarkLayout = findViewById(R.id.camera_cl_water_mark_layout);
        layoutText = findViewById(R.id.camera_tv_layout);
        waterMarkHideButton = findViewById(R.id.camera_iv_water_mark_hide);
        waterMarkLayoutOneButton = findViewById(R.id.camera_iv_water_mark_layout_one);
        waterMarkLayoutTwoButton = findViewById(R.id.camera_iv_water_mark_layout_two);
        waterMarkLayoutThreeButton = findViewById(R.id.camera_iv_water_mark_layout_three);
        waterMarkLayoutFourButton = findViewById(R.id.camera_iv_water_mark_layout_four);
    }

    private void setupViews() {
        loadPreferences();
        // Alternates banner kinds across openings: a stored 0 is bumped to 1 with a normal banner,
        // a stored 1 is reset to 0 with a collapsible one, so every second opening shows the
        // collapsible kind.
        int showBannerNumber = preferences.getInt("show_banner_number", 0);
        if (showBannerNumber == 1) {
            preferences.edit().putInt("show_banner_number", 0).apply();
            loadBannerAd(true);
        } else {
            preferences.edit().putInt("show_banner_number", ++showBannerNumber).apply();
            loadBannerAd(false);
        }

        // Permissions are checked before the camera is created, but the camera is created whatever
        // the result.
        checkPermissions();
        applyTheme();
        initUi();
        backButton.setOnClickListener(this);
        flipButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        photoText.setOnClickListener(this);
        videoText.setOnClickListener(this);
        cameraLayoutButton.setOnClickListener(this);
        cameraOperationButton.setOnClickListener(this);
        showSettingButton.setOnClickListener(this);
        recordingVideoCancelButton.setOnClickListener(this);
        recordingVideoButton.setOnClickListener(this);
        recordingVideoOperationButton.setOnClickListener(this);
        waterMarkHideButton.setOnClickListener(this);

        waterMarkLayoutOneButton.setOnClickListener(this);
        waterMarkLayoutThreeButton.setOnClickListener(this);
        waterMarkLayoutFourButton.setOnClickListener(this);
        waterMarkLayoutTwoButton.setOnClickListener(this);
    }

    private void loadPreferences() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        isLightTheme = preferences.getBoolean("isLight", true);
    }

    private void initUi() {
        setPhotoMode(true);
        // The layout listener is registered before the first layout pass; that pass sizes the
        // preview area and only then sets up the watermark and location.
        setupPreviewLayoutListener();
        initCamera();
        setPanelState(PANEL_INITIAL);
    }

    //创建相机初始化相机设置
    private void initCamera() {
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // 录像过程中不更新方向
                if (CameraActivity.this.isPhotoMode || !CameraActivity.this.isRecording) {
                    // Unknown angles are dropped; others are normalised to 0 to 359 and rounded by
                    // CameraUtils.roundOrientation given the previous value, and views are touched
                    // only when the rounded value changes.
                    if (orientation == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    int newOrientation = CameraUtils.roundOrientation(((orientation + 360) % 360), CameraActivity.this.orientation);
                    if (CameraActivity.this.orientation != newOrientation) {
                        CameraActivity.this.orientation = newOrientation;
                        // The watermark rotates only while visible; the layout chooser buttons are
                        // handled by updateWaterMarkRotation, which checks the chooser's own
                        // visibility.
                        if (waterMarkView.getVisibility() == View.VISIBLE) {
                            waterMarkView.applyRotation(CameraActivity.this.orientation, false);
                        }
                        updateWaterMarkRotation();
                    }
                }
            }
        };
        //创建摄像头渲染器
        cameraRenderer = new PreviewRenderer(glSurfaceView, textureListener);
        //配置GL版本，设置渲染器
        glSurfaceView.setEGLContextClientVersion(2);
        // The GLES version has to be set before setRenderer; with RENDERMODE_WHEN_DIRTY frames are
        // drawn only when a render is requested, not continuously.
        glSurfaceView.setRenderer(cameraRenderer);
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        //初始化相机
        CooCamera.create(this, cameraCallback);
    }

    //相机预览的textrue监听器
    private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Stores the texture for getSurfaceTexture; if the camera already exists the preview
            // is enabled now, otherwise getSurfaceTexture enables it later.
            surfaceTexture = surface;
            if (camera != null) {
                camera.setPreviewAvailable(true);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            surfaceTexture = surface;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The camera is told the preview is gone and the field cleared, so getSurfaceTexture
            // returns null until a new texture arrives.
            if (camera != null) {
                camera.setPreviewAvailable(false);
            }
            surfaceTexture = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    //初始化水印视图
    private void setupWaterMark() {
        // 根据主题显示不同颜色的选中图标
        waterMarkLayoutOneButton.setImageResource(isLightTheme ? R.drawable.ic_water_mark_layout_selected_white : R.drawable.ic_water_mark_layout_selected_black);
        // 设置点击监听器
        waterMarkView.setWaterMarkViewClickListener(new WaterMarkView.OnWaterMarkClickListener() {
            //点击位置按钮
            @Override
            public void onIconClick() {
                // Without location permission, locationPending is set so the coming permission
                // result is forwarded to LocationHelper; locating is started in either case.
                if (!LocationHelper.getInstance().hasLocationPermission(CameraActivity.this)) {
                    if (!locationPending) {
                        locationPending = true;
                    }
                }
                LocationHelper.getInstance().startLocatingWithDialog(new WeakReference(CameraActivity.this), isLightTheme);
            }

            //显示位置对话框
            @Override
            public void onTextClick() {
                showLocationDialog();
            }
        });

        // Layout 1 is inflated with the isFullWidth value the layout listener has just decided,
        // and the watermark is resumed after inflating.
        waterMarkView.inflateLayout(1, isFullWidth);
        waterMarkView.resume();
    }


    //预览的原始长宽扩大或缩小至显示的GLSurfaceView 尺寸
    private void adjustPreviewSize(Size previewSize) {
        int viewWidth = cameraPreviewLayout.getWidth();
        int viewHeight = cameraPreviewLayout.getHeight();
        // The preview size is treated as landscape, so its width maps to the view's height. Not
        // full width: keep width, height = width*w/h, so 1080 with 1440x1080 gives 1440. Full
        // width: keep height, width = height*h/w, so 1600 gives 1200.
        if (!isFullWidth) {
            viewHeight = viewWidth * previewSize.getWidth() / previewSize.getHeight();
        } else {
            viewWidth = viewHeight * previewSize.getHeight() / previewSize.getWidth();
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cameraPreviewRoot.getLayoutParams();
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        cameraPreviewRoot.setLayoutParams(layoutParams);
        // Only the first resize passes true to applyRotation; every later resize passes false.
        if (firstPreviewResize) {
            firstPreviewResize = false;
            waterMarkView.applyRotation(orientation, true);
        } else {
            waterMarkView.applyRotation(orientation, false);
        }
    }

    //运行在主线程执行代码
    private void runOnUiThreadResize(final Size previewSize) {
        // runOnUiThread runs the resize directly when already on the UI thread and posts it
        // otherwise, so camera callbacks on any thread can call this.
        runOnUiThread(() -> adjustPreviewSize(previewSize));
    }


    // 应用水印设置
    private void updateWaterMarkSettings(boolean showCurrentDb, boolean showAvgMinMax, boolean showDuration, boolean showDate, int dateFormat, boolean showTime, int timeFormat, boolean showLocation, boolean showGraph) {
        // Called back by WaterMarkShowSettingDialog; the values are stored so the dialog reopens
        // with them and setWaterMarkLayout can reapply them, then passed to the view with false as
        // the last argument, where setWaterMarkLayout passes true.
        this.showCurrentDb = showCurrentDb;
        this.showAvgMinMax = showAvgMinMax;
        this.showDuration = showDuration;
        this.showDate = showDate;
        this.dateFormat = dateFormat;
        this.showTime = showTime;
        this.timeFormat = timeFormat;
        this.showLocation = showLocation;
        this.showGraph = showGraph;
        waterMarkView.applySettings(showCurrentDb, showAvgMinMax, showDuration, showDate, dateFormat, showTime, timeFormat, showLocation, showGraph, locationText, false);
    }

    private void refreshPreviewFrame() {
        // Reposts itself every 200 ms while a handler exists: each pass, if recording, captures
        // the watermark at rotation 0 and hands it to the renderer as overlay. The handler is
        // created on the first recording pass; stopPreviewHandler removes the pending repost,
        // ending the loop until onSurfaceReady starts it again.
        if (isRecording) {
            if (handler == null) {
                handler = new Handler(getMainLooper());
            }
            Bitmap bitmap = waterMarkView.captureBitmap(0, true);
            if (bitmap != null) {
                cameraRenderer.setOverlay(bitmap);
            }
        }
        if (handler != null) {
            handler.postDelayed(() -> refreshPreviewFrame(), 200);
        }
    }

    //检查相机和麦克风权限
    private void checkPermissions() {
        // Both flags are refreshed from the system; if either is missing, the dialog receives the
        // current flags and is made to stay open on outside touches.
        hasAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!hasCameraPermission || !hasAudioPermission) {
            // As in toggleFlash, dropping the flag keeps the camera and audio results from being
            // forwarded to LocationHelper.
            if (locationPending) {
                locationPending = false;
            }
            CameraPermissionDialog dialog = new CameraPermissionDialog(this, this, isLightTheme, hasCameraPermission, hasAudioPermission);
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
        }

        //如果有录音权限则发送广播
        if (hasAudioPermission) {
            sendShowRecorderBroadcast();
        }
    }

    //旋转为bitmap
    private Bitmap rotateBitmap(Bitmap source, float angle) {
        // Returns null for a null source; the filter flag smooths the rotated pixels. The result
        // is a new bitmap sized to the rotated bounds, so 4000x3000 rotated by 90 becomes
        // 3000x4000.
        if (source != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        return null;
    }

    /**
     * 旋转水印布局选择按钮，使其随设备方向变化。
     */
    private void updateWaterMarkRotation() {
        if (waterMarkLayout.getVisibility() == View.VISIBLE) {
            // 90 and 270 are mapped to each other's opposite: 90 becomes -90 and 270 becomes 90,
            // while 0 and 180 pass through unchanged.
            int correctedOrientation = ((orientation == 90) || (orientation == 270)) ? (((orientation + 180) - 360)) : orientation;
            waterMarkLayoutOneButton.setRotation(correctedOrientation);
            waterMarkLayoutTwoButton.setRotation(correctedOrientation);
            waterMarkLayoutThreeButton.setRotation(correctedOrientation);
            waterMarkLayoutFourButton.setRotation(correctedOrientation);
        }
    }

    //发送广播显示录音功能界面
    private void sendShowRecorderBroadcast() {
        // Sent only when RecorderService.state is not 1; the hide broadcast below is the mirror
        // case, sent only when it is 1. Both use the same action and differ only in the
        // is_change_ui value, and a SecurityException is logged.
        if (RecorderService.state != 1) {
            try {
                Intent intent = new Intent("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
                intent.putExtra("is_change_ui", 0x37);
                intent.putExtra("is_pro_version", false);
                sendBroadcast(intent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    //发送广播隐藏录音功能界面
    private void sendHideRecorderBroadcast() {
        if (RecorderService.state == 1) {
            try {
                Intent intent = new Intent("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
                intent.putExtra("is_change_ui", 0x38);
                intent.putExtra("is_pro_version", false);
                sendBroadcast(intent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置面板状态
     *
     * @param state 1：初始状态，2：录制中，3：水印布局
     */
    private void setPanelState(int state) {
        // panelMode is stored even for values matching no branch. Each view is changed only when
        // its visibility differs from the target, and the initial and recording states also
        // restore a top bar left invisible.
        panelMode = state;
        if (state == PANEL_INITIAL) {
            if (waterMarkLayout.getVisibility() == View.VISIBLE) {
                waterMarkLayout.setVisibility(View.GONE);
            }
            if (bottomNavBar.getVisibility() == View.GONE) {
                bottomNavBar.setVisibility(View.VISIBLE);
            }

            if (recordingVideoNavBar.getVisibility() == View.VISIBLE) {
                recordingVideoNavBar.setVisibility(View.GONE);
            }
            if (topNavBar.getVisibility() == View.INVISIBLE) {
                topNavBar.setVisibility(View.VISIBLE);
            }
            if (recordTimeLayout.getVisibility() == View.VISIBLE) {
                recordTimeLayout.setVisibility(View.GONE);
            }
            if (switchModeLayout.getVisibility() == View.GONE) {
                switchModeLayout.setVisibility(View.VISIBLE);
            }
            if (cameraNavBar.getVisibility() == View.GONE) {
                cameraNavBar.setVisibility(View.VISIBLE);
            }
        } else if (state == PANEL_RECORDING) {
            if (waterMarkLayout.getVisibility() == View.VISIBLE) {
                waterMarkLayout.setVisibility(View.GONE);
            }

            if (bottomNavBar.getVisibility() == View.GONE) {
                bottomNavBar.setVisibility(View.VISIBLE);
            }
            if (cameraNavBar.getVisibility() == View.VISIBLE) {
                cameraNavBar.setVisibility(View.GONE);
            }

            if (topNavBar.getVisibility() == View.INVISIBLE) {
                topNavBar.setVisibility(View.VISIBLE);
            }
            if (switchModeLayout.getVisibility() == View.VISIBLE) {
                switchModeLayout.setVisibility(View.GONE);
            }
            if (recordTimeLayout.getVisibility() == View.GONE) {
                recordTimeLayout.setVisibility(View.VISIBLE);
            }
            if (recordingVideoNavBar.getVisibility() == View.GONE) {
                recordingVideoNavBar.setVisibility(View.VISIBLE);
            }

            // The pause or resume icon is refreshed whenever the recording panel appears, so it
            // matches isRecording from the start.
            updateRecordButtonIcon();
        } else if (state == PANEL_LAYOUT) {
            if (bottomNavBar.getVisibility() == View.VISIBLE) {
                bottomNavBar.setVisibility(View.GONE);
            }
            if (waterMarkLayout.getVisibility() == View.GONE) {
                waterMarkLayout.setVisibility(View.VISIBLE);
                // Button rotation is synced only when the chooser becomes visible; after that the
                // orientation listener keeps it in step.
                updateWaterMarkRotation();
            }
        }
    }

    //应用明暗主题
    private void applyTheme() {
        // Sets the status bar, navigation bar, root background, text colours and button
        // backgrounds for the theme, then tints the icon set, which also puts the flash icon back
        // to its off form.
        if (isLightTheme) {
            StatusBarUtils.setLightStatusBar(this);
            //设置导航栏颜色
            getWindow().setNavigationBarColor(getResources().getColor(R.color.light_background_content));
            //设置根布局颜色
            rootLayout.setBackgroundColor(getResources().getColor(R.color.light_background_content));

            showPhotoIcon.setImageResource(R.drawable.ic_circle_black);
            photoText.setTextColor(getResources().getColor(R.color.theme_02_describe_text));
            videoText.setTextColor(getResources().getColor(R.color.theme_02_describe_text));
            recordTimeText.setTextColor(getResources().getColor(R.color.camera_dark_text_color));

            //设置底部按钮背景颜色
            cameraOperationButton.setBackgroundResource(R.drawable.ic_camera_operation_btn_light);
            recordingVideoButton.setBackgroundResource(R.drawable.ic_circle_camera_operation_white_bg);
            recordingVideoOperationLayout.setBackgroundResource(R.drawable.ic_circle_camera_operation_white_bg);
            tintIcons(getResources().getColor(R.color.theme_02_default_text));
        } else {
            StatusBarUtils.setDarkStatusBar(this);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.dark_background_content));
            rootLayout.setBackgroundColor(getResources().getColor(R.color.dark_background_content));

            showPhotoIcon.setImageResource(R.drawable.ic_circle_white);
            photoText.setTextColor(getResources().getColor(R.color.camera_light_text_color));
            videoText.setTextColor(getResources().getColor(R.color.camera_light_text_color));
            recordTimeText.setTextColor(getResources().getColor(R.color.camera_light_text_color));

            cameraOperationButton.setBackgroundResource(R.drawable.ic_circle_camera);
            recordingVideoOperationLayout.setBackgroundResource(R.drawable.ic_circle_recording_video_operation_bg);
            tintIcons(getResources().getColor(R.color.white));
        }
    }

    //根据当前录制状态，更新录制按钮的图标
    private void updateRecordButtonIcon() {
        // Green dot with a pause icon while recording, red dot with a play icon while paused; the
        // light theme uses the black icon variants.
        if (isRecording) {
            recordingIcon.setImageResource(R.drawable.ic_circle_green);
            if (isLightTheme) {
                recordingVideoOperationButton.setImageResource(R.drawable.ic_home_pause_black);
            } else {
                recordingVideoOperationButton.setImageResource(R.drawable.ic_home_pause);
            }
        } else {
            recordingIcon.setImageResource(R.drawable.ic_circle_red);
            if (isLightTheme) {
                recordingVideoOperationButton.setImageResource(R.drawable.ic_home_play_black);
            } else {
                recordingVideoOperationButton.setImageResource(R.drawable.ic_home_play);
            }
        }
    }

    /**
     * 切换拍照或录像模式
     *
     * @param isPhotoMode 若为true，则切换为拍照模式，否则切换为录像模式
     */
    private void setPhotoMode(boolean isPhotoMode) {
        // Without a camera nothing changes, the visible mode labels and flash included.
        if (camera == null) {
            return;
        }
        //若闪光灯常亮，则关闭并恢复默认图标
        resetFlashOff();

        // switchMode runs only on a real change, and before the field is overwritten so the
        // comparison sees the old mode.
        if (this.isPhotoMode != isPhotoMode) {
            camera.switchMode(false, isPhotoMode ? CooCamera.CameraMode.PHOTO : CooCamera.CameraMode.VIDEO);
        }

        this.isPhotoMode = isPhotoMode;
        // The current mode's label is hidden and the other mode's label is shown as the switch
        // target; the shutter button carries the video icon only in video mode.
        if (isPhotoMode) {
            if (photoText.getVisibility() == View.VISIBLE) {
                photoText.setVisibility(View.GONE);
            }
            if (videoText.getVisibility() == View.GONE) {
                videoText.setVisibility(View.VISIBLE);
            }

            // 当前模式是照相，那么按钮显示照相
            showPhotoText.setText(R.string.photo);
            cameraOperationButton.setImageDrawable(null);
        } else {
            if (videoText.getVisibility() == View.VISIBLE) {
                videoText.setVisibility(View.GONE);
            }
            if (photoText.getVisibility() == View.GONE) {
                photoText.setVisibility(View.VISIBLE);
            }

            // 当前模式是录制视频，那么按钮显示录制
            showPhotoText.setText(R.string.video);
            cameraOperationButton.setImageResource(R.drawable.ic_camera_video);
        }
    }

    /**
     * Tints the top bar, bottom bar and chooser icons with one colour; the flash icon here is
     * always the off variant.
     */
    private void tintIcons(int color) {
        backButton.setImageDrawable(DrawableUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_nav_cancel, null), color));
        flipButton.setImageDrawable(DrawableUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_flip, null), color));
        flashButton.setImageDrawable(DrawableUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_nav_flash, null), color));
        cameraLayoutButton.setImageDrawable(DrawableUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_layout, null), color));
        showSettingButton.setImageDrawable(DrawableUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_setting, null), color));
        recordingVideoCancelButton.setImageDrawable(DrawableUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_camera_return, null), color));
        waterMarkHideButton.setImageDrawable(DrawableUtils.tint(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_home_pack_up, null), color));
        showPhotoText.setTextColor(color);
        layoutText.setTextColor(color);
    }

    //水印地址设置
    private void showLocationDialog() {
        // The dialog starts from the current locationText; an edited empty text is ignored, and
        // relocating sets locationPending so a permission prompt's result reaches LocationHelper.
        LocationDialog dialog = new LocationDialog(this, this, isLightTheme, locationText, new LocationDialog.OnLocationListener() {
            @Override
            public void onLocationEdited(String s) {
                if (!TextUtils.isEmpty(s)) {
                    setLocationText(s);
                }
            }

            @Override
            public void onRelocate() {
                if (!locationPending) {
                    locationPending = true;
                }
                LocationHelper.getInstance().startLocatingWithDialog(new WeakReference(CameraActivity.this), isLightTheme);
            }

            @Override
            public void onCancel() {
            }
        });
        dialog.show();
    }

    //水印是否显示的选择
    private void showWaterMarkSettings() {
        // The dialog starts from the current options and reports changes back through
        // updateWaterMarkSettings.
        WaterMarkShowSettingDialog dialog = new WaterMarkShowSettingDialog(this, isLightTheme, showCurrentDb, showAvgMinMax, showDuration, showDate, dateFormat, showTime, timeFormat, showLocation, showGraph, this::updateWaterMarkSettings);
        dialog.show();
    }

    private void applyFlashMode(int flashMode) {
        // Settings are read, changed and written back only when both the camera and its settings
        // object exist; otherwise the call has no effect on the camera.
        CameraCapabilities.FlashMode flash = flashModeFor(flashMode);
        if (camera != null) {
            CameraSettings parameters = camera.getSettings();
            if (parameters != null) {
                parameters.setFlashMode(flash);
                camera.applySettings(parameters);
            }
        }
    }

    private void stopPreviewHandler() {
        if (handler != null) {
            // Removes every pending callback, which stops the refreshPreviewFrame loop; the
            // handler itself is kept for the next recording.
            handler.removeCallbacksAndMessages(null);
        }
    }


    //设置水印的布局样式
    private void setWaterMarkLayout(int layoutType) {
        // The view is rebuilt in full: stop, clear its children, inflate the chosen layout,
        // restart, then reapply the stored options and location text.
        waterMarkLayoutType = layoutType;
        waterMarkView.stop();
        waterMarkView.removeAllViews();
        waterMarkView.inflateLayout(waterMarkLayoutType, isFullWidth);
        waterMarkView.restart();
        waterMarkView.applySettings(showCurrentDb, showAvgMinMax, showDuration, showDate, dateFormat, showTime, timeFormat, showLocation, showGraph, locationText, true);

        // Only the chosen button shows the selected image, in the theme's variant; the other three
        // are cleared.
        if (layoutType == 1) {
            waterMarkLayoutOneButton.setImageResource(isLightTheme ? R.drawable.ic_water_mark_layout_selected_white : R.drawable.ic_water_mark_layout_selected_black);
            waterMarkLayoutTwoButton.setImageDrawable(null);
            waterMarkLayoutThreeButton.setImageDrawable(null);
            waterMarkLayoutFourButton.setImageDrawable(null);
        } else if (layoutType == 2) {
            waterMarkLayoutTwoButton.setImageResource(isLightTheme ? R.drawable.ic_water_mark_layout_selected_white : R.drawable.ic_water_mark_layout_selected_black);
            waterMarkLayoutOneButton.setImageDrawable(null);
            waterMarkLayoutThreeButton.setImageDrawable(null);
            waterMarkLayoutFourButton.setImageDrawable(null);

        } else if (layoutType == 3) {
            waterMarkLayoutThreeButton.setImageResource(isLightTheme ? R.drawable.ic_water_mark_layout_selected_white : R.drawable.ic_water_mark_layout_selected_black);
            waterMarkLayoutTwoButton.setImageDrawable(null);
            waterMarkLayoutOneButton.setImageDrawable(null);
            waterMarkLayoutFourButton.setImageDrawable(null);

        } else if (layoutType == 4) {
            waterMarkLayoutFourButton.setImageResource(isLightTheme ? R.drawable.ic_water_mark_layout_selected_white : R.drawable.ic_water_mark_layout_selected_black);
            waterMarkLayoutTwoButton.setImageDrawable(null);
            waterMarkLayoutThreeButton.setImageDrawable(null);
            waterMarkLayoutOneButton.setImageDrawable(null);
        }
    }


    private CameraCapabilities.FlashMode flashModeFor(int mode) {
        CameraCapabilities.FlashMode flash = CameraCapabilities.FlashMode.OFF;
        if (mode == FLASH_TORCH) {
            flash = CameraCapabilities.FlashMode.TORCH;
        }
        return flash;
    }

    /**
     * 保存定位信息状态
     */
    private void setLocationText(String s) {
        // Empty text is ignored. The second argument is true when no location was set before, and
        // it is computed before locationText is replaced.
        if (!TextUtils.isEmpty(s)) {
            waterMarkView.setLocation(s, TextUtils.isEmpty(locationText));
            locationText = s;
        }
    }

    private Bitmap composePhoto(byte[] picture, int rotation, Bitmap waterMarkBitmap) {
        Bitmap output = null;
        try {
            // An undecodable array gives a null bitmap, rotateBitmap passes null through, and the
            // method returns null.
            Bitmap pictureBitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
            pictureBitmap = rotateBitmap(pictureBitmap, rotation);
            if (pictureBitmap == null) {
                return null;
            }
            int picWidth = pictureBitmap.getWidth();
            int picHeight = pictureBitmap.getHeight();
            // 绘制图片
            Bitmap result = Bitmap.createBitmap(picWidth, picHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(pictureBitmap, 0, 0, null);
            // 绘制水印
            int markWidth = waterMarkBitmap.getWidth();
            int markHeight = waterMarkBitmap.getHeight();
            Matrix matrix = new Matrix();
            // The watermark is stretched separately on each axis to cover the whole photo, so a
            // 1080x1440 mark on a 3000x4000 photo scales by about 2.78 both ways.
            matrix.postScale(picWidth / (float) markWidth, picHeight / (float) markHeight);
            Bitmap mark = Bitmap.createBitmap(waterMarkBitmap, 0, 0, markWidth, markHeight, matrix, true);
            canvas.drawBitmap(mark, 0, 0, null);
            canvas.save();
            canvas.restore();
            output = result;
        } catch (Exception | OutOfMemoryError e) {

        }
        // Any exception or OutOfMemoryError leaves output null, so saveCapturedPhoto saves
        // nothing.
        return output;
    }

    public void loadBannerAd(boolean collapsible) {
        collapsibleBanner = collapsible;
        // Nothing is added when ads are removed; otherwise a full-width wrapper goes into the ad
        // container and the banner loads into it. Only the collapsible kind binds the container to
        // the activity lifecycle.
        if (!PurchaseUtils.isAdsRemoved(this)) {
            adContainer = findViewById(R.id.fl_google_ad);
            adLayout = new LinearLayout(getApplicationContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            adLayout.setLayoutParams(params);
            adContainer.addView(adLayout);
            if (collapsible) {
                AdsHelper.getInstance(getApplication()).loadCollapsibleBanner(this, adLayout);
                AdsUtils.bindBannerLifecycle(getLifecycle(), adContainer);
            } else {
                AdsHelper.getInstance(getApplication()).loadBanner(getApplicationContext(), adLayout);
            }
        }
    }

    /**
     * 预览界面返回后清理临时文件
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //监听拍照、录制视频预览界面页面
        if (requestCode == 0xA6) {
            cleanTemporaryFilesAsync();
            if (waterMarkView.getVisibility() == View.VISIBLE) {
                waterMarkView.restart();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 若是水印布局界面
        if (waterMarkLayout.getVisibility() == View.VISIBLE) {
            // Back closes the layout chooser first, then cancels an active recording, and only
            // otherwise leaves the screen.
            waterMarkLayout.setVisibility(View.GONE);
            if (bottomNavBar.getVisibility() == View.GONE) {
                bottomNavBar.setVisibility(View.VISIBLE);
            }
            return;
            // 若正在录制则取消录制
        } else if (recordingVideoNavBar.getVisibility() == View.VISIBLE) {
            if (camera != null) {
                // Same cancel path as the cancel button: onStopped deletes the temporary files
                // instead of opening the preview.
                cancelRecording = true;
                camera.stopRecording(VideoRecorder.VideoStopState.VIDEO_STOP_BY_SHUTTER_STATE);
            }
            if (panelMode != PANEL_INITIAL) {
                setPanelState(PANEL_INITIAL);
            }
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //释放预览渲染器
        if (cameraRenderer != null) {
            // Releases renderer and watermark, drops pending overlay callbacks, stops location
            // updates and destroys the banner with the call that matches its kind.
            cameraRenderer.release();
        }
        //释放水印视图
        if (waterMarkView != null) {
            waterMarkView.release();
        }
        //处理Handler
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        //取消注册位置监听器
        if (locationListener != null) {
            LocationCallbacks.unregister(locationListener);
            LocationHelper.getInstance().stopLocationUpdates();
        }

        if (adLayout != null) {
            if (collapsibleBanner) {
                AdsHelper.getInstance(getApplication()).destroyCollapsibleBanner(adLayout);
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
    protected void onPause() {
        super.onPause();
        if (orientationListener != null) {
            // The orientation listener runs only between onResume and onPause.
            orientationListener.disable();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        // Results are forwarded to LocationHelper only while a location request is pending,
        // whatever the request code.
        if (locationPending) {
            LocationHelper.getInstance().handlePermissionResult(new WeakReference<>(this), requestCode, grantResult, isLightTheme);
        }
        //权限申请结果的操作
        if (CAMERA_PERMISSION == requestCode) {
            // The first denied entry ends processing: if the system will no longer prompt, a
            // settings page opens and onResume rechecks audio on return; otherwise
            // checkPermissions shows the dialog again.
            for (int i = 0; i < grantResult.length; i++) {
                // 用户拒绝了权限
                if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                    // 用户是否选择不再询问
                    boolean isDeniedForever = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    if (isDeniedForever) {
                        // A vendor-specific permission page is tried first, then the app details
                        // page.
                        Intent intent = PermissionPageUtils.getVendorPermissionIntent(this);
                        // 如果特定品牌的权限设置页面不存在，则回退到通用权限设置页面
                        if (intent == null) {
                            intent = PermissionPageUtils.getAppDetailsIntent(this);
                        }
                        try {
                            pendingSettingsReturn = true;
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // 如果不是总是拒绝，则再次检查权限
                        checkPermissions();
                    }
                    return; // 遇到被拒绝的权限时结束处理
                }

                // Each granted entry sets the first still-false flag. The recorder UI is shown
                // once audio is also granted.
                if (!hasCameraPermission) {
                    hasCameraPermission = true;
                    if (hasAudioPermission) {
                        sendShowRecorderBroadcast();
                    }
                } else if (!hasAudioPermission) {
                    hasAudioPermission = true;
                    sendShowRecorderBroadcast();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (orientationListener != null) {
            orientationListener.enable();
        }
        // Keep-screen-on follows the isScreenOn preference, which defaults to on.
        if (preferences != null && preferences.getBoolean("isScreenOn", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (pendingSettingsReturn) {
            // After returning from settings only audio is rechecked; the flag stays set until
            // audio is granted, so every resume checks again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                hasAudioPermission = false;
            } else {
                hasAudioPermission = true;
                sendShowRecorderBroadcast();
                pendingSettingsReturn = false;
            }
        }

        //录制因暂停而停止时，恢复后打开视频预览界面
        if (openPreviewOnResume) {
            // Cleared before launching so the preview opens once per recording stopped by a pause.
            openPreviewOnResume = false;
            Intent intent = new Intent(CameraActivity.this, CameraPreviewActivity.class);
            intent.putExtra("enter_camera_preview_filepath", filePath);
            intent.putExtra("enter_camera_preview_is_photo", false);
            intent.putExtra("enter_camera_preview_rotation", recordingRotation);
            startActivityForResult(intent, 0xA6);
            waterMarkView.stop();
        }
        // Flash is reset on every resume.
        resetFlashOff();
    }

    //监听预览区域布局变化,固定屏幕宽度
    private void setupPreviewLayoutListener() {
        cameraPreviewLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            //按4:3比例确定预览区域的尺寸
            @Override
            public void onGlobalLayout() {
                // Removed first so the sizing runs once, on the first layout pass.
                cameraPreviewLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int cameraPreviewLayoutWidth = cameraPreviewLayout.getWidth();
                int cameraPreviewLayoutHeight = cameraPreviewLayout.getHeight();
                int width = DisplayUtils.getScreenWidth(CameraActivity.this);
                int height = cameraPreviewLayoutHeight;

                // 是否为全宽预览
                if ((cameraPreviewLayoutWidth * 4) < (cameraPreviewLayoutHeight * 3)) {
                    isFullWidth = false;
                    height = (4 * width) / 3;
                } else {
                    isFullWidth = true;
                    width = (3 * cameraPreviewLayoutHeight) / 4;
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) cameraPreviewRoot.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                cameraPreviewRoot.setLayoutParams(layoutParams);

                // 初始化定位信息
                setupWaterMark();
                // Watermark setup needs isFullWidth, so it runs only after the decision above; the
                // location listener is registered before locating starts, and locating starts here
                // only with permission already granted.
                LocationCallbacks.register(locationListener);
                if (LocationHelper.getInstance().hasLocationPermission(CameraActivity.this)) {
                    LocationHelper.getInstance().startLocatingWithDialog(new WeakReference(CameraActivity.this), isLightTheme);
                }
            }
        });
    }

    // 设置状态栏样式
    private void setStatusBarStyle() {
        // Called from onCreate before super.onCreate.
        StatusBarUtils.setTranslucent(this, 0, null);
    }
}
