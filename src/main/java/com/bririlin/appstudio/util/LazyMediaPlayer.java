/*
 * Wraps an Android MediaPlayer that is created only when setDataSource or resumeMediaPlayer first
 * runs, and exposes it through the MediaController control interface. Control calls go through
 * checkInitialized and throw IllegalStateException while no player exists, while position,
 * duration and isPlaying return -1 or false instead. The last data source path is remembered so
 * callers can test whether the player already holds a given source. resumeMediaPlayer restores
 * playback by running reset, setDataSource, prepare, setLooping and seekTo in that order.
 */
package com.bririlin.appstudio.util;

import android.media.MediaPlayer;
import android.widget.MediaController;

import java.io.IOException;

public class LazyMediaPlayer implements MediaController.MediaPlayerControl,
        MediaPlayer.OnBufferingUpdateListener {
    /**
     * The wrapped player; null until a data source is set, and null again after release.
     */
    private MediaPlayer delegate;
    /**
     * Last percent reported to onBufferingUpdate; -1 means no report since the last reset, release
     * or new data source.
     */
    private int bufferPercentage = -1;
    /**
     * Not cleared by reset or release, so getLastDataPath and isUsingDataPath still report the
     * previous source afterwards.
     */
    private String mDataSourcePath;

    public boolean isInitialized() {
        return delegate != null;
    }

    public MediaPlayer getDelegate() {
        return delegate;
    }

    @Override
    public void start() throws IllegalStateException {
        checkInitialized();
        delegate.start();
    }

    public void stop() throws IllegalStateException {
        checkInitialized();
        delegate.stop();
    }

    @Override
    public void pause() throws IllegalStateException {
        checkInitialized();
        delegate.pause();
    }

    @Override
    public boolean isPlaying() {
        // Returns false rather than throwing when no player exists, unlike start and pause.
        return (delegate != null) && delegate.isPlaying();
    }

    public boolean isUsingDataPath(String dataSourcePath) {
        // Exact string match; false whenever no path has been recorded yet.
        return (mDataSourcePath != null) && (mDataSourcePath.equals(dataSourcePath));
    }

    public String getLastDataPath() {
        return mDataSourcePath;
    }

    @Override
    public void seekTo(int timeInMillis) throws IllegalStateException {
        checkInitialized();
        delegate.seekTo(timeInMillis);
    }

    @Override
    public int getCurrentPosition() {
        // -1 stands for no player.
        return delegate == null ? -1 : delegate.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return delegate == null ? -1 : delegate.getDuration();
    }

    public void reset() {
        if (null != delegate) {
            delegate.reset();
        }
        bufferPercentage = -1;
    }

    public void release() {
        if (null != delegate) {
            delegate.release();
            // Dropping the reference makes the next setDataSource build a fresh MediaPlayer, since
            // a released one cannot be reused.
            delegate = null;
        }
        bufferPercentage = -1;
    }

    public void prepare() throws IOException,
            IllegalStateException {
        checkInitialized();
        delegate.prepare();
    }

    public void setDataSource(String path) throws IOException {
        if (delegate == null) {
            delegate = new MediaPlayer();
        }
        // The path is recorded before the delegate call, so it is kept even if
        // delegate.setDataSource throws.
        mDataSourcePath = path;
        bufferPercentage = -1;
        delegate.setDataSource(path);
    }

    public void resumeMediaPlayer(String dataSourcePath, int currentPosition,
                                  boolean loop) {
        if (delegate == null) {
            delegate = new MediaPlayer();
        }
        // Returns an existing player to the idle state, which setDataSource requires.
        reset();
        try {
            setDataSource(dataSourcePath);
            // Prepares synchronously, because setLooping and seekTo below need a prepared player;
            // an IOException from here or setDataSource is only logged.
            prepare();
            setLooping(loop);

            seekTo(currentPosition);
        } catch (IOException e) {
            Log.e("LazyMediaPlayer", "resumeMediaPlayer " + e);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        delegate.setOnPreparedListener(onPreparedListener);
    }

    public void setLooping(boolean looping) {
        checkInitialized();
        delegate.setLooping(looping);
    }

    @Override
    public int getAudioSessionId() {
        checkInitialized();
        return delegate.getAudioSessionId();
    }

    public boolean isLooping() {
        checkInitialized();
        return delegate.isLooping();
    }

    @Override
    public int getBufferPercentage() {
        // Holds -1 until a buffering update has arrived.
        return bufferPercentage;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Percent is stored exactly as MediaPlayer reports it.
        bufferPercentage = percent;
    }

    private void checkInitialized() {
        if (delegate == null) {
            throw new IllegalStateException(
                    "setDataSource must be called first to initialize the player.");
        }
    }

    public void onControllerHide() {
        Log.i("MediaPlayerControl", "Called onControllerHide");
    }

    public void onControllerShow() {
        Log.i("MediaPlayerControl", "Called onControllerShow");
    }
}
