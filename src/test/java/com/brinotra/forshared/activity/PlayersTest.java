/*
 * Robolectric tests for the music and movie player activities. Each takes either one URL with a
 * title and thumbnail, or a JSON playlist and a position, and the tests check the shown title,
 * pause and resume, audio-focus ducking, finishing at the end, moving to the next item, and the
 * toast for each error. setUp starts the stub servers, builds MainActivity and registers a 3000 ms
 * clip for each of the four preview URLs, so the shadow media player can prepare them. The tests
 * read the activity's private mediaPlayer field to check play state and volume and to raise
 * errors. playToEnd advances the main looper past the clip length so the completion path runs.
 */
package com.brinotra.forshared.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.brinotra.forshared.R;
import com.brinotra.forshared.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device's part, playing media, is Robolectric's media player: each source gets its media info. */
@RunWith(RobolectricTestRunner.class)
public class PlayersTest {
    /**
     * Preview URLs registered with ShadowMediaPlayer in setUp; a URL not registered there cannot
     * be prepared by the shadow player.
     */
    private static final String AUDIO1 = "https://dl.4shared.com/preview/aud00001";
    private static final String AUDIO2 = "https://dl.4shared.com/preview/aud00002";
    private static final String VIDEO1 = "https://dl.4shared.com/preview/vid00001";
    private static final String VIDEO2 = "https://dl.4shared.com/preview/vid00002";
    private Application app;

