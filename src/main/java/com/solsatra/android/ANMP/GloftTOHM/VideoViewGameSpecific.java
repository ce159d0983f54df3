/*
 * Plays one video file full screen with a pause/play button and a close button, and finishes the
 * activity when the video completes, fails or is closed. onCreate sets up the window, the
 * orientation listener, a loading overlay and the controls, then calls prepareVideo before
 * resumeVideo so a VideoView exists before start is called. Playback state (videoView, isPaused,
 * completed, resumePosition) lives in static fields shared by every instance. Window focus changes
 * pause and resume through the same two methods the button uses, and the loading overlay is hidden
 * once the player reports it is prepared.
 */
package com.solsatra.android.ANMP.GloftTOHM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.solsatra.android.ANMP.GloftTOHM.GLUtils.Device;

public class VideoViewGameSpecific extends Activity {
	public static boolean paused;
	private static VideoView videoView;
	private static boolean completed = false;
	public LinearLayout loadingView;
	private static boolean loaded = true;
	private static boolean isPaused = false;
	public static boolean hasWindowFocus = false;
	private static boolean seeking = false;
	/**
	 * Last recorded playback position in milliseconds; reset to 0 whenever the view is released or
	 * a video is prepared.
	 */
	public static int resumePosition;
	private ImageButton pauseButton, closeButton;
	public static Activity currentActivity = null;
	private String videoName;
	public static int[] errorMessages = { R.string.VIDEO_ERROR_EN, R.string.VIDEO_ERROR_FR,
			R.string.VIDEO_ERROR_DE, R.string.VIDEO_ERROR_IT, R.string.VIDEO_ERROR_SP,
			R.string.VIDEO_ERROR_JP, R.string.VIDEO_ERROR_KR, R.string.VIDEO_ERROR_CN,
			R.string.VIDEO_ERROR_BR, R.string.VIDEO_ERROR_RU };
	public int language = 0;
	public static int lastOrientation = -1;
	public static int orientation = lastOrientation;
	OrientationEventListener orientationListener;
	static final String TAG = "VideoViewGameSpecific";
	
