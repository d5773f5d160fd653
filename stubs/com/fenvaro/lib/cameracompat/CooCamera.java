// Stand-in for the camera library's camera device: two cameras with fixed sizes, a plain preview
// frame drawn into the app's SurfaceTexture, JPEG pictures made with Bitmap.compress, and videos
// recorded by VideoRecorder. No real camera is opened.
package com.fenvaro.lib.cameracompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CooCamera implements LifecycleEventObserver {
    public enum CameraMode {
        PHOTO,
        VIDEO
    }

    public enum VideoMode {
        NORMAL
    }

    public static class SizeConfig {
        public int width = 640;
        public int height = 480;
    }

    public static class PreviewConfig {
        public int previewWidth = 640;
        public int previewHeight = 480;
        public int outputWidth = 640;
        public int outputHeight = 480;
        public int outputFormat = ImageFormat.JPEG;
    }

    public static class CaptureConfig {
        public int orientation;
    }

    public static class VideoConfig {
        public int orientation;
        public VideoMode videoMode = VideoMode.NORMAL;
        public String outputPath;
        public boolean mirror;
        public VideoRecorder.Listener recorderListener;
    }

    public interface Callback {
        int getCameraId();

        void onCameraCreated(CooCamera camera);

        void onCameraReleased(CooCamera camera);

        void onCameraOpened(int cameraId);

        void configureSize(SizeConfig config);

        void configurePreview(PreviewConfig config);

        void configureCapture(CaptureConfig config);

        void configureVideo(VideoConfig config);

        SurfaceTexture getSurfaceTexture();

        void onPreviewSizeChanged(int width, int height);

        void onPreviewStarted();

        void onPictureTaken(byte[] data, int cameraId);

        void onBlurChanged(boolean blur);

        void onLimitReached(boolean limitReached);

        void onPendingChanged(boolean pending);

        Rect getPreviewRect();

        boolean isPreviewEnabled();

        Context getContext();

        PreviewFrameProcessor.Listener getFrameListener();

        void onZoomChanged(int percent);

        int getDisplayOrientation();
    }

    private static final List<Size> VIDEO_SIZES = Arrays.asList(new Size(1920, 1080), new Size(1440, 1080),
            new Size(1280, 720), new Size(640, 480));
    private static final List<Size> PICTURE_SIZES = Arrays.asList(new Size(4032, 3024), new Size(1920, 1080),
            new Size(1440, 1080), new Size(640, 480));
    private static final long FRAME_INTERVAL_MS = 33;

    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SizeConfig sizeConfig = new SizeConfig();
    private final PreviewConfig previewConfig = new PreviewConfig();
    private CameraSettings settings = new CameraSettings();
    private CameraMode mode;
    private int cameraId;
    private boolean previewAvailable;
    private SurfaceTexture frameTexture;
    private Surface frameSurface;
    private VideoRecorder recorder;

    // Draws the camera's frame into the app's SurfaceTexture while it has one; the torch lights it.
    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            SurfaceTexture texture = callback.getSurfaceTexture();
            if (texture != frameTexture) {
                if (frameSurface != null) {
                    frameSurface.release();
                }
                frameTexture = texture;
                frameSurface = texture == null ? null : new Surface(texture);
            }
            if (frameSurface == null) {
                return;
            }
            Canvas canvas = frameSurface.lockCanvas(null);
            canvas.drawColor(frameColor());
            frameSurface.unlockCanvasAndPost(canvas);
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    private CooCamera(Callback callback) {
        this.callback = callback;
    }

    /** Makes the camera, hands it to the callback and opens the callback's camera. */
    public static void create(Context context, Callback callback) {
        CooCamera camera = new CooCamera(callback);
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver(camera);
        }
        callback.onCameraCreated(camera);
        camera.open(callback.getCameraId());
    }

    private void open(int id) {
        cameraId = id;
        handler.post(() -> callback.onCameraOpened(id));
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_PAUSE && recorder != null) {
            stopRecording(VideoRecorder.VideoStopState.VIDEO_STOP_BY_ON_PAUSE_STATE);
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            handler.removeCallbacksAndMessages(null);
            if (frameSurface != null) {
                frameSurface.release();
            }
            callback.onCameraReleased(this);
        }
    }

    /** Camera 1 faces the front. */
    public int getFacing(int id) {
        return id == 1 ? 1 : 0;
    }

    public int getSensorOrientation(int id) {
        return id == 1 ? 270 : 90;
    }

    /** The stand-in writes frames as they are drawn and applies no rotation itself. */
    public boolean isRotationManaged() {
        return false;
    }

    public CameraCapabilities getCapabilities() {
        return new CameraCapabilities(VIDEO_SIZES, VIDEO_SIZES, PICTURE_SIZES);
    }

    public CameraSettings getSettings() {
        return settings;
    }

    public void applySettings(CameraSettings settings) {
        this.settings = settings;
    }

    private int frameColor() {
        return settings.getFlashMode() == CameraCapabilities.FlashMode.TORCH ? Color.LTGRAY : Color.DKGRAY;
    }

    /**
     * Starts the preview once the app has a SurfaceTexture; until then it waits for
     * setPreviewAvailable(true). The stand-in has no blur transition.
     */
    public void startPreview(boolean blur, CameraMode mode) {
        this.mode = mode;
        SurfaceTexture texture = callback.getSurfaceTexture();
        if (texture == null || !callback.isPreviewEnabled()) {
            return;
        }
        previewAvailable = true;
        callback.configureSize(sizeConfig);
        callback.configurePreview(previewConfig);
        texture.setDefaultBufferSize(previewConfig.previewWidth, previewConfig.previewHeight);
        callback.onPreviewSizeChanged(previewConfig.previewWidth, previewConfig.previewHeight);
        handler.removeCallbacks(frameTask);
        handler.post(frameTask);
        callback.onPreviewStarted();
    }

    /** May be called from any thread, such as the app's GL thread. */
    public void setPreviewAvailable(boolean available) {
        handler.post(() -> {
            boolean start = available && !previewAvailable && mode != null;
            previewAvailable = available;
            if (start) {
                startPreview(false, mode);
            }
        });
    }

    public void switchMode(boolean blur, CameraMode mode) {
        startPreview(blur, mode);
    }

    public void switchCamera(int id) {
        open(id);
    }

    /**
     * Hands a JPEG of the camera's frame, upright for the capture orientation, to onPictureTaken.
     * The stand-in does not mirror.
     */
    public void takePicture(boolean mirror) {
        CaptureConfig config = new CaptureConfig();
        callback.configureCapture(config);
        // The sensor is landscape: orientations 0 and 180 (and unknown, -1) give a portrait picture.
        boolean portrait = config.orientation / 90 % 2 == 0;
        Bitmap frame = Bitmap.createBitmap(portrait ? sizeConfig.height : sizeConfig.width,
                portrait ? sizeConfig.width : sizeConfig.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(frameColor());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        frame.recycle();
        int id = cameraId;
        handler.post(() -> callback.onPictureTaken(jpeg.toByteArray(), id));
    }

    public boolean isRecording() {
        return recorder != null;
    }

    /** Asks configureVideo for the output and records portrait frames of the preview's output size. */
    public void startRecording() {
        VideoConfig config = new VideoConfig();
        callback.configureVideo(config);
        try {
            recorder = new VideoRecorder(config, previewConfig.outputHeight, previewConfig.outputWidth);
        } catch (IOException e) {
            config.recorderListener.onStopped(VideoRecorder.VideoStopState.VIDEO_STOP_ERROR_STATE);
        }
    }

    public void pauseRecording() {
        if (recorder != null) {
            recorder.pause();
        }
    }

    public void resumeRecording() {
        if (recorder != null) {
            recorder.resume();
        }
    }

    public void stopRecording(VideoRecorder.VideoStopState state) {
        if (recorder != null) {
            VideoRecorder stopped = recorder;
            recorder = null;
            stopped.stop(state);
        }
    }
}