    @Before
    public void setUp() {
        StubServers.start();
        app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        for (String url : new String[]{AUDIO1, AUDIO2, VIDEO1, VIDEO2}) {
            // MediaInfo takes a duration of 3000 ms and a preparation delay of 0, so each source
            // prepares at once and completes after three seconds of looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    private static MediaPlayer player(Activity activity) {
        // Reads the activity's private field named mediaPlayer; renaming that field breaks every
        // test here.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private static void waitPlaying(Activity activity) throws InterruptedException {
        // Playback starts after asynchronous preparation, so the test waits rather than checking
        // once.
        TestSupport.waitFor("playing", () -> player(activity).isPlaying());
    }

    private static void playToEnd() {
        // Four seconds of looper time is longer than the 3000 ms clip, so the player reaches its
        // end and fires completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /**
     * Builds {"list":[...]} with one object per URL, using the key names the player under test
     * expects. The title is the last path segment, so AUDIO2 gives the title aud00002.
     */
    private static String playlist(String urlKey, String titleKey, String thumbKey, String... urls) throws Exception {
        JSONArray list = new JSONArray();
        // Every thumbnail is left empty; only URL and title matter to these tests.
        for (String url : urls) list.put(new JSONObject().put(urlKey, url).put(titleKey, url.substring(url.lastIndexOf('/') + 1)).put(thumbKey, ""));
        return new JSONObject().put("list", list).toString();
    }

    private MusicPlayer music(Intent intent) {
        // setClass lets a test pass an intent that carries only extras, or reuse the intent the
        // previous player started for its next item.
        return Robolectric.buildActivity(MusicPlayer.class, intent.setClass(app, MusicPlayer.class)).setup().get();
    }

    private MoviePlayer movie(Intent intent) {
        MoviePlayer activity = Robolectric.buildActivity(MoviePlayer.class, intent.setClass(app, MoviePlayer.class)).setup().get();
        SurfaceView surface = activity.findViewById(R.id.surfView);
        // Each surface callback is told the surface exists, so the movie activity can attach its
        // display and start.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return activity;
    }

    @Test
    public void musicPlaysToCompletion() throws Exception {
        MusicPlayer activity = music(new Intent().putExtra("audioUrl", AUDIO1).putExtra("audioTitle", "Summer Song.mp3")
                .putExtra("audioThumb", "https://dl.4shared.com/thumb/aud00001.png"));
        waitPlaying(activity);
        assertEquals("Summer Song.mp3", ((TextView) activity.findViewById(R.id.trackName)).getText().toString());
        activity.pause();
        // pause and start act on the player directly, and isPlaying follows the player's state
        // right away.
        assertFalse(activity.isPlaying());
        activity.start();
        assertTrue(activity.isPlaying());
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Ducking on a transient focus loss and then regaining focus must bring the left volume
        // back to full, 1.0.
        assertEquals(1.0f, shadowOf(player(activity)).getLeftVolume(), 0f);
        playToEnd();
        // A single track ends by finishing the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void musicPlaylistMovesToNextItem() throws Exception {
        MusicPlayer activity = music(new Intent().putExtra("playlist", playlist("audioUrl", "audioTitle", "audioThumb", AUDIO1, AUDIO2)).putExtra("position", 0));
        waitPlaying(activity);
        playToEnd();
        // At the end of a playlist item the player starts itself again with position 1 rather than
        // switching tracks in place.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("position", -1));
        MusicPlayer second = music(next);
        waitPlaying(second);
        assertEquals("aud00002", ((TextView) second.findViewById(R.id.trackName)).getText().toString());
    }

    @Test
    public void musicErrorShowsItsMessage() throws Exception {
        MusicPlayer activity = music(new Intent().putExtra("audioUrl", AUDIO1).putExtra("audioTitle", "x"));
        waitPlaying(activity);
        // The error extra, not the error type, picks the message: MEDIA_ERROR_IO shows
        // media_error_io and closes the player.
        shadowOf(player(activity)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(app.getString(R.string.media_error_io), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // An error code not listed, and a track that cannot be set as the data source.
        MusicPlayer unlisted = music(new Intent().putExtra("audioUrl", AUDIO2).putExtra("audioTitle", "x"));
        waitPlaying(unlisted);
        // An extra of 0 matches none of the listed errors, so the generic unknown-error message is
        // shown.
        shadowOf(player(unlisted)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(app.getString(R.string.media_error_unknown), ShadowToast.getTextOfLatestToast());
        assertTrue(unlisted.isFinishing());
        String missing = "https://dl.4shared.com/preview/nosuch01";
        // setDataSource throws IOException for this URL, so the player closes during startup,
        // which the test waits for, with the input/output message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("unreachable"));
        MusicPlayer unreachable = music(new Intent().putExtra("audioUrl", missing).putExtra("audioTitle", "x"));
        TestSupport.waitFor("closed", unreachable::isFinishing);
        assertEquals(app.getString(R.string.media_error_io), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moviePlaysToCompletion() throws Exception {
        MoviePlayer activity = movie(new Intent().putExtra("videoUrl", VIDEO1).putExtra("videoTitle", "Holiday Video.mp4")
                .putExtra("videoThumb", "https://dl.4shared.com/thumb/vid00001.png"));
        waitPlaying(activity);
        // The movie player shows its title in the support action bar rather than in a text view.
        assertEquals("Holiday Video.mp4", activity.getSupportActionBar().getTitle().toString());
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(player(activity)).getLeftVolume(), 0f);
        // Leaving for another app and coming back destroys and recreates the surface.
        SurfaceView surface = activity.findViewById(R.id.surfView);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // Destroying and recreating the surface, as leaving the app and coming back does, must
            // leave playback running.
            callback.surfaceDestroyed(surface.getHolder());
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue(activity.isPlaying());
        playToEnd();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moviePlaylistMovesToNextItem() throws Exception {
        MoviePlayer activity = movie(new Intent().putExtra("playlist", playlist("videoUrl", "videoTitle", "videoThumb", VIDEO1, VIDEO2)).putExtra("position", 0));
        waitPlaying(activity);
        playToEnd();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, next.getIntExtra("position", -1));
        MoviePlayer second = movie(next);
        waitPlaying(second);
        // The second item's title comes from playlist(), which names it after its URL's last
        // segment.
        assertEquals("vid00002", second.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void movieErrorShowsItsMessage() throws Exception {
        MoviePlayer activity = movie(new Intent().putExtra("videoUrl", VIDEO1).putExtra("videoTitle", "x"));
        waitPlaying(activity);
        // MEDIA_ERROR_TIMED_OUT maps to its own message, and the movie player then closes itself
        // just as the music player does.
        shadowOf(player(activity)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        assertEquals(app.getString(R.string.media_error_timed_out), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        MoviePlayer unlisted = movie(new Intent().putExtra("videoUrl", VIDEO2).putExtra("videoTitle", "x"));
        waitPlaying(unlisted);
        shadowOf(player(unlisted)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(app.getString(R.string.media_error_unknown), ShadowToast.getTextOfLatestToast());
        assertTrue(unlisted.isFinishing());
    }
}
