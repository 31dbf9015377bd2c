/*
 * Shows a spinnable 360-degree image sequence, mapping an angle from 0 to 360 to one of the images
 * listed in the widget's parameters. Image paths are resolved in the constructor; the bitmaps are
 * decoded when the view is about to appear and dropped when it disappears. Horizontal drags set
 * the angle relative to where the touch began. Optional auto-rotation advances the angle with
 * delayed jobs posted on the view, for a set number of revolutions or without end, and any touch
 * cancels the pending job.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class Widget360ImageView extends WidgetImageView implements View.OnTouchListener, InteractiveView {
    /**
     * Delay between auto-rotation steps in milliseconds, as passed to postDelayed.
     */
    private static final int kRotateSpeed = 20;
    /**
     * Degrees added per auto-rotation step.
     */
    private static final int kAutoRotateAmount = 5;

    /**
     * Number of revolutions to auto-rotate before stopping; zero or less keeps rotating.
     */
    int spinAmount_;
    float currentAngle_;
    /**
     * When true, wrapAngle clamps at the ends instead of wrapping around.
     */
    boolean preventRepeat_;
    boolean autoRotate_;
    float beganTouchXPos_;
    float beganTouchYPos_;
    float beganTouchAngle_;
    /**
     * Completed auto-rotation revolutions, counted each time the angle wraps past 360.
     */
    int spinCount_;

    private Bitmap[] bitmaps;
    CancellableJob pendingRotateJob;
    private String[] paths;
    
    public Widget360ImageView(Context context, JSONObject config, String pagePath, int spinAmount, boolean autoPlay, float scaleRatio) {
        // includeParams is false, so the base constructor neither reads the single image key nor
        // loads a bitmap.
        super(context, config, pagePath, scaleRatio, false);

        try {
            JSONObject parameters = config.getJSONObject("parameters");
            JSONArray imagesArray = parameters.getJSONArray("images");
            initializeBitmaps(imagesArray, pagePath);
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse Video configuration.", e);
        }

        spinAmount_ = spinAmount;
        spinCount_ = 0;
        currentAngle_ = 0.f;

        autoRotate_ = autoPlay;

        setOnTouchListener(this);
    }

    @Override
    public void setImageFromSource(String posterSource) {
        // Intentionally left blank; the images are decoded in notifyWillAppear().
    }

    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_MASK strips the pointer index, so events from secondary pointers still match the
        // base actions; up and cancel are ignored.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                touchesBegan(v, event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                touchesMoved(v, event);
                break;
            }
        }
        // Consuming every event, including the down, keeps the move events coming to this
        // listener.
        return true;
    }

    private void touchesBegan(View view, MotionEvent event) {
        beganTouchXPos_ = event.getX();
        beganTouchYPos_ = event.getY();
        beganTouchAngle_ = currentAngle_;

        // Touching stops auto-rotation; autoRotate_ stays set, but no new job is posted until
        // notifyWillAppear runs again.
        cancelRotation();

        redraw();
    }

    private void touchesMoved(View view, MotionEvent event) {
        float xDistMoved = beganTouchXPos_ - event.getX();
        // Dragging across twice the view width turns a full circle. On a 500-pixel view, dragging
        // 250 pixels left gives a positive distance and adds 90 degrees; dragging right subtracts.
        float angleMoved = 360.f / (getWidth() * 2.f) * xDistMoved;
        currentAngle_ = wrapAngle(beganTouchAngle_ + angleMoved);
        redraw();
    }

    /**
     * Only builds the file paths, and decoding waits for notifyWillAppear. Each src is URL-decoded
     * and appended to the page directory.
     */
    private void initializeBitmaps(JSONArray imagesArray, String pagePath) throws Exception {
    	paths = new String[imagesArray.length()];
        for (int i = 0; i < imagesArray.length(); i++) {
            JSONObject imageObject = imagesArray.getJSONObject(i);
            String decodedPosterSource = URLDecoder.decode(imageObject.getString("src"), "UTF-8");
            String posterSourcePath = pagePath + File.separator + decodedPosterSource;
            paths[i] = posterSourcePath;
        }
    }

    private void redraw() {
    	int index = currentImagePosition();

        // Before the first notifyWillAppear there are no bitmaps, so the displayed image is left
        // unchanged.
        if (bitmaps != null) setImageBitmap(bitmaps[index]);
    }

    private void cancelRotation() {
        if (pendingRotateJob != null) {
        	pendingRotateJob.setCancelled(true);
        }
    }

    @Override
    public void notifyWillAppear() {
        // An existing array is reused, but every path is decoded again. The first image is shown
        // as soon as it is decoded, before the rest finish.
        if (bitmaps == null) {
        	bitmaps = new Bitmap[paths.length];
        }
        
        int i = 0;
        for (String path : paths) {
        	bitmaps[i] = BitmapFactory.decodeFile(path);
        	if (i == 0) setImageBitmap(bitmaps[0]);
        	i++;
        }
        
        spinCount_ = 0;
        currentAngle_ = 0;
        
        if (autoRotate_) updateRotateAfterDelay();
    }

    @Override
    public void notifyWillDisappear() {
        cancelRotation();
        // Replacing the array with an empty one drops references to the decoded bitmaps; redraw
        // then sets a null bitmap until the next appear.
        bitmaps = new Bitmap[paths.length];
    }

    private int currentImagePosition() {
        // Degrees per image come from integer division of 360. With 36 images each spans 10
        // degrees, so 95 degrees gives 9.5 and index 9; an angle of exactly 360 gives 36, which is
        // clamped to index 35.
        float imagePos = currentAngle_ / (float) (360 / paths.length);
        if (imagePos < 0) imagePos = 0;
        if (imagePos >= paths.length) imagePos = (float) (paths.length - 1);
        return (int)imagePos;
    }

    private float wrapAngle(float angle) {
        // The result stays within 0 to 360 inclusive; for example, 363 becomes 3 and -5 becomes
        // 355.
        if (angle > 360.f) {
            if (preventRepeat_) angle = 359.f;
            while (angle > 360.f) angle -= 360.f;
        } else if (angle < 0) {
            if (preventRepeat_) angle = 0;
            while (angle < 0) angle += 360.f;
        }
        return angle;
    }
    
    private void updateRotateAfterDelay() {
        // pendingRotateJob always refers to the most recently posted job, which is the only one
        // cancelRotation can reach.
        pendingRotateJob = new CancellableJob() {
            public void doRun() {
                updateRotate();
            }
        };
        postDelayed(pendingRotateJob, kRotateSpeed);
    }
    
    /**
     * Cancellation is a flag checked when the job runs; the posted runnable stays queued and
     * simply does nothing.
     */
    private abstract static class CancellableJob implements Runnable {
        boolean cancelled = false;

        public final void run() {
            if (!cancelled) doRun();
        }

        public abstract void doRun();

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }
    
    private void updateRotate() {
        if (autoRotate_) {
            float lastAngle = currentAngle_;
            currentAngle_ = wrapAngle(currentAngle_ + (float) kAutoRotateAmount);
            // A drop in angle means it wrapped: 358 plus 5 is 363, which wraps to 3 and counts one
            // revolution.
            if (lastAngle > currentAngle_) spinCount_++;
            
            redraw();
            // With a spin amount of 2, the job stops reposting once the second wrap has been
            // counted.
            if ((spinAmount_ <= 0) || (spinCount_ < spinAmount_)) updateRotateAfterDelay();
            
        } else {
        	cancelRotation();
        }
    }

}
