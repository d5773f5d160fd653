// Stand-in for the camera library's video recorder: the frames drawn on its surface are written to
// the output file one JPEG after another, and the microphone gives the amplitude readings.
package com.fenvaro.lib.cameracompat;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class VideoRecorder {
    public enum VideoStopState {
        VIDEO_STOP_BY_SHUTTER_STATE,
        VIDEO_STOP_BY_ON_PAUSE_STATE,
        VIDEO_STOP_BY_FOCUS_CHANGE_STATE,
        VIDEO_STOP_ERROR_STATE
    }

    public interface Listener {
        void onPrepare();

        void onSurfaceReady(Surface surface);

        int getAmplitudeInterval();

        void onAmplitude(int maxAmplitude);

        void onDurationChanged(long duration);

        void onSurfaceReleased(Surface surface);

        void onFinish();

        void onStopped(VideoStopState videoState);
    }

    private static final int SAMPLE_RATE = 44100;

    private final Listener listener;
    private final OutputStream output;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HandlerThread writerThread = new HandlerThread("VideoRecorder");
    private final Handler writerHandler;
    private final ImageReader reader;
    private final AudioRecord audioRecord;
    private final short[] samples;
    private long duration;
    private volatile boolean paused;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            int interval = listener.getAmplitudeInterval();
            duration += interval;
            listener.onAmplitude(readMaxAmplitude());
            listener.onDurationChanged(duration);
            handler.postDelayed(this, interval);
        }
    };

    /** Opens the output file and starts recording; frames come at width x height. */
    VideoRecorder(CooCamera.VideoConfig config, int width, int height) throws IOException {
        listener = config.recorderListener;
        output = new FileOutputStream(config.outputPath);
        listener.onPrepare();
        writerThread.start();
        writerHandler = new Handler(writerThread.getLooper());
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::writeFrame, writerHandler);
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        samples = new short[bufferSize / 2];
        audioRecord.startRecording();
        listener.onSurfaceReady(reader.getSurface());
        handler.postDelayed(tick, listener.getAmplitudeInterval());
    }

    /** The largest sample since the last reading, like MediaRecorder.getMaxAmplitude. */
    private int readMaxAmplitude() {
        int count = audioRecord.read(samples, 0, samples.length, AudioRecord.READ_NON_BLOCKING);
        int max = 0;
        for (int i = 0; i < count; i++) {
            max = Math.max(max, Math.abs(samples[i]));
        }
        return max;
    }

    // Runs on the writer thread. Frames drawn while paused are dropped.
    private void writeFrame(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        if (!paused) {
            Image.Plane plane = image.getPlanes()[0];
            Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
            rows.copyPixelsFromBuffer(plane.getBuffer());
            Bitmap frame = Bitmap.createBitmap(rows, 0, 0, image.getWidth(), image.getHeight());
            frame.compress(Bitmap.CompressFormat.JPEG, 80, output);
            rows.recycle();
            frame.recycle();
        }
        image.close();
    }

    void pause() {
        paused = true;
        handler.removeCallbacks(tick);
        audioRecord.stop();
    }

    void resume() {
        paused = false;
        audioRecord.startRecording();
        handler.postDelayed(tick, listener.getAmplitudeInterval());
    }

    void stop(VideoStopState state) {
        handler.removeCallbacks(tick);
        audioRecord.stop();
        audioRecord.release();
        listener.onSurfaceReleased(reader.getSurface());
        // The file is closed on the writer thread, after any frame it is still writing.
        writerHandler.post(() -> {
            reader.close();
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        writerThread.quitSafely();
        listener.onFinish();
        listener.onStopped(state);
    }
}
