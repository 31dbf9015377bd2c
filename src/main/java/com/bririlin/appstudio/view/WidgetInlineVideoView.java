/*
 * Builds a video view from a JSON widget definition: frame, initial visibility, autoplay, loop,
 * optional tap controls, video source and optional poster. The host calls notifyWillAppear and
 * notifyWillDisappear. On appearing with autoplay, a posted task calls setPathAndStart, which
 * streams a remote URL only when connected and otherwise plays a local file path. A lazily created
 * poster view in the same frame starts playback when clicked, and it is shown again when a
 * non-looping video completes. Pause, suspend and stopPlayback report the time since the last
 * start to the tracker once an issue is set.
 */
package com.bririlin.appstudio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * An inline video widget positioned by a configured frame, with an optional
 * poster image shown while the video is not playing.
 *
 */
public class WidgetInlineVideoView extends VideoView implements InteractiveView {

    private static final String TAG = "WidgetImageView";
    // Frame properties
    int configuredWidth = 100;
    int configuredHeight = 75;
    int configuredX = 0;
    int configuredY = 0;

    

    private boolean autoplay = false;
    private boolean loop = false;
    
    /**
     * Read from the optional "visible" key; when false, notifyWillAppear neither shows nor starts
     * the video.
     */
    private boolean requestedVisible = true;
    
    private String videoUrl;
    private String posterUrl;
    
    private WidgetInlineVideoPosterView posterView;
    
    private Issue mIssue;
    /**
     * Set when playback starts through autoplay or a poster click; it stays 0 until then.
     */
    private long startTime = 0;


