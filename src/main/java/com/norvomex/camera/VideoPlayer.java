/*
 * Plays one video file in a VideoView with standard media controls and closes at once when no path
 * was passed.
 */
package com.norvomex.camera;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video file whose path PhoneMediaActivity passes as the String extra "uri".
 */
public class VideoPlayer extends Activity {

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		String path = getIntent().getStringExtra("uri");
		if (path == null) {
			finish();
			return;
		}
		videoView = (VideoView) findViewById(R.id.video_player_view);
		MediaController controller = new MediaController(this);
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setVideoPath(path);
		videoView.requestFocus();
		videoView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// videoView stays null when onCreate finished early, so this check covers that path.
		if (videoView != null) {
			videoView.pause();
		}
	}
}
