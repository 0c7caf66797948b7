/*
 * Drives one MediaPlayer through a playlist. onStartCommand turns an action into play, pause, stop
 * or a step; play either resumes the loaded track or calls load, and load prepares asynchronously
 * so that onPrepared starts playback. Completion and errors re-enter the same path, advancing
 * through load or ending in stop and fail. The state field, the playlist's player state and the
 * STATE_CHANGED broadcast change together, only in setState. currentItem and currentPlaylist
 * record what the player actually holds, which can differ from the playlist's current index after
 * setPlaylist swaps lists.
 */
package com.ixvoro.arro04;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it (any bind intent,
 * the START one included), call its members directly, and command it with started intents whose
 * actions its getters return. Every state change is stored in the playlist first and then
 * broadcast, so the receivers and the row indicators read the same state.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Kept private: callers build their intents from the getters, so these strings are spelled out
     * in one place.
     */
    private static final String PLAY_ACTION = "com.ixvoro.arro04.audio.action.PLAY";
    private static final String PAUSE_ACTION = "com.ixvoro.arro04.audio.action.PAUSE";
    private static final String STOP_ACTION = "com.ixvoro.arro04.audio.action.STOP";
    private static final String NEXT_ACTION = "com.ixvoro.arro04.audio.action.NEXT";
    private static final String PREVIOUS_ACTION = "com.ixvoro.arro04.audio.action.PREVIOUS";

    static final String TRACK_INDEX = "com.ixvoro.arro04.extra.TRACK_INDEX";
    /**
     * Read from PLAY intents and echoed in every STATE_CHANGED broadcast.
     */
    static final String PLAYER_TYPE = "com.ixvoro.arro04.extra.PLAYER_TYPE";

    private MediaPlayer player;
    private Playlist playlist;
    // The item loaded in the player, kept apart from the playlist's index, and its playlist.
    private AudioItem currentItem;
    private Playlist currentPlaylist;
    private String nowPlayingText = "";
    /**
     * Starts Stopped, so hasTrack is false and both position and duration are -1 until the first
     * track is prepared.
     */
    private PlayerState state = PlayerState.Stopped;
    private RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Kept across commands: a PLAY intent without the extra reuses the last value.
     */
    private int playerType;
    // No code reads it back: a track the user starts explicitly turns it off.
    private boolean autoResume;

    @Override
    public void onCreate() {
        super.onCreate();
        // One player serves the whole service lifetime; load and stop reuse it through reset, and
        // onDestroy releases it.
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The action is ignored: playTrack binds with the play intent it has just started.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action only reaches the return.
        String action = intent != null ? intent.getAction() : null;
        if (PLAY_ACTION.equals(action)) {
            playerType = intent.getIntExtra(PLAYER_TYPE, playerType);
            // Without the extra, the playlist's current index is used; when that is -1, play
            // starts the first track in play order.
            int index = intent.getIntExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            play(index);
        } else if (PAUSE_ACTION.equals(action)) {
            // Pause only acts from Playing; in Preparing or Stopped the command is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (STOP_ACTION.equals(action)) {
            stop();
        } else if (NEXT_ACTION.equals(action)) {
            if (playlist != null) {
                // If the step lands on the item already loaded, play only updates the index or
                // resumes instead of reloading.
                playlist.next(AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        } else if (PREVIOUS_ACTION.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a killed process does not recreate the service unless new intents
        // arrive.
        return START_NOT_STICKY;
    }

    /** The playlist may be null. Playback does not change. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Brings the playlist and the service in line again; playback does not change. */
    void updatePlaylist() {
        if (playlist != null) {
            // The service's state goes into the playlist, while the repeat mode comes from the
            // playlist.
            playlist.setPlayerState(state);
            repeatMode = playlist.getRepeatMode();
        }
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** POSITION_CHANGED follows once the seek completes. */
    void seekTo(int position) {
        // While preparing or stopped the request is dropped, and no POSITION_CHANGED follows.
        if (hasTrack()) {
            player.seekTo(position);
        }
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    String getPlayAction() {
        return PLAY_ACTION;
    }

    String getPauseAction() {
        return PAUSE_ACTION;
    }

    String getStopAction() {
        return STOP_ACTION;
    }

    String getNextAction() {
        return NEXT_ACTION;
    }

    String getPreviousAction() {
        return PREVIOUS_ACTION;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Never null. */
    PlayerState getPlayerState() {
        return state;
    }

    /** The title of the current item (its uri when it has none); "" without an item. */
    String getNowPlayingText() {
        return nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Milliseconds, or -1 when no track is prepared. */
    int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when unknown. */
    int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A prepared track is loaded: playing or paused. */
    boolean hasTrack() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** The loaded track comes from the network rather than from the assets. */
    boolean isStreaming() {
        // currentItem is set in load before any state can become Playing or Paused, so it is
        // non-null here.
        return hasTrack() && !currentItem.getTrackType().isLocal();
    }

    PlaylistMode getPlaylistMode() {
        // SEQUENTIAL is answered when no playlist is set.
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    /**
     * Resumes the track at index when it is the one paused in the player, else loads it. Index -1
     * (the play button on a list without a current track) starts the first track in play order.
     * The same uri in another screen's playlist is another track: each screen has its own assets.
     */
    private void play(int index) {
        // The first step happens before validation, so a step that leaves the index invalid still
        // ends in the return.
        if (playlist != null && index == -1) {
            playlist.next(AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Example: track 3 of this playlist paused, play(3) calls start and sets Playing; if it is
        // already playing, only the index is set. The same uri in another playlist fails matches
        // and reloads.
        if (hasTrack() && playlist.matches(currentPlaylist) && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        load(index);
    }

    /** Prepares the item at index from the start; onPrepared starts it. */
    private void load(int index) {
        // The index, currentPlaylist and currentItem are all set before the broadcasts, so
        // receivers reading the playlist see the new track.
        playlist.setCurrentIndex(index);
        currentPlaylist = playlist;
        currentItem = playlist.getItem(index);
        String title = currentItem.getTitle();
        nowPlayingText = title != null && title.length() > 0 ? title : currentItem.getUri();
        Intent textIntent = new Intent("com.ixvoro.arro04.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.ixvoro.arro04.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(textIntent);
        broadcast(new Intent("com.ixvoro.arro04.broadcast.TRACK_CHANGED"));
        // Preparing goes out before reset; hasTrack is false from here on, so seeks and position
        // reads are ignored until onPrepared.
        setState(PlayerState.Preparing);
        player.reset();
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.getFolder();
                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty folder uses
                // the uri unchanged.
                String path = folder.length() == 0 ? currentItem.getUri() : folder + "/" + currentItem.getUri();
                AssetFileDescriptor afd = getAssets().openFd(path);
                // The start offset and length select the asset's bytes within the descriptor.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(currentItem.getUri());
            }
            // The stream type is set before prepareAsync, because the player takes it into account
            // while preparing.
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
        }
    }

    private void stop() {
        // reset leaves the player idle and reusable by the next load; stopSelf ends a service that
        // is only started, not bound.
        player.reset();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** Stopped goes out before ERROR, because Stopped clears the title that ERROR sets. */
    private void fail() {
        stop();
        Intent intent = new Intent("com.ixvoro.arro04.broadcast.ERROR");
        // stop does not clear nowPlayingText here, so the message still names the track that
        // failed.
        intent.putExtra("com.ixvoro.arro04.extra.ERROR_MESSAGE", "Unable to play " + nowPlayingText);
        broadcast(intent);
    }

    private void setState(PlayerState newState) {
        // The field, then the playlist, then the broadcast: receivers that read the playlist see
        // the state being announced.
        state = newState;
        if (playlist != null) {
            playlist.setPlayerState(newState);
        }
        Intent intent = new Intent("com.ixvoro.arro04.broadcast.STATE_CHANGED");
        intent.putExtra("com.ixvoro.arro04.extra.STATE", newState.name());
        intent.putExtra(PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        player.start();
        setState(PlayerState.Playing);
    }

    /**
     * ONE_TRACK plays the track again; otherwise the playlist moves on (in shuffled order in
     * SHUFFLE mode). At the end of the list ALL_TRACKS wraps and OFF stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeatMode == RepeatMode.ONE_TRACK) {
            // The player restarts the finished track from the beginning; no STATE_CHANGED is sent
            // because the state stays Playing.
            player.start();
            return;
        }
        if (playlist != null) {
            int index = playlist.getCurrentIndex();
            playlist.next(AdvanceReason.MANUAL);
            int nextIndex = playlist.getCurrentIndex();
            // Example: a one-track list leaves the index at 0; OFF then stops, while ALL_TRACKS
            // loads track 0 again.
            if (playlist.isValidIndex(nextIndex) && (nextIndex != index || repeatMode == RepeatMode.ALL_TRACKS)) {
                load(nextIndex);
                return;
            }
        }
        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so the player does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent("com.ixvoro.arro04.broadcast.POSITION_CHANGED");
        // The position is read once the seek has completed, so it reflects where the player
        // actually landed.
        intent.putExtra("com.ixvoro.arro04.extra.SEEK_POSITION", player.getCurrentPosition());
        broadcast(intent);
    }
}
