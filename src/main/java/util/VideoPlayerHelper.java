/*
 * Drives one VideoView and mirrors each start or pause to the PlaybackListener, so the caller's
 * controls stay in step; reaching the end is reported as a pause.
 */
package util;

import android.content.Context;
import android.widget.VideoView;

/**
 * Plays a video file in a VideoView and reports when playback pauses or plays.
 */
public class VideoPlayerHelper {
    public interface PlaybackListener {
        void onPaused();

        void onPlaying();
    }

    private final VideoView videoView;
    private final PlaybackListener listener;

    public VideoPlayerHelper(Context context, VideoView videoView, PlaybackListener listener) {
        this.videoView = videoView;
        this.listener = listener;
        // The end of the video counts as a pause; playing again starts from the beginning.
        videoView.setOnCompletionListener(mp -> listener.onPaused());
    }

    /** Starts playing the file at once. */
    public void play(String path) {
        videoView.setVideoPath(path);
        videoView.start();
        // Reported at once, before the video has prepared or shown a frame.
        listener.onPlaying();
    }

    /**
     * Pauses while playing, else plays. pauseOnly (a tap on the video itself) never starts
     * playback.
     */
    public void togglePlayback(boolean pauseOnly) {
        // After the video ends, isPlaying is false, so a call with pauseOnly does nothing.
        if (videoView.isPlaying()) {
            videoView.pause();
            listener.onPaused();
        } else if (!pauseOnly) {
            videoView.start();
            listener.onPlaying();
        }
    }

    public void release(VideoView videoView) {
        // Stops the view passed in and frees its player; a path must be set again through play
        // before that view can play.
        videoView.stopPlayback();
    }
}
