package com.bririlin.appstudio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * A native video view that plays in place of an HTML5 video element of a page.
 * The page describes the video with a JSON object:
 * {"x": 10, "y": 20, "width": 320, "height": 180, "src": "media/clip.mp4",
 * "autoplay": false, "loop": false, "controls": true}
 * where the frame is in page pixels, scaled by the page scale, and a width or
 * height of 0 asks for the video to be played full screen from its source.
 * The view sits in an HTML5ReplacementVideoViewContainer placed over the
 * element.
 */
public class HTML5ReplacementVideoView extends VideoView implements InteractiveView {

    private static final String TAG = "HTML5ReplacementVideoView";

    // Frame properties, in view pixels
    private int configuredX;
    private int configuredY;
    private int configuredWidth;
    private int configuredHeight;
    private float scale;

    private boolean autoplay = false;
    private boolean loop = false;

    /** The source as the page gives it, maybe relative to the page */
    private String unresolvedSrc;
    private String videoUrl;

    /** Whether the page is on screen, as far as this view was told */
    private boolean appeared = false;
    private boolean playing = false;

    private OnHTML5ReplacementVideoListener listener;
    private Issue mIssue;
    private long startTime = 0;

    /**
     * @param json the JSON definition of the video
     * @param scale the page scale, or -1 for none
     * @param pagePath the folder of the page, that relative sources are resolved against
     */
    public HTML5ReplacementVideoView(Context context, String json, float scale, String pagePath) {
        super(context);
        this.scale = scale;
        setVisibility(View.INVISIBLE);
        try {
            if (!json.trim().startsWith("{")) {
                json = URLDecoder.decode(json, "UTF-8");
            }
            JSONObject definition = new JSONObject(json);
            configuredX = scaled(definition.optInt("x"));
            configuredY = scaled(definition.optInt("y"));
            configuredWidth = scaled(definition.optInt("width"));
            configuredHeight = scaled(definition.optInt("height"));
            autoplay = definition.optBoolean("autoplay");
            loop = definition.optBoolean("loop");
            if (definition.optBoolean("controls")) {
                setMediaController(new MediaController(context));
            }
            unresolvedSrc = URLDecoder.decode(definition.getString("src"), "UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException("Failed to parse HTML5 video configuration.", ex);
        }

        if (unresolvedSrc.startsWith("http") || unresolvedSrc.startsWith("rtsp")) {
            videoUrl = unresolvedSrc;
        } else if (unresolvedSrc.startsWith("/")) {
            videoUrl = "file://" + unresolvedSrc;
        } else {
            videoUrl = "file://" + pagePath + File.separator + unresolvedSrc;
        }

        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                if (loop) {
                    start();
                } else {
                    playing = false;
                    trackPlayVideoEvent();
                    if (listener != null) {
                        listener.onVideoCompletion();
                    }
                }
            }
        });
    }

    /**
     * As above, with the position of the element given apart from the JSON.
     */
    public HTML5ReplacementVideoView(Context context, String json, int x, int y, float scale, String pagePath) {
        this(context, json, scale, pagePath);
        configuredX = scaled(x);
        configuredY = scaled(y);
    }

    private int scaled(int value) {
        return (scale != -1.f) ? (int) (value * scale) : value;
    }

    public int getConfiguredWidth() {
        return configuredWidth;
    }

    public int getConfiguredHeight() {
        return configuredHeight;
    }

    public String getUnresolvedSrc() {
        return unresolvedSrc;
    }

    /**
     * Moves the video to a new frame of the page, in page pixels.
     */
    public void setBounds(int x, int y, int width, int height) {
        configuredX = scaled(x);
        configuredY = scaled(y);
        configuredWidth = scaled(width);
        configuredHeight = scaled(height);
    }

    /** The frame of the container within the web view */
    public AbsoluteLayout.LayoutParams getContainerLayoutParams() {
        return new AbsoluteLayout.LayoutParams(configuredWidth, configuredHeight, configuredX, configuredY);
    }

    /** The video fills its container */
    public FrameLayout.LayoutParams getVideoViewLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public void setOnVideoCompletionListener(OnHTML5ReplacementVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the video, unless it is already playing.
     */
    public void notifyPlay() {
        if (playing) {
            return;
        }
        setVisibility(View.VISIBLE);
        boolean remote = videoUrl.startsWith("http") || videoUrl.startsWith("rtsp");
        if (remote && !AppStudioCore.getInstance().isConnected()) {
            notifyDisconnected();
            return;
        }
        playing = true;
        setVideoURI(Uri.parse(videoUrl));
        start();
        startTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onVideoStart(videoUrl);
        }
    }

    /**
     * The page came on screen: an autoplay video shows its container and starts.
     */
    public void notifyWillAppear() {
        if (appeared) {
            return;
        }
        appeared = true;
        if (autoplay) {
            if (listener != null) {
                listener.onAutoPlay();
            }
            notifyPlay();
        }
    }

    /**
     * The page went off screen, or another video started: stop and hide.
     */
    public void notifyWillDisappear() {
        appeared = false;
        if (playing) {
            playing = false;
            trackPlayVideoEvent();
        }
        stopPlayback();
        setVisibility(View.INVISIBLE);
    }

    private void trackPlayVideoEvent() {
        if (mIssue != null && startTime > 0) {
            AppStudioCore.getInstance().getGATracker().trackPlayVideoEvent(mIssue, videoUrl,
                    (int) (System.currentTimeMillis() - startTime));
            startTime = 0;
        }
    }

    private void notifyDisconnected() {
        new AlertDialog.Builder(getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.info_video_offline_title)
                .setMessage(R.string.info_video_offline_message)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Listener of the video's life, set by the web view that holds it.
     */
    public interface OnHTML5ReplacementVideoListener {
        /** The video played to its end */
        public void onVideoCompletion();

        /** An autoplay video is about to start by itself */
        public void onAutoPlay();

        /** The video started playing from the url */
        public void onVideoStart(String videoUrl);
    }
}
