/*
 * Plays one audio stream from a URL in a full-screen activity, either a single track passed as
 * intent extras or one entry of a JSON playlist. onCreate requests audio focus first, and only
 * when it is granted builds the MediaPlayer and MediaController, reads the track data and calls
 * setThumb. setThumb paints the UI and then calls mediaPlayer() to prepare the stream
 * asynchronously, and onPrepared starts playback and binds the controller to this activity's
 * MediaPlayerControl methods. Moving between playlist tracks finishes this activity and relaunches
 * it with the same intent and a new "position" extra, and the exit paths call finishPlaying, which
 * releases the player and abandons focus.
 */
package com.brinotra.forshared.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinotra.forshared.R;
import com.brinotra.forshared.utils.GoogleLibs;
import com.brinotra.forshared.utils.SmartBitmap;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicPlayer extends AppCompatActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaController.MediaPlayerControl, AudioManager.OnAudioFocusChangeListener {

	private boolean isPlaylist = false;
	/**
	 * Number of entries in the playlist's "list" array; together with playNow, the zero-based
	 * index now playing, it decides whether "next" advances or closes, e.g. playCount 3 and
	 * playNow 2 is the last track.
	 */
	private int playCount;
	private int playNow;
	/**
	 * Raw playlist JSON, kept so it can be put back into the relaunch intent along with the new
	 * position.
	 */
	private String playlist;

	private AudioManager audioManager;

	private MediaPlayer mediaPlayer;
	private MediaController controller;
	/**
	 * Last percentage reported by onBufferingUpdate, handed to the controller through
	 * getBufferPercentage.
	 */
	private int bufferupdate = 0;
	/**
	 * Set only in onPrepared; finishPlaying and the focus handler check it before calling
	 * isPlaying, start, pause or setVolume on the player.
	 */
	private boolean isPrepared = false;

	private String audioUrl;

	private ProgressBar progressBar;
	private LinearLayout mediaContent;
	private ImageView backgroundImage;
	private ImageView trackImage;
	private TextView trackName;

	private ActionBar actionBar;

	private Context context;
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_player);
		context = this;
		res = getResources();

		backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
		mediaContent = (LinearLayout) findViewById(R.id.mediaContent);
		trackImage = (ImageView) findViewById(R.id.trackImage);
		trackName = (TextView) findViewById(R.id.trackName);
		LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Asks for permanent music focus; if it is refused, no player or controller is built and
		// playerError closes the activity.
		int request = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (request == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);

			// back key while the controller is shown closes the player
			controller = new MediaController(this){
				// Finishing happens first, but the key event still goes on to the controller's own
				// handling.
				@Override
				public boolean dispatchKeyEvent(KeyEvent event) {
					if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						finishPlaying();
						finish();
					}
					return super.dispatchKeyEvent(event);
				}
			};

			// Shared instance held statically by MainActivity; when it is null, ads and analytics
			// are skipped and playback goes on.
			GoogleLibs googleLibs = MainActivity.googleLibs;
			if (googleLibs != null) {
				googleLibs.admob(adView);
				googleLibs.analytics();
			}

			Intent intent = getIntent();
			if (intent != null) {
				playlist = intent.getStringExtra("playlist");
				if (playlist != null) { //playlist mode on
					// Position defaults to 0; an index outside the array makes getJSONObject
					// throw, which lands in the JSONException catch below.
					int position = intent.getIntExtra("position", 0);
					try {
						isPlaylist = true;
						// Expected shape is
						// {"list":[{"audioUrl":…,"audioThumb":…,"audioTitle":…},…]}; getString
						// throws on a missing key, so a missing thumb or title also ends in
						// playerError.
						JSONArray jsonArray = new JSONObject(playlist).getJSONArray("list");
						playCount = jsonArray.length();
						playNow = position;

						JSONObject data = jsonArray.getJSONObject(position);
						audioUrl		= data.getString("audioUrl");
						if (audioUrl == null || audioUrl.isEmpty()) {
							playerError(res.getString(R.string.general_error, "audioUrl null"));
						} else {
							String audioThumb	= data.getString("audioThumb");
							String audioTitle	= data.getString("audioTitle");
							setInfo(audioTitle);
							setThumb(audioThumb);
						}

						// On the last entry (playCount 3, playNow 2) this closes the player;
						// otherwise it increments the index, finishes this activity and starts a
						// new one with the updated extras.
						controller.setPrevNextListeners(new View.OnClickListener() { //next
							@Override
							public void onClick(View v) {
								if (playCount == playNow+1) {
									finishPlaying();
									finish();
								} else {
									finishPlaying();
									playNow += 1;
									Intent intent = getIntent();
									intent.putExtra("playlist", playlist);
									intent.putExtra("position", playNow);
									finish();
									startActivity(intent);
								}
							}
						}, new View.OnClickListener() { //previous
							@Override
							public void onClick(View v) {
								// At index 0 "previous" closes the player instead of wrapping to
								// the end of the list.
								if (playNow <= 0) {
									finishPlaying();
									finish();
								} else {
									finishPlaying();
									playNow -= 1;
									Intent intent = getIntent();
									intent.putExtra("playlist", playlist);
									intent.putExtra("position", playNow);
									finish();
									startActivity(intent);
								}

							}
						});

					} catch (JSONException e) {
						playerError(res.getString(R.string.general_error, e.toString()));
					}
				} else { //playlist mode off
					// Single-track mode reads the URL, thumbnail and title directly as intent
					// extras.
					audioUrl = intent.getStringExtra("audioUrl");
					if (audioUrl == null || audioUrl.isEmpty()) {
						playerError(res.getString(R.string.general_error, "audioUrl null"));
					} else {
						setUI(getBitmapLogo());
						String audioThumb	= intent.getStringExtra("audioThumb");
						String audioTitle	= intent.getStringExtra("audioTitle");
						setInfo(audioTitle);
						setThumb(audioThumb);
					}
				}
			} else {
				playerError(res.getString(R.string.general_error, "intent null"));
			}
		} else {
			playerError(res.getString(R.string.general_error, "Audio Manager not grated"));
		}
	}

	//============================ media player ===================================

	private void setInfo(final String audioTitle) {
		// A null or empty title hides the track name and leaves the action bar title as it was.
		if (audioTitle == null || audioTitle.isEmpty()) { //no title
			trackName.setVisibility(View.GONE);
		} else {
			trackName.setText(audioTitle);
			actionBar.setTitle(audioTitle);
		}
	}

	/**
	 * The default background is shown first in both branches; with a thumbnail URL, preparation
	 * starts only in the SmartBitmap callback, after the load has finished, and a null bitmap
	 * keeps the default image.
	 */
	private void setThumb(String audioThumb) {
		if (audioThumb == null || audioThumb.isEmpty()) {
			setUI(getBitmapLogo());
			mediaPlayer();
		} else {
			setUI(getBitmapLogo());
			SmartBitmap smartBitmap = new SmartBitmap(context, audioThumb, new SmartBitmap.onBitmapResponse() {
				@Override
				public void onBitmapComplete(Bitmap bitmap, String error) {
					if (bitmap != null) {
						setUI(bitmap);
					}
					mediaPlayer();
				}
			});
			smartBitmap.execute();
		}
	}

	/**
	 * Sets the source and prepares asynchronously, so onPrepared or onError follows later on the
	 * player's callbacks.
	 */
	private void mediaPlayer() {
		if (audioUrl == null || audioUrl.isEmpty() || mediaPlayer == null) {
			playerError(res.getString(R.string.general_error, "Data error"));
			finishPlaying();
			finish();
		} else {
			try {
				mediaPlayer.setDataSource(audioUrl);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepareAsync();
			} catch (IOException e){
				// An IOException is routed to onError with MEDIA_ERROR_IO as the extra, so it gets
				// the IO message in single mode or a skip in playlist mode.
				onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// A timeout of 0 keeps the controller visible until it is hidden explicitly; any
			// failure here is only logged.
			controller.show(0); //show media controller
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	//============================ MediaController ===================================

	@Override
	public void start() {
		// These controls forward straight to the player; the controller reaches them only after
		// onPrepared passes this activity to setMediaPlayer.
		mediaPlayer.start();
	}

	@Override
	public void pause() {
		mediaPlayer.pause();
	}

	@Override
	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		mediaPlayer.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// Reports the last buffered percentage rather than querying the player.
		return bufferupdate;
	}

	@Override
	public boolean canPause() {
		// These three return true unconditionally, so the controller always offers pause and both
		// seek directions.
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
	public int getAudioSessionId() {
		return mediaPlayer.getAudioSessionId();
	}

	//============================ Listeners ===================================

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		bufferupdate = percent;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// In a playlist, completion advances exactly like the "next" button and closes after the
		// last entry; a single track just closes.
		if (isPlaylist) {
			if (playCount == playNow+1) {
				finishPlaying();
				finish();
			} else {
				playNow += 1;
				finishPlaying();
				Intent intent = getIntent();
				intent.putExtra("playlist", playlist);
				intent.putExtra("position", playNow);
				finish();
				startActivity(intent);
			}
		} else {
			finishPlaying();
			finish();
		}
	}

	/**
	 * The switch reads extra, not what. Unlisted codes give the unknown error. In playlist mode a
	 * failing track is skipped without a message. In single mode the message is shown and the
	 * activity closes. Returning true stops MediaPlayer from also calling onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Every case, the default included, assigns msg.
		String msg = null;
		switch (extra) {
			case MediaPlayer.MEDIA_ERROR_IO:
				msg = res.getString(R.string.media_error_io);
				break;
			case MediaPlayer.MEDIA_ERROR_MALFORMED:
				msg = res.getString(R.string.media_error_malformed);
				break;
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
				msg = res.getString(R.string.media_error_not_valid_for_progressive_playback);
				break;
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				msg = res.getString(R.string.media_error_server_died);
				break;
			case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
				msg = res.getString(R.string.media_error_timed_out);
				break;
			case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
				msg = res.getString(R.string.media_error_unsupported);
				break;
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				msg = res.getString(R.string.media_error_unknown);
				break;
			case MediaPlayer.MEDIA_ERROR_SYSTEM:
				msg = res.getString(R.string.media_error_2147483648);
				break;
			default:
				msg = res.getString(R.string.media_error_unknown);
				break;
		}

		if (isPlaylist) {
			if (playCount == playNow+1) {
				finishPlaying();
				finish();
			} else {
				playNow += 1;
				finishPlaying();
				Intent intent = getIntent();
				intent.putExtra("playlist", playlist);
				intent.putExtra("position", playNow);
				finish();
				startActivity(intent);
			}
		} else {
			if (msg != null) {
				playerError(msg);
			}
		}
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Hides the loading spinner, then binds the controller to this activity and anchors it to
		// the media content layout before starting playback.
		progressBar.setVisibility(View.GONE);
		controller.setMediaPlayer(this);
		controller.setAnchorView(mediaContent);
		controller.setEnabled(true);
		mediaPlayer.start();
		// Set after start(), so cleanup and focus handling treat the player as prepared from here
		// on.
		isPrepared = true;
		try {
			controller.show(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back stops playback and closes; returning true consumes the key so the framework does
		// not handle it again.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishPlaying();
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		finishPlaying();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;
		switch (id) {
			// The up arrow enabled in onCreate closes the player like the back key.
			case android.R.id.home:
				finishPlaying();
				finish();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	//============================ utils ===================================

	public void playerError(String msg) {
		// Shows a long toast and finishes; the player itself is released later, when onDestroy
		// calls finishPlaying.
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
		finish();
	}

	//============================ UI ===================================

	public void setUI(Bitmap bitmap) {
		// From KitKat on, the background is a blurred copy at radius 25; older versions show the
		// image unblurred.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Bitmap backgroundBitmap = blurImage(bitmap, 25f);
			backgroundImage.setImageBitmap(backgroundBitmap);
		} else {
			backgroundImage.setImageBitmap(bitmap);
		}
		// Fades the background to half opacity over one second, and fillAfter keeps it at 0.5
		// afterwards.
		AlphaAnimation alphaAnim = new AlphaAnimation(1.0F, 0.5F);
		alphaAnim.setDuration(1000);
		alphaAnim.setFillAfter(true);
		backgroundImage.startAnimation(alphaAnim);

		// The foreground artwork is the same bitmap cropped to a circle.
		trackImage.setImageBitmap(circleCroop(bitmap));

		// tint action bar and system bars with the muted color of the image
		Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
			@Override
			public void onGenerated(Palette palette) {
				// Falls back to black when the palette has no muted swatch.
				int mutedColor = palette.getMutedColor(ContextCompat.getColor(context, android.R.color.black));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					trackName.setTextAppearance(android.R.style.TextAppearance_Material_Large_Inverse);
				} else {
					trackName.setTextAppearance(context, android.R.style.TextAppearance_Large_Inverse);
				}
				// Keeps the RGB and scales alpha to 90%, e.g. an opaque 255 becomes
				// Math.round(229.5) = 230.
				int mutedColorLight = Color.argb(
						Math.round(Color.alpha(mutedColor) * 0.90f),
						Color.red(mutedColor),
						Color.green(mutedColor),
						Color.blue(mutedColor)
				);
				actionBar.setBackgroundDrawable(new ColorDrawable(mutedColor));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(mutedColorLight);
					getWindow().setNavigationBarColor(mutedColorLight);
				}
			}
		});
	}

	public Bitmap getBitmapLogo() {
		// Decodes the default background again on each call; it is used when no thumbnail exists
		// or before one loads.
		return BitmapFactory.decodeResource(res, R.drawable.default_background);
	}

	//============================ effects ===================================

	private Bitmap blurImage(Bitmap image, float radius) {
		// Output has the same size as the input with 4 bytes per pixel, matching the U8_4 element
		// the blur script is created with.
		Bitmap output = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		RenderScript renderScript = RenderScript.create(this);
		Allocation allocationOrig = Allocation.createFromBitmap(renderScript, image);
		Allocation allocationOut = Allocation.createFromBitmap(renderScript, output);
		ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
		scriptIntrinsicBlur.setInput(allocationOrig);
		scriptIntrinsicBlur.setRadius(radius);
		scriptIntrinsicBlur.forEach(allocationOut);
		allocationOut.copyTo(output);
		// The RenderScript context is destroyed only after the result has been copied into the
		// output bitmap.
		renderScript.destroy();
		return output;
	}

	// crops the bitmap to a circle
	public Bitmap circleCroop(Bitmap bitmap) {
		// The circle has radius width/2 at the centre, e.g. a 200x100 bitmap gives radius 100 at
		// (100,50), cut off at the top and bottom edges.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true); 
		// Clears to fully transparent so the area outside the circle stays transparent.
		canvas.drawARGB(0, 0, 0, 0); 
		canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2, bitmap.getWidth()/2, paint);
		// SRC_IN keeps bitmap pixels only where the circle was drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	//============================ Android ===================================

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the player and focus when the activity is destroyed by any route.
		finishPlaying();
		finish();
	}

	/**
	 * Can run more than once: the controller is hidden only when showing, and the player is nulled
	 * after release, so later calls skip it.
	 */
	private void finishPlaying() {
		if (controller!=null && controller.isShowing()) {
			controller.hide();
		}
		if (mediaPlayer != null) {
			// Stop and reset only when the player is prepared and playing; release runs in every
			// case.
			if (isPrepared && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		removeAudioFocus();
	}

	private boolean removeAudioFocus() {
		// Returns true when the system reports the focus release as granted.
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				// resume playback
				// and undo a duck
				if (mediaPlayer != null && isPrepared) mediaPlayer.setVolume(1.0f, 1.0f);
				// Restarts playback after a transient loss, but only when a prepared player exists
				// and is not already playing.
				if (mediaPlayer != null && isPrepared && !mediaPlayer.isPlaying()) mediaPlayer.start();
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				// Lost focus for an unbounded amount of time: stop playback and release media player
				finishPlaying();
				finish();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus for a short time, but we have to stop
				// playback. We don't release the media player because playback
				// is likely to resume
				if (mediaPlayer != null && isPrepared && mediaPlayer.isPlaying()) mediaPlayer.pause();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Lost focus for a short time, but it's ok to keep playing
				// at an attenuated level
				if (mediaPlayer != null && isPrepared && mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
				break;
		}
	}
}
