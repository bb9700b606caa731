/*
 * Plays one video from a URL on a SurfaceView, under a MediaController, with a blurred thumbnail
 * as background. The video comes either from single-video intent extras or from one entry of a
 * JSON playlist. onCreate takes audio focus, builds the player and sets the title and background.
 * surfaceCreated then loads the source and prepares it asynchronously, and onPrepared sizes the
 * surface, starts playback and unlocks rotation. In a playlist, completion, errors and the
 * next/previous buttons relaunch this activity with a new position extra. finishPlaying is the
 * shared teardown, and isPrepared and mediaPaused tell the callbacks which player calls are
 * allowed.
 */
package com.brinotra.forshared.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Palette.PaletteAsyncListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.MediaController.MediaPlayerControl;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.brinotra.forshared.R;
import com.brinotra.forshared.utils.GlobalUtils;
import com.brinotra.forshared.utils.GoogleLibs;
import com.brinotra.forshared.utils.SmartBitmap;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoviePlayer extends AppCompatActivity implements
        SurfaceHolder.Callback, OnPreparedListener,
        OnBufferingUpdateListener, OnCompletionListener, OnErrorListener,
        MediaPlayerControl, OnAudioFocusChangeListener
{
    private ActionBar actionBar;

    /**
     * playNow is the zero-based playlist index now playing; screenWidth is read once in onCreate,
     * while the activity is held in portrait.
     */
    private int playNow, videoWidth, videoHeight, screenWidth;

    private MediaController controller;

    private MediaPlayer mediaPlayer;

    /**
     * isPrepared becomes true only in onPrepared; mediaPaused marks a pause made when the surface
     * went away, so the next surfaceCreated resumes instead of reloading.
     */
    private boolean mediaPaused, isPlaylist = false, isPrepared;

    private Resources res;

    private ImageView backgroundImage;

    private Window window;

    private AudioManager audioManager;

    private ViewGroup.LayoutParams videoLayout;

    private ProgressBar progressBar;

    private LinearLayout adView;

    private String videoUrl, playlist;

    private Context context;

    private SurfaceView vidSurface;

    private SurfaceHolder vidHolder;

    /**
     * playCount is the playlist length; bufferupdate holds the last buffering percent, 0 until the
     * first update.
     */
    private int playCount = 0, bufferupdate = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_player);
        isPrepared = false;
        context = this;
        res = getResources();
        window = getWindow();

        GlobalUtils globalUtils = new GlobalUtils(this);

        vidSurface = (SurfaceView) findViewById(R.id.surfView);
        vidHolder = vidSurface.getHolder();
        vidHolder.addCallback(this);
        screenWidth = globalUtils.getScreenWidth();

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        actionBar = getSupportActionBar();

        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // If focus is not granted, no player or controller is created and the activity ends
        // through playerError.
        if (audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        {

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);

            // The controller is created here but gets its player and anchor only in onPrepared.
            controller = new MediaController(this);

            // Keep portrait until the video is prepared
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            Intent intent = getIntent();

            if (intent != null)
            {
                adView = (LinearLayout) findViewById(R.id.adView);
                // googleLibs is a static field of MainActivity and may be null, in which case the
                // ad container stays empty and analytics is skipped.
                GoogleLibs googleLibs = MainActivity.googleLibs;

                if (googleLibs != null)
                {
                    googleLibs.admob(adView);
                    googleLibs.analytics();
                }

                playlist = intent.getStringExtra("playlist");

                if (playlist != null)
                {
                    int position = intent.getIntExtra("position", 0);

                    try
                    {
                        isPlaylist = true;
                        // Expects an object whose "list" array holds objects with videoUrl,
                        // videoThumb and videoTitle; a missing key or an out-of-range position
                        // throws JSONException, which ends the activity below.
                        JSONArray array = new JSONObject(playlist).getJSONArray("list");
                        playCount = array.length();
                        playNow = position;
                        JSONObject object = array.getJSONObject(position);
                        videoUrl = object.getString("videoUrl");

                        if (videoUrl != null && !videoUrl.isEmpty())
                        {
                            // The default background is shown first; setThumb replaces it once the
                            // thumbnail loads.
                            setUI(getBitmapLogo());

                            String videoThumb = object.getString("videoThumb");
                            String videoTitle = object.getString("videoTitle");
                            setInfo(videoTitle);
                            setThumb(videoThumb);
                        }
                        else
                        {
                            playerError(res.getString(R.string.general_error, "videoUrl null"));
                        }

                        // Next / previous restart this activity on the neighbouring playlist entry
                        controller.setPrevNextListeners(new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Next on the last entry ends the player; for example, with
                                // playCount 3 and playNow 2, 2 + 1 equals 3, so no relaunch
                                // happens.
                                if (playCount == playNow + 1)
                                {
                                    finishPlaying();

                                    finish();
                                }
                                else
                                {
                                    finishPlaying();

                                    playNow = playNow + 1;
                                    // getIntent returns the intent that started this activity, so
                                    // putExtra overwrites the old position before it is reused for
                                    // the relaunch.
                                    Intent n = getIntent();
                                    n.putExtra("playlist", playlist);
                                    n.putExtra("position", playNow);

                                    finish();

                                    startActivity(n);
                                }
                            }
                        }, new OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // Previous on the first entry, or below it, ends the player
                                // instead of relaunching.
                                if (playNow <= 0)
                                {
                                    finishPlaying();

                                    finish();
                                }
                                else
                                {
                                    finishPlaying();

                                    playNow = playNow - 1;
                                    Intent n = getIntent();
                                    n.putExtra("playlist", playlist);
                                    n.putExtra("position", playNow);
                                    finish();
                                    startActivity(n);
                                }
                            }
                        });
                    }
                    catch (JSONException e)
                    {
                        playerError(res.getString(R.string.general_error, e.toString()));
                    }
                }
                else
                {
                    // Single-video mode reads the URL, thumbnail and title straight from the
                    // intent extras.
                    videoUrl = intent.getStringExtra("videoUrl");

                    if (videoUrl != null && !videoUrl.isEmpty())
                    {
                        setUI(getBitmapLogo());

                        String videoThumb = intent.getStringExtra("videoThumb");
                        String videoTitle = intent.getStringExtra("videoTitle");
                        setInfo(videoTitle);
                        setThumb(videoThumb);
                    }
                    else
                    {
                        playerError(res.getString(R.string.general_error, "videoUrl null"));
                    }
                }
            }
            else
            {
                playerError(res.getString(R.string.general_error, "intent null"));
            }
        }
        else
        {
            playerError(res.getString(R.string.general_error, "Audio Manager not grated"));
        }
    }

    /**
     * A null or empty title leaves the action bar title unchanged.
     */
    private void setInfo(String title)
    {
        if (title != null && !title.isEmpty())
        {
            actionBar.setTitle(title);
        }
    }

    /**
     * Loads the thumbnail through SmartBitmap, whose callback replaces the background; a null
     * bitmap falls back to the default background, and a null or empty URL keeps the one set in
     * onCreate.
     */
    private void setThumb(String url)
    {
        if (url != null && !url.isEmpty())
        {
            SmartBitmap smartBitmap = new SmartBitmap(context, url, new SmartBitmap.onBitmapResponse()
            {
                @Override
                public void onBitmapComplete(Bitmap bitmap, String error)
                {
                    if (bitmap != null)
                    {
                        setUI(bitmap);
                    }
                    else
                    {
                        setUI(getBitmapLogo());
                    }
                }
            });

            smartBitmap.execute();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Any touch shows the controller; returning false leaves the event unconsumed.
        if (!controller.isShowing() && !isFinishing())
        {
            controller.show();
        }

        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Playback can only begin once a surface exists, so loading or resuming starts here rather
        // than in onCreate.
        mediaPlayer();
    }

    /**
     * Has two paths: after a surfaceDestroyed pause it reattaches the display and resumes;
     * otherwise it sets the source and prepares asynchronously, and onPrepared continues from
     * there. An IOException from setDataSource ends the activity.
     */
    private void mediaPlayer()
    {
        try
        {
            mediaPlayer.setDisplay(vidHolder);

            if (mediaPaused)
            {
                mediaPlayer.start();

                mediaPaused = false;
            }
            else
            {
                mediaPlayer.setDataSource(videoUrl);

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mediaPlayer.prepareAsync();
            }

        }
        catch (IOException e)
        {
            playerError(res.getString(R.string.general_error, "Unknow Error"));
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Leaving the screen destroys the surface; the prepared player is paused so that the next
        // surfaceCreated resumes it.
        if (mediaPlayer != null && isPrepared)
        {
            mediaPlayer.pause();
            mediaPaused = true;
        }
    }

    @Override
    public void start()
    {
        // This method and the other MediaPlayerControl methods below serve the controller, which
        // is given this activity only in onPrepared.
        mediaPlayer.start();
    }

    @Override
    public void pause()
    {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration()
    {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition()
    {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos)
    {
        mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying()
    {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage()
    {
        // Returns the value stored by onBufferingUpdate rather than asking the player.
        return bufferupdate;
    }

    @Override
    public boolean canPause()
    {
        // The controller shows pause and both seek controls for every video.
        return true;
    }

    @Override
    public boolean canSeekBackward()
    {
        return true;
    }

    @Override
    public boolean canSeekForward()
    {
        return true;
    }

    @Override
    public int getAudioSessionId()
    {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        bufferupdate = percent;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // In a playlist a finished entry advances by relaunching with playNow + 1, and the last
        // entry ends the player; a single video just ends.
        if (isPlaylist)
        {
            if (playCount == playNow + 1)
            {
                finishPlaying();

                finish();
            }
            else
            {
                playNow = playNow + 1;

                finishPlaying();

                Intent n = getIntent();
                n.putExtra("playlist", playlist);
                n.putExtra("position", playNow);

                finish();

                startActivity(n);
            }
        }
        else
        {
            finishPlaying();

            finish();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        String error = null;

        // The message is chosen from extra, not from what; an extra not listed here gives the
        // unknown error.
        switch (extra)
        {
            case MediaPlayer.MEDIA_ERROR_IO:
                error = res.getString(R.string.media_error_io);
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                error = res.getString(R.string.media_error_malformed);
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                error = res.getString(R.string.media_error_not_valid_for_progressive_playback);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                error = res.getString(R.string.media_error_server_died);
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                error = res.getString(R.string.media_error_timed_out);
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                error = res.getString(R.string.media_error_unsupported);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                error = res.getString(R.string.media_error_unknown);
                break;
            case MediaPlayer.MEDIA_ERROR_SYSTEM:
                error = res.getString(R.string.media_error_2147483648);
                break;
            default:
                error = res.getString(R.string.media_error_unknown);
                break;
        }

        // In a playlist a failing entry is skipped to the next one, and only a failure on the last
        // entry shows the message; for example, with 3 entries an error at position 1 relaunches
        // at 2.
        if (isPlaylist)
        {
            if (playCount == playNow + 1)
            {
                playerError(error);
            }
            else
            {
                playNow = playNow + 1;

                finishPlaying();

                Intent n = getIntent();
                n.putExtra("playlist", playlist);
                n.putExtra("position", playNow);

                finish();

                startActivity(n);
            }
        }
        else
        {
            if (error != null)
            {
                playerError(error);
            }
        }

        // Returning true marks the error handled, so the player does not also call onCompletion.
        return true;
    }

    public void playerError(String error)
    {
        // Shows the message for a long toast and ends the activity.
        Toast.makeText(context, error, Toast.LENGTH_LONG).show();

        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Sizes the surface to the screen width with the height scaled by aspect ratio, e.g. a
        // 1280×720 video with screenWidth 1080 gives height 720/1280 × 1080 = 607.5, cast to 607.
        progressBar.setVisibility(View.GONE);
        videoWidth = mp.getVideoWidth();
        videoHeight = mp.getVideoHeight();
        videoLayout = vidSurface.getLayoutParams();
        videoLayout.width = screenWidth;
        videoLayout.height = (int) (((float) videoHeight / videoWidth) * (float) screenWidth);
        vidSurface.setLayoutParams(videoLayout);

        // The controller is bound only now, so its calls into the MediaPlayerControl methods
        // always reach a prepared player.
        controller.setMediaPlayer(this);
        controller.setAnchorView(vidSurface);
        controller.setEnabled(true);

        mp.start();
        // isPrepared is set after start; from here the pause, teardown and focus branches may act,
        // and rotation is unlocked so onConfigurationChanged can resize.
        isPrepared = true;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        Handler micro = new Handler();

        // The posted show runs after onPrepared returns and is skipped if the activity is
        // finishing or destroyed by then.
        micro.post(new Runnable()
        {
            public void run()
            {
                if (!isFinishing() && !isDestroyed())
                {
                    controller.show();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int k, KeyEvent e)
    {
        boolean handled;

        // Back is consumed here and tears down playback; other keys go to the default handling.
        if (k == KeyEvent.KEYCODE_BACK)
        {
            finishPlaying();

            finish();

            handled = true;
        }
        else
        {
            handled = super.onKeyDown(k, e);
        }

        return handled;
    }

    @Override
    public void onBackPressed()
    {
        // Same teardown as the back key in onKeyDown, for back presses that reach this method.
        finishPlaying();

        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration cnf)
    {
        super.onConfigurationChanged(cnf);

        // Skipped before onPrepared, because videoLayout and the video size are only set there.
        if (isPrepared)
        {
            if (cnf.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                actionBar.hide();
                adView.setVisibility(View.GONE);

                // In landscape the stored screenWidth is used as the height, e.g. a 1280×720
                // video: vp = 1.777…, height 1080, width 1080 × 1.777… = 1920.
                float vp = (float) videoWidth / videoHeight;
                videoLayout.height = screenWidth;
                videoLayout.width = (int) ((screenWidth) * vp);

                vidSurface.setLayoutParams(videoLayout);
            }
            else if (cnf.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                actionBar.show();
                adView.setVisibility(View.VISIBLE);

                // Portrait restores the same size as onPrepared.
                videoLayout.width = screenWidth;
                videoLayout.height = (int) (((float) videoHeight / videoWidth) * (float) screenWidth);
                vidSurface.setLayoutParams(videoLayout);
            }
        }
    }


    public Bitmap getBitmapLogo()
    {
        // Decodes a new bitmap from the resource on every call.
        return BitmapFactory.decodeResource(res, R.drawable.default_background);
    }

    public void setUI(Bitmap b)
    {

        // The blur is applied only on KitKat and later; older devices show the bitmap as it is.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        {
            Bitmap blur = blurImage(b, 25f);
            backgroundImage.setImageBitmap(blur);
        }
        else
        {
            backgroundImage.setImageBitmap(b);
        }

        // Fades the background to half opacity, and fill-after keeps it there once the animation
        // ends.
        AlphaAnimation alphaUp = new AlphaAnimation(1.0f, 0.5f);
        alphaUp.setDuration(1000);
        alphaUp.setFillAfter(true);
        backgroundImage.startAnimation(alphaUp);

        // The palette is built from the unblurred bitmap, and its callback colours the action bar
        // and system bars.
        Palette.from(b).generate(new PaletteAsyncListener()
        {

            @Override
            public void onGenerated(Palette palette)
            {
                // Falls back to black when the palette has no muted swatch.
                int color = palette.getMutedColor(ContextCompat.getColor(context, android.R.color.black));
                int r = Color.red(color);
                int g = Color.green(color);
                int bl = Color.blue(color);
                int a = Color.alpha(color);
                // System bars use the muted color at 90% of its alpha
                int targetalpha = Math.round(a * 0.9f);
                int alphaColor = Color.argb(targetalpha, r, g, bl);
                actionBar.setBackgroundDrawable(new ColorDrawable(color));

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    // Status and navigation bar colours are set only on Lollipop and later.
                    window.setStatusBarColor(alphaColor);
                    window.setNavigationBarColor(alphaColor);
                }
            }
        });
    }

    private Bitmap blurImage(Bitmap src, float r)
    {
        // The output has the source's size in ARGB_8888, matching the four 8-bit channels of U8_4
        // used by the blur script.
        Bitmap outputBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        // A RenderScript context is created and destroyed on each call, so nothing is kept between
        // calls.
        RenderScript renderScript = RenderScript.create(this);

        Allocation tmpIn = Allocation.createFromBitmap(renderScript, src);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);

        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

        theIntrinsic.setInput(tmpIn);
        theIntrinsic.setRadius(r);

        theIntrinsic.forEach(tmpOut);

        // The blur writes into the output allocation, and copyTo moves the pixels back into the
        // bitmap that is returned.
        tmpOut.copyTo(outputBitmap);

        renderScript.destroy();

        return outputBitmap;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Teardown runs again here; repeated calls reach no player because finishPlaying nulls it
        // after release.
        finishPlaying();

        finish();
    }

    /**
     * Shared teardown used by back, completion, errors, focus loss, playlist moves and onDestroy.
     * It hides the controller, stops and resets only a prepared player that is playing, releases
     * any player and nulls it, and abandons audio focus every time.
     */
    private void finishPlaying()
    {

        if (controller != null)
        {
            if (controller.isShowing())
            {
                controller.hide();
            }
        }

        if (mediaPlayer != null)
        {
            if (isPrepared)
            {
                if (mediaPlayer.isPlaying())
                {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }

        removeAudioFocus();
    }

    private boolean removeAudioFocus()
    {
        // Returns true when the system grants giving up focus.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {
        // Short losses pause playback, or lower it to 10% volume when ducking is allowed, and
        // regaining focus restores full volume and restarts playback if stopped. Every branch
        // except permanent loss acts only on a prepared player.
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null && isPrepared)
                {
                    // Undoes a duck.
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    if (!mediaPlayer.isPlaying())
                    {
                        mediaPlayer.start();
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null && isPrepared)
                {
                    if (mediaPlayer.isPlaying())
                    {
                        mediaPlayer.pause();
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null && isPrepared)
                {
                    if (mediaPlayer.isPlaying())
                    {
                        mediaPlayer.setVolume(0.1f, 0.1f);
                    }
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss ends playback and the activity.
                finishPlaying();
                finish();
                break;
        }
    }
}