    /**
     * Initializes a new inline video widget given a valid JSON definition of
     * the widget.
     * 
     * @param json A JSON definition of the video widget
     * @param mIssuePath Base path that relative video and poster sources are resolved against
     */
    public WidgetInlineVideoView(Context context, JSONObject json, String mIssuePath) {
        super(context);
        // Hidden until the host calls notifyWillAppear.
        setVisibility(View.INVISIBLE);
        try {
            if (json.has("visible") ) {
                requestedVisible = json.getBoolean("visible");
            }

            JSONObject frame = json.getJSONObject("frame");
            parseFrame(frame);
            
            JSONObject parameters = json.getJSONObject("parameters");
            if (parameters.has("autoplay") ) {
                // Only the integer 1 enables autoplay; any other number disables it, and a
                // non-numeric value throws and ends up in the RuntimeException below.
                autoplay = (parameters.getInt("autoplay") == 1);
            }
            
            if (parameters.has("controls") && parameters.getInt("controls") == 1) {
                configureForControls();
            }
            
            if (parameters.has("loop") ) {
                loop = (parameters.getInt("loop") == 1);
            }
            
            // Looping restarts the same video. Otherwise the poster is swapped in only if
            // getPosterImageView has already created it; without one, the view stays as it is.
            setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer player) {
                    if (loop) {
                        start();
                    } else {
                        if (posterView != null) {
                        	posterView.setVisibility(View.VISIBLE);
                            setVisibility(View.GONE);
                        }
                    }
                }
            });
            
            String videoSrc = URLDecoder.decode(parameters.getString("src"), "UTF-8");
            if (videoSrc.startsWith("http")) {
                videoUrl = videoSrc;
            } else {
                videoUrl = "file://" + mIssuePath + File.separator + videoSrc;
            }
            
            if (parameters.has("poster")) {
                String posterSrc = URLDecoder.decode(parameters.getString("poster"), "UTF-8");
                posterUrl = mIssuePath + File.separator + posterSrc;
            }
        } catch (Exception ex) {
            throw new RuntimeException("Failed to parse Video configuration.",
                    ex);
        }
    }
    
    public void setIssue(Issue mIssue) {
		this.mIssue = mIssue;
    }

    /**
     * Without an anchor view from the core, no controller or touch listener is installed, so taps
     * do nothing.
     */
    private void configureForControls() {
        AppStudioCore appContext = AppStudioCore.getInstance();
        View anchor = appContext.getMediaControllerAnchor();
        
        if (anchor != null) {
            final MediaController mediaController = new MediaController(anchor.getContext());
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(anchor);
            
            GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    mediaController.show();
                    return true;
                }

            };
            
            final GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
            // Returning true consumes every touch, which lets the detector see whole gestures and
            // recognise a confirmed single tap that shows the controller.
            setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    public void notifyWillAppear() {
        if (requestedVisible) {
            setVisibility(View.VISIBLE);
            if (autoplay()) {
                // The one-millisecond post defers the start until after this call returns; by then
                // the VISIBLE state set above passes the check in setPathAndStart.
                postDelayed(new Runnable() {
                    public void run() {
                        setPathAndStart();
                        startTime = System.currentTimeMillis();
                    }
                }, 1);
            }
        }
    }

    /**
     * Without autoplay, the poster is created on demand and shown so the user can tap to play
     * again. stopPlayback runs only while playing, so tracking is reported only then.
     */
    public void notifyWillDisappear() {
        if (!autoplay()) {
            getPosterImageView().setVisibility(View.VISIBLE);
        }
        if (isPlaying()) {
            stopPlayback();
        }
        setVisibility(View.GONE);
    }
    
    /**
     * Does nothing unless the view is visible. Network sources check connectivity first and show
     * an offline dialog instead of playing.
     */
    public void setPathAndStart() {
        if (getVisibility() == View.VISIBLE) {
            if (requiresNetwork()) {
                boolean isConnected = AppStudioCore.getInstance().isConnected();
                if (isConnected) {
                    Uri videoUri = Uri.parse(videoUrl);
                    setVideoURI(videoUri);
                    start();
                } else {
                    notifyDisconnected();
                }
            } else {
                setVideoPath(videoUrl);
                start();
            }
        }
    }
    
    public WidgetInlineVideoPosterView getPosterImageView() {
        // Created once with the same frame as the video. The click handler calls notifyWillAppear
        // first so the view becomes visible (when requested) before setPathAndStart checks
        // visibility; with autoplay, that also posts a second start.
        if (posterView == null) {
            posterView = new WidgetInlineVideoPosterView(getContext(), posterUrl, getConfiguredX(), getConfiguredY(), getConfiguredWidth(), getConfiguredHeight());
            
            posterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    notifyWillAppear();
                    posterView.setVisibility(View.INVISIBLE);
                    setPathAndStart();
                    startTime = System.currentTimeMillis();
                }
            });
        }
        return posterView;
    }

    private void parseFrame(JSONObject json) throws JSONException {
        if (json != null) {
            configuredWidth = json.getInt("width");
            configuredHeight = json.getInt("height");
            configuredX = json.getInt("x");
            configuredY = json.getInt("y");
        }
    }

    public int getConfiguredWidth() {
        return configuredWidth;
    }

    public int getConfiguredHeight() {
        return configuredHeight;
    }

    public int getConfiguredX() {
        return configuredX;
    }

    public int getConfiguredY() {
        return configuredY;
    }
    
    public boolean autoplay() {
        return autoplay;
    }

    private boolean requiresNetwork() {
        // Decides the branch in setPathAndStart: URI streaming with a connectivity check, or local
        // path playback.
        return videoUrl.startsWith("http") || videoUrl.startsWith("rtsp");
    }

    private void notifyDisconnected() {
        new AlertDialog.Builder(getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.info_video_offline_title)
                .setMessage(R.string.info_video_offline_message)
                .setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Builds a new params object on each call from the configured frame, so the frame always wins
     * over any params set from outside.
     */
    @Override
    public AbsoluteLayout.LayoutParams getLayoutParams() {
        return new AbsoluteLayout.LayoutParams(getConfiguredWidth(), getConfiguredHeight(), 
                getConfiguredX(), getConfiguredY());
    }

    /**
     * Ignores the parent's measure specs and always reports the configured size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getConfiguredWidth(), getConfiguredHeight());
    }

    /**
     * Echoes the measured size, which onMeasure fixes to the configured frame.
     */
    @Override
    protected int getSuggestedMinimumHeight() {
        return getMeasuredHeight();
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return getMeasuredWidth();
    }

    @Override
    public void start() {        
        super.start();
    }

    @Override
    public void pause() {
        // Each of pause, suspend and stopPlayback reports a play event after delegating.
        super.pause();
        trackPlayVideoEvent();
    }

    @Override
    public void suspend() {
        super.suspend();
        trackPlayVideoEvent();
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        trackPlayVideoEvent();
    }

    @Override
    public void resume() {
        super.resume();
    }
    
    /**
     * Duration is milliseconds since startTime, cast to int; nothing is sent until setIssue
     * provides a non-null issue.
     */
    public void trackPlayVideoEvent() {
    		if (mIssue != null) {
    			AppStudioCore.getInstance().getGATracker().trackPlayVideoEvent(mIssue, videoUrl, (int) (System.currentTimeMillis() - startTime));
    		}
    }

}
