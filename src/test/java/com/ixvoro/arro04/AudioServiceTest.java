/*
 * Exercises AudioService under Robolectric through the same intents the screens send. setUp builds
 * screen 74333's playlist from its four resource arrays and gives each asset a fake duration in
 * ShadowMediaPlayer. It then binds the service and hands it the playlist. Each test sends an
 * action through onStartCommand and idles the main looper so the service's queued work and
 * broadcasts finish. It then reads the result back from the service, from the shared Playlist
 * (which the service writes its state and repeat mode into) and from the ordered list of recorded
 * broadcasts.
 */
package com.ixvoro.arro04;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Drives AudioService with the intents the screens send, on screen 74333's three asset tones. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The Robolectric application; its shadow records every broadcast the service sends during a
     * test, and nothing clears that list.
     */
    private Application context;
    /**
     * Shared with the service, which writes its player state and repeat mode back into it; the
     * tests assert on both.
     */
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // The name's part before the slash is the asset folder that source() reads through
        // getFolder().
        playlist = new PlaylistBuilder(context).setName("Audio74333/playlist_478678_503402_74333")
                .setTracks(context, R.array.Audio74333_track_files, R.array.Audio74333_track_titles,
                        R.array.Audio74333_track_descriptions, R.array.Audio74333_track_types)
                .build();
        // The service hands MediaPlayer the asset's descriptor and offset inside the package;
        // keyed by that offset, track i lasts (i + 1) seconds and prepares at once.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Track i lasts 1000 * (i + 1) ms with no preparation delay, so index 1 reports the 2000
        // ms the first test expects.
        for (int i = 0; i < playlist.size(); i++) {
            ShadowMediaPlayer.addMediaInfo(source(playlist, i), new ShadowMediaPlayer.MediaInfo(1000 * (i + 1), 0));
        }
        // Bound the way the screens bind in onStart.
        Intent bind = new Intent("com.ixvoro.arro04.audio.action.START", null, context, AudioService.class);
        // The same player-type extra the screens put on their intents; play() repeats it.
        bind.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
        // create() runs the service's onCreate before it is bound.
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The tests drive the instance the binder hands out, as the screens do, and not the
        // controller's object.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).getService();
        // setPlaylist is always followed by updatePlaylist here; the second-screen test repeats
        // the same pair when it swaps lists.
        service.setPlaylist(playlist);
        service.updatePlaylist();
    }

    /**
     * Opens the same asset the service would open, at folder/uri, and builds its DataSource from
     * descriptor, start offset and length. With the transform from setUp this gives the key under
     * which media info or an exception was registered.
     */
    private DataSource source(Playlist list, int index) throws IOException {
        AssetFileDescriptor afd = context.getAssets().openFd(list.getFolder() + "/" + list.getItem(index).getUri());
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        return source;
    }

    /**
     * Flags 0 and start id 1; idling afterwards lets every broadcast the action triggers be
     * recorded before the caller asserts.
     */
    private void send(String action) {
        service.onStartCommand(new Intent(action, null, context, AudioService.class), 0, 1);
        ShadowLooper.idleMainLooper();
    }

    /**
     * TRACK_INDEX selects the playlist row, as the screens' play buttons do.
     */
    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, context, AudioService.class);
        intent.putExtra("com.ixvoro.arro04.extra.TRACK_INDEX", index);
        intent.putExtra("com.ixvoro.arro04.extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    private void playToEnd() {
        // Moves the main looper clock 1 ms past the current duration, for example 2001 ms for
        // track 1, so the fake player completes. The service's completion handling then runs
        // within the same idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() + 1));
    }

    private List<Intent> broadcasts() {
        return shadowOf(context).getBroadcastIntents();
    }

    /**
     * Only STATE_CHANGED broadcasts count, in sending order, so the asserted lists check the
     * sequence as well as the final state.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts()) {
            if ("com.ixvoro.arro04.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                states.add(intent.getStringExtra("com.ixvoro.arro04.extra.STATE"));
            }
        }
        return states;
    }

    private int indexOfCurrentItem() {
        return playlist.indexOf(service.getCurrentItem());
    }

    @Test
    public void playPreparesTheTrackAndBroadcastsPreparingThenPlaying() {
        // After play(1), broadcast 0 is the now-playing text and broadcast 1 is TRACK_CHANGED; the
        // state changes follow.
        play(1);

        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getDuration());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Tone 2 (74333)", service.getNowPlayingText());
        Intent text = broadcasts().get(0);
        assertEquals("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED", text.getAction());
        assertEquals("Tone 2 (74333)", text.getStringExtra("com.ixvoro.arro04.extra.NOW_PLAYING_TEXT"));
        assertEquals("com.ixvoro.arro04.broadcast.TRACK_CHANGED", broadcasts().get(1).getAction());
    }

    @Test
    public void pauseHoldsTheTrackWhichPlayResumesAndStopUnloads() {
        play(0);
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertTrue(service.hasTrack());

        // A seek while paused is reported, as the context menu's "reset position" needs.
        service.seekTo(0);
        ShadowLooper.idleMainLooper();
        Intent position = broadcasts().get(broadcasts().size() - 1);
        assertEquals("com.ixvoro.arro04.broadcast.POSITION_CHANGED", position.getAction());
        assertEquals(0, position.getIntExtra("com.ixvoro.arro04.extra.SEEK_POSITION", -1));

        play(0);
        send(service.getStopAction());

        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        assertTrue(service.isStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(PlayerState.Stopped, playlist.getPlayerState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theSameFileOfAnotherScreenIsLoadedNotResumed() throws IOException {
        Playlist other = new PlaylistBuilder(context).setName("Audio74341/playlist_478678_503402_74341")
                .setTracks(context, R.array.Audio74341_track_files, R.array.Audio74341_track_titles,
                        R.array.Audio74341_track_descriptions, R.array.Audio74341_track_types)
                .build();
        ShadowMediaPlayer.addMediaInfo(source(other, 0), new ShadowMediaPlayer.MediaInfo(5000, 0));
        play(0);
        send(service.getPauseAction());

        // Both screens ship a tone1.wav; a screen plays its row the way playTrack does.
        service.setPlaylist(other);
        service.updatePlaylist();
        service.setAutoResume(false);
        play(0);

        assertSame(other.getItem(0), service.getCurrentItem());
        assertEquals(5000, service.getDuration());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Preparing", "Playing"), states());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() {
        // The play button sends the current index, -1 on a fresh list: the first track starts.
        play(playlist.getCurrentIndex());
        assertEquals(0, indexOfCurrentItem());
        send(service.getNextAction());
        assertEquals(1, indexOfCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getPreviousAction());
        assertEquals(0, indexOfCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        service.setRepeatMode(RepeatMode.OFF);
        play(1);
        playToEnd();
        assertEquals(2, indexOfCurrentItem());
        assertTrue(service.isPlaying());
        playToEnd();
        assertTrue(service.isStopped());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        play(2);
        playToEnd();
        assertEquals(0, indexOfCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        playToEnd();
        assertEquals(0, indexOfCurrentItem());
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals(RepeatMode.ONE_TRACK, playlist.getRepeatMode());
    }

    @Test
    public void aFailingDataSourceEndsInStoppedThenError() throws IOException {
        // Makes the fake player throw when handed track 1's source, so preparation fails.
        ShadowMediaPlayer.addException(source(playlist, 1), new IOException("unreadable"));

        play(1);

        // A failed start reports Stopped after Preparing, then an ERROR broadcast naming the
        // track's title; the duration reads -1.
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        Intent error = broadcasts().get(broadcasts().size() - 1);
        assertEquals("com.ixvoro.arro04.broadcast.ERROR", error.getAction());
        assertEquals("Unable to play Tone 2 (74333)", error.getStringExtra("com.ixvoro.arro04.extra.ERROR_MESSAGE"));
        assertEquals(-1, service.getDuration());
    }
}
