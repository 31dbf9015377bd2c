package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * These are audio controller components that allow users to interact with the
 * status of audio playback. 
 * 
 * These include:
 * 1. A seek bar showing the current playback position and allowing the
 * user to seek to a different position.
 * 2. Controls to stop, play, and pause the audio. 
 */

public class AudioControllerBar extends RelativeLayout {

	/**
	 * The pattern wraps at 60 minutes: 3,725,000 ms (1 h 2 min 5 s) shows as 02:05.
	 */
	private SimpleDateFormat dataFormat = new SimpleDateFormat("mm:ss");
	{
		// Positions are durations, so format them without a local time zone offset.
		dataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private TextView audioProgressText;
	private ImageView audioStop;
	private ImageView audioPlayAndPause;
	private ImageView audioLoop;
	protected boolean mAudioLoopEnabled = false;
	
	// Playback position, audio length, and playing status will be controlled by a media player.
	private SeekBar seekBar;

	public AudioControllerBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AudioControllerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioControllerBar(Context context) {
		super(context);
	}

	@Override 
	protected void onFinishInflate() {
		super.onFinishInflate();

		// These views exist only after inflation. Every setter and listener method below
		// dereferences them, so none may be called earlier.
		audioStop = (ImageView)findViewById(R.id.audio_stop);
		audioPlayAndPause = (ImageView)findViewById(R.id.audio_play_pause);
		seekBar = (SeekBar)findViewById(R.id.seekBar);
		audioProgressText = (TextView)findViewById(R.id.audio_text);
		audioLoop = (ImageView)findViewById(R.id.audio_loop);
	}

	/**
	 * Restore the audio controller to a paused state.
	 * @param max The total audio length.
	 * @param pausedPosition The current player's position.
	 * @param loopEnabled true: loop is enabled. false: loop is disabled. 
	 */
	public void resumeAudioController(int pausedPosition, int max, boolean loopEnabled){
		// The max is set first so the position is not clamped to the previous max, and the total
		// text shows the new length.
		setSeekBarMax(max);
		setSeekBarPosition(pausedPosition);
		// false shows the play icon, matching the paused state being restored.
		setPlayAndPauseButton(false);
		setLoopButton(loopEnabled);
	}

	/**
	 * Sets the seek bar and text status to reflect progress into current audio playback.
	 * @param progress Number of milliseconds into overall audio file.
	 */
	public void setSeekBarPosition(int progress) {
		seekBar.setProgress(progress);
		
		// Milliseconds become a UTC date, so 75,000 formats as 01:15.
		String audioCurrentPosInPattern = dataFormat.format(
			new Date(progress)
		);
		
		String audioTotalInPattern = dataFormat.format(
			new Date(seekBar.getMax())
		);
		
		audioProgressText.setText(audioCurrentPosInPattern + " / " + audioTotalInPattern);
	}

	/**
	 * Sets the seek bar maximum value based on the audio length.
	 * @param max Audio length in milliseconds.
	 */
	public void setSeekBarMax(int max) {
		seekBar.setMax(max);
	}

	/**
	 * @return True if the controller bar is visible, false otherwise.
	 */
	public boolean isVisible() {
		return (this.getVisibility() == View.VISIBLE) ? true:false;
	}
	
	/**
	 * Sets the playing/pausing state of audio.
	 * @param playing Set to true if playing, or false if paused.
	 */
	public void setPlayAndPauseButton(boolean playing) {
		// If playing, show the pause icon.
		if(playing){
			audioPlayAndPause.setImageResource(R.drawable.icon_audio_pause);
		}
		else{
			// If paused, show the play icon.
			audioPlayAndPause.setImageResource(R.drawable.icon_audio_play);
		}
	}
	
	public void setLoopButton(boolean enabled){
		// The flag drives isLoopEnabled. The icon alone is not the loop state.
		mAudioLoopEnabled = enabled;
		
		int resId = enabled ? R.drawable.icon_audio_loop_enabled : R.drawable.icon_audio_loop_disabled;
		audioLoop.setImageResource(resId);
	}


	public boolean isLoopEnabled() {
		return mAudioLoopEnabled;
	}

	public void showAudioController(boolean polaroidIsOpen){
	}

	public void moveUpAudioController(){
	}

	public void moveDownAudionController(){
	}

	public void dismissAudioControllerBar()
	{
		// The exit animation is attached, then the bar is hidden at once.
		Animation out = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_up);
		out.reset();
		this.setAnimation(out);
		this.setVisibility(View.GONE);
	}

	public void setOnStopAudioClickListener(onStopAudioClickListener onClickListener){
		audioStop.setOnClickListener(onClickListener);
	}

	public void setOnPlayAndPauseAudioClickListener(onPlayAndPauseAudioClickListener onClickListener){
		audioPlayAndPause.setOnClickListener(onClickListener);
	}

	public void setOnSeekBarChangeListener(onSeekBarChangeListener listener){
		seekBar.setOnSeekBarChangeListener(listener);
	}

	public void setOnLoopClickListener(OnLoopClickListener listener)
	{
		audioLoop.setOnClickListener(listener);
	}
	
	/**
	 * These marker interfaces give each control's listener its own type. They add no methods.
	 */
	public static interface onStopAudioClickListener extends OnClickListener{
	}
	public static interface onPlayAndPauseAudioClickListener extends OnClickListener{
	}
	public static interface onSeekBarChangeListener extends SeekBar.OnSeekBarChangeListener{
	}
	public static interface OnLoopClickListener extends OnClickListener
	{
		
	}

	
}
