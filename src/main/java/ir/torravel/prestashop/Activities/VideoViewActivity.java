/*
 * Plays the video at the "url" extra with standard media controls and shows a wait label and
 * spinner while it prepares. The view is shrunk to one pixel square until the player reports it is
 * prepared, then goes back to wrap-content size. A playback error hides the loading views and
 * shows a dialog, and dismissing it closes the screen. The Close button finishes the activity and
 * the Rotate button switches between portrait and landscape.
 */
package ir.torravel.prestashop.Activities;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import ir.torravel.prestashop.CoreClasses.ToolsCore;
import ir.torravel.prestashop.CoreClasses.Tr;
import ir.torravel.prestashop.R;

public class VideoViewActivity extends AppCompatActivity {
	TextView waitLabel;
	ProgressBar progressBar;
	Button closeButton;
	Button rotateButton;
	VideoView videoView;
	
	private void onErrorDialogDismissed(DialogInterface dialog) {
		finish();
	}
	
	private void onPrepared(MediaPlayer mediaPlayer) {
		waitLabel.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		// Wrap-content lets the view size itself to the video now that its dimensions are known.
		videoView.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
		videoView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
	}
	
	private void onRotateClicked(View v) {
		toggleOrientation();
	}
	
	private boolean onPlaybackError(MediaPlayer mediaPlayer, int what, int extra) {
		waitLabel.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		ToolsCore.showDialogOk(this,
				Tr.trans("Can't play this video."),
				null, dialog -> onErrorDialogDismissed(dialog));
		// Returning true marks the error as handled, so the player does not go on to report
		// completion.
		return true;
	}
	
	private void onCloseClicked(View v) {
		finish();
	}
	
	private void toggleOrientation() {
		int orientation = getResources().getConfiguration().orientation;
		// Any orientation other than portrait, undefined included, switches to portrait.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_view);
		waitLabel = findViewById(R.id.videoViewLabelWait);
		waitLabel.setText(Tr.trans("Please be patient until playing the video."));
		progressBar = findViewById(R.id.videoViewProgressBar);
		closeButton = findViewById(R.id.videoViewButtonClose);
		closeButton.setOnClickListener(view -> onCloseClicked(view));
		rotateButton = findViewById(R.id.videoViewButtonRotate);
		rotateButton.setOnClickListener(view -> onRotateClicked(view));
		Bundle extras = getIntent().getExtras();
		// The extras bundle must carry the "url" string of the video to play.
		assert extras != null;
		String url = extras.getString("url");
		videoView = findViewById(R.id.videoView);
		Uri uri = Uri.parse(url);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(uri);
		videoView.start();
		// The view stays one pixel square while the video loads, and onPrepared restores its size.
		videoView.getLayoutParams().width = 1;
		videoView.getLayoutParams().height = 1;
		videoView.setOnPreparedListener(mediaPlayer -> onPrepared(mediaPlayer));
		videoView.setOnErrorListener((mediaPlayer, what, extra) -> onPlaybackError(mediaPlayer, what, extra));
	}
}