	/**
	 * Checks canSeekBackward or canSeekForward according to the direction and returns without
	 * seeking or recording anything if that direction is not allowed. Playing video is paused
	 * around seekTo and then restarted. Paused video is started briefly and paused again.
	 */
	private void seekVideo(int pos) {
		if (videoView != null) {
			pauseButton.setImageResource(R.drawable.pause);

			// A target equal to the current position takes the forward branch.
			if (pos < videoView.getCurrentPosition()) {
				if (!videoView.canSeekBackward())
					return;

				if (!isPaused && videoView.canPause()) {
					videoView.pause();
				}

				videoView.seekTo(pos);

				if (!isPaused && videoView.canPause()) {
					videoView.start();
				}

				// Play briefly so the frame at the new position is shown while paused
				if (isPaused && videoView.canPause()) {
					videoView.start();
					
					try {
						// Blocks the calling thread for 100 ms, and an interruption is ignored;
						// onResume reaches this on the main thread.
						Thread.sleep(100);
					} catch (Exception e) {
					}

					videoView.pause();
				}
			} else {
				if (!videoView.canSeekForward())
					return;

				if (!isPaused && videoView.canPause()) {
					videoView.pause();
				}

				videoView.seekTo(pos);

				if (!isPaused && videoView.canPause()) {
					videoView.start();
				}

				if (isPaused && videoView.canPause()) {
					videoView.start();
					
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}

					videoView.pause();
				}
			}

			// A negative target is stored as 0, for example pos -5 gives resumePosition 0.
			if (pos > 0) {
				resumePosition = pos;
				return;
			}

			resumePosition = 0;
		}
	}

	/**
	 * Must run before showControls, pauseVideo or resumeVideo, since they dereference the buttons;
	 * onCreate calls it before prepareVideo.
	 */
	private void initControls() {
		pauseButton = findViewById(R.id.pause);
		closeButton = findViewById(R.id.close);

		showControls();

		pauseButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// The click toggles on isPaused, so the icon follows the playback state rather
				// than the previous click.
				if (!isPaused) {
					pauseVideo();
					pauseButton.setImageResource(R.drawable.play);
				} else {
					resumeVideo();
					pauseButton.setImageResource(R.drawable.pause);
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				hideControls();
				exitVideo();
			}
		});
	}

	private void exitVideo() {
		stopAndFinish();
	}

	private void stopAndFinish() {
		releaseVideo();
		this.finish();
	}

	/**
	 * The intent extras are read only while videoName is null, so preparing again after a release
	 * reuses the same path. isPaused is set to true so the following resumeVideo call actually
	 * starts playback.
	 */
	private void prepareVideo() {
		completed = false;
		resumePosition = 0;

		if (videoName == null) {
			videoName = getIntent().getStringExtra("video_name");
			language = getIntent().getExtras().getInt("language");

			getIntent().removeExtra("video_name");
			getIntent().removeExtra("language");
		}

		isPaused = true;

		try {
			videoView = findViewById(R.id.surface_view_specific);
			
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer player) {
					// Set before exiting so isVideoCompleted reports true and onWindowFocusChanged
					// does not restart playback.
					completed = true;
					exitVideo();
				}
			});

			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				public boolean onError(MediaPlayer player, int what, int extra) {
					exitVideo();
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// the completion listener.
					return true;
				}
			});

			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				public void onPrepared(MediaPlayer mediaplayer) {
					loadingView.setVisibility(View.GONE);
				}
			});

			videoView.setVideoPath(videoName);

			if (resumePosition != 0)
				seekVideo(resumePosition);
		} catch (Exception e) {
			// If setup throws after the view was found, playback is stopped and the activity
			// finishes instead of showing a broken view.
			if (videoView != null) {
				videoView.stopPlayback();
				videoView = null;
				exitVideo();
			}
		}
	}

	/**
	 * Does nothing when already paused or when no view exists. If the view cannot pause, it is
	 * stopped and dropped, so the next resumeVideo prepares from the start. resumePosition only
	 * moves forward here: stored 5000 with current 3000 stays 5000.
	 */
	private void pauseVideo() {
		if (!isPaused) {
			if (videoView != null) {
				pauseButton.setImageResource(R.drawable.play);

				try {
					if (videoView.canPause()) {
						videoView.pause();
						if (videoView.getCurrentPosition() > resumePosition)
							resumePosition = videoView.getCurrentPosition();

					} else {
						videoView.stopPlayback();
						videoView = null;
						resumePosition = 0;
					}
				} catch (Exception e) {
					resumePosition = 0;
				}

				// Still set when an exception was caught, so the button and focus logic treat
				// playback as paused.
				isPaused = true;
			}
		}
	}

	/**
	 * Clears completed and rebuilds the view if it was released, then starts only when isPaused is
	 * true, so repeated calls do not restart playback.
	 */
	private void resumeVideo() {
		completed = false;
		pauseButton.setImageResource(R.drawable.pause);

		if (videoView == null) {
			prepareVideo();
		}

		if (isPaused) {
			videoView.start();
			videoView.requestFocus();
			isPaused = false;
		}
	}

	/**
	 * Safe to call repeatedly because it does nothing once videoView is null, which lets both
	 * stopAndFinish and onDestroy call it.
	 */
	private void releaseVideo() {
		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
			resumePosition = 0;
		}
	}

	public static boolean isVideoCompleted() {
		return completed;
	}


	public void showControls() {
		pauseButton.setVisibility(View.VISIBLE);
		closeButton.setVisibility(View.VISIBLE);
	}

	class ScreenOrientationListener extends OrientationEventListener {

		ScreenOrientationListener(Context context) {
			super(context);
			this.enable();
		}

		@Override
		public void onOrientationChanged(int degrees) {
			// Orientation handling is skipped when GL2JNILib reports it unsupported or the phone
			// model matches this value.
			if (!GL2JNILib.isChangeOrientationSupported()
					|| Device.getPhoneModel().equals("XT910")) {
				return;
			}
			hideControls();
			updateOrientation(degrees);
			showControls();
		}
	}

	/**
	 * Degrees 45 to 135 select reverse landscape and 225 to 315 select landscape. For any other
	 * angle the previous orientation is kept, so no request is made. For example, 90 gives reverse
	 * landscape and 0 changes nothing. While currentActivity is null after onPause,
	 * lastOrientation still updates but nothing is requested.
	 */
	public void updateOrientation(int degrees) {
		orientation = lastOrientation;

		if (degrees >= 180 - 135 && degrees <= 180 - 45) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		} else if (degrees >= 270 - 45 && degrees <= 270 + 45) {
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		if (orientation != lastOrientation) {
			lastOrientation = orientation;
			if (currentActivity == null)
				return;
			currentActivity.setRequestedOrientation(lastOrientation);
		}
	}

	public void hideControls() {
		pauseButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Broadcasts a stop command to the music service so other audio does not play over the
		// video.
		Intent intent = new Intent("com.android.music.musicservicecommand");
		intent.putExtra("command", "stop");
		sendBroadcast(intent);

		// Window flags and requestWindowFeature must come before setContentView, which Android
		// requires for window features.
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		currentActivity = this;

		orientationListener = new ScreenOrientationListener(this);

		setContentView(R.layout.videoviewspecific);

		LayoutInflater inflater = this.getLayoutInflater();
		
		// The overlay is added on top of the layout and stays visible until onPrepared hides it.
		loadingView = (LinearLayout) inflater.inflate(R.layout.loading, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		if (loadingView != null) {
			this.addContentView(loadingView, params);
			loadingView.setVisibility(View.VISIBLE);
		}
		
		initControls();
		
		prepareVideo();
		resumeVideo();
		
		hasWindowFocus = true;
	}

	protected void onDestroy() {
		orientationListener.disable();
		releaseVideo();
		super.onDestroy();
	}

	/**
	 * Menu is tracked so a long press can follow, search is swallowed, volume keys adjust the
	 * music stream with the system volume UI, and camera returns false so it is not handled here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			event.startTracking();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			((AudioManager) GL2JNILib.context.getSystemService(Context.AUDIO_SERVICE))
					.adjustStreamVolume(AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_RAISE,
							AudioManager.FLAG_SHOW_UI);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			((AudioManager) GL2JNILib.context.getSystemService(Context.AUDIO_SERVICE))
					.adjustStreamVolume(AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_LOWER,
							AudioManager.FLAG_SHOW_UI);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Long presses of every key other than menu and camera are consumed.
	 */
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			return false;
		}

		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_CAMERA) {
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	protected void onPause() {
		super.onPause();
		currentActivity = null;
		paused = true;
	}

	protected void onResume() {
		super.onResume();
		// Seeks back to the stored position when returning to the foreground; a stored position of
		// 0 skips the seek.
		if (resumePosition != 0) {
			seekVideo(resumePosition);
		}
		paused = false;
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * Consumes every touch on the activity itself.
	 */
	public boolean onTouchEvent(MotionEvent motionevent) {
		return true;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// Gaining focus resumes unless the video has completed; losing focus pauses and records
		// the position.
		if (hasFocus) {

			if (!completed) {
				resumeVideo();
			}
		}

		else {

			pauseVideo();
		}
		hasWindowFocus = hasFocus;
	}
}
