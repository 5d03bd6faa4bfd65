/*
 * Runs playback both as a started service driven by action intents and as a bound service that
 * screens query and seek through. PLAY either resumes, plays at once, or waits for a playlist's
 * manager to load the playlist and broadcast PLAYLIST_LOADED. Each play builds a new MediaPlayer
 * and prepares it asynchronously; onPrepared starts it, and onCompletion advances the playlist.
 * Every state change goes through setState, which copies it into the playlist and broadcasts
 * STATE_CHANGED. The binding to AudioCacheService made in onCreate supplies the cached-file
 * lookup.
 */
package com.peltano.cantodelambu.peroxo;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks from the playlist's folder, streams
 * and live streams by URL. It reports its state, the title, seeks and errors as local broadcasts,
 * and at a track's end moves on by the playlist's modes. The playlist managers put the playlists
 * they load in a cache, where a PLAY intent finds its playlist by id. A streamed track that the
 * download cache holds plays from its file.
 */
public class AudioService
        extends Service
        implements MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * These prefixes are joined with names such as PLAY, TRACK_INDEX or STATE_CHANGED, and senders
     * and receivers outside this class must build the same strings.
     */
    private static final String ACTION = "com.peltano.cantodelambu.peroxo.audio.action.";

    private static final String EXTRA = "com.peltano.cantodelambu.peroxo.extra.";

    private static final String BROADCAST = "com.peltano.cantodelambu.peroxo.broadcast.";

    /** Playlists by id; the managers write it from their worker threads. */
    private static final Map<String, Playlist> cache = new HashMap<String, Playlist>();

    /** The track to play once the playlist of a PLAY intent is loaded. */
    public int startIndex;

    /**
     * True while a PLAY waits for its playlist. loadedReceiver plays only if it is still true and
     * clears it, so one load plays only once.
     */
    private boolean autoPlay;

    /**
     * loadedReceiver looks this id up on every PLAYLIST_LOADED, because it does not read the
     * broadcast's contents.
     */
    private String pendingPlaylistId;

    private Playlist playlist;

    /** The track in the player, or null when there is none. */
    private AudioItem currentItem;

    /** True while the current track plays from the network. */
    private boolean streaming;

    private PlaybackState state = PlaybackState.Stopped;

    private MediaPlayer player;

    private LocalBroadcastManager broadcastManager;

    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Until this callback runs, cacheService stays null, and play streams from the network
            // even for cached tracks.
            cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    private final BroadcastReceiver loadedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The manager puts the playlist in the cache before it broadcasts.
            Playlist loaded = getCachedPlaylist(pendingPlaylistId);
            // A PLAYLIST_LOADED for another playlist finds nothing under pendingPlaylistId, so the
            // receiver stays registered and keeps waiting.
            if(loaded != null)
            {
                // It is unregistered once its playlist has arrived, even if setAutoPlay(false)
                // cancelled the play.
                broadcastManager.unregisterReceiver(this);

                if(autoPlay)
                {
                    autoPlay = false;
                    setPlaylist(loaded);
                    // startIndex, not anything in the broadcast, selects the track.
                    play(startIndex);
                }
            }
        }
    };

    static void addToCache(Playlist playlist)
    {
        // Every access locks the map itself, because HashMap is not thread-safe on its own.
        synchronized(cache)
        {
            cache.put(playlist.id, playlist);
        }
    }

    static void removeFromCache(Playlist playlist)
    {
        synchronized(cache)
        {
            cache.remove(playlist.id);
        }
    }

    static Playlist getCachedPlaylist(String id)
    {
        synchronized(cache)
        {
            return cache.get(id);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if needed; the connection callback arrives
        // later.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY, returned below, means the system never restarts the service with a
        // null intent, so intent is non-null here.
        String action = intent.getAction();

        if(getPlayAction().equals(action))
        {
            onPlay(intent);
        }
        else if(getPauseAction().equals(action))
        {
            // PAUSE in any other state is ignored, so a track that is still preparing cannot be
            // paused.
            if(state == PlaybackState.Playing)
            {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if(getStopAction().equals(action))
        {
            stop();
        }
        else if(getPrevAction().equals(action))
        {
            // While stopped they only move the cursor.
            if(playlist != null && playlist.previous() && state != PlaybackState.Stopped)
            {
                // Replays from the new cursor position with a new player.
                play(playlist.currentIndex());
            }
        }
        else if(getNextAction().equals(action))
        {
            if(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) &&
               state != PlaybackState.Stopped)
            {
                play(playlist.currentIndex());
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        release();
        broadcastManager.unregisterReceiver(loadedReceiver);
        unbindService(cacheConnection);

        super.onDestroy();
    }

    private void onPlay(Intent intent)
    {
        // Without TRACK_INDEX, index 0 is used.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");

        // Without PLAYLIST_ID, the playlist the service already holds is used as it is.
        if(playlistId != null)
        {
            // The playlist the service holds needs no load.
            Playlist cached = (playlist != null && playlistId.equals(playlist.id))
                    ? playlist
                    : getCachedPlaylist(playlistId);
            if(cached == null)
            {
                // The playlist is loaded first and played when its manager reports it loaded.
                pendingPlaylistId = playlistId;
                startIndex = index;
                setAutoPlay(true);

                // The action is the manager's own prefix plus broadcast.PLAYLIST_LOADED. Adding
                // DEFAULT lets a broadcast that carries that category match; one carrying no
                // category matches either way.
                IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX") +
                                                       "broadcast.PLAYLIST_LOADED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(loadedReceiver, filter);

                // The load is started only after the receiver is registered, so a load that
                // finishes at once is not missed.
                try
                {
                    ((PendingIntent)intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
                }
                catch(PendingIntent.CanceledException e)
                {
                    // No load will come.
                    setAutoPlay(false);
                }
                return;
            }

            // From here on, a playlist found in the service or in the cache takes the same path.
            setPlaylist(cached);
        }

        // Play on the paused track resumes it.
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // The player resumes only when it is paused on the very track requested. For example, PLAY
        // of index 2 while paused on index 2 resumes at the paused position, while PLAY of index 3
        // restarts through play.
        if(state == PlaybackState.Paused && AudioItem.areSameTrack(item, currentItem))
        {
            player.start();
            setState(PlaybackState.Playing);
        }
        else
        {
            play(index);
        }
    }

    /**
     * Prepares the playlist's track at index from its start; it plays once prepared.
     */
    private void play(int index)
    {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // When there is no playlist or getItem gives null, nothing changes, not even the track
        // already playing.
        if(item == null)
        {
            return;
        }

        // The old player is released before the cursor moves, so the previous track stops even if
        // preparing the new one fails.
        release();
        playlist.setCurrentIndex(index);
        currentItem = item;

        // A streamed track whose download is complete plays from its file.
        String path = item.uri;
        streaming = item.isStreamed();
        if(streaming && cacheService != null && cacheService.isCached(item.uri))
        {
            path = cacheService.getPath(item.uri);
            // A track played from a local file counts as not streaming, which isStreaming reports
            // to clients.
            streaming = false;
        }

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        // Preparing is broadcast before any data source is set, so clients see it even when fail()
        // then moves straight to Stopped.
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                                               .putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));

        try
        {
            if(item.isAsset())
            {
                // Asset tracks ignore path and the cache and open Playlist.folder + "/" + uri from
                // the assets; for example, folder songs with uri a.mp3 gives songs/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(Playlist.folder + "/" + item.uri);
                try
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally
                {
                    // setDataSource has taken what it needs, so the descriptor can be closed once
                    // it returns; the finally closes it on failure too.
                    afd.close();
                }
            }
            else
            {
                player.setDataSource(path);
            }

            // Preparation ends in onPrepared or onError; until then getDuration and getPosition
            // return -1.
            player.prepareAsync();
        }
        catch(IOException e)
        {
            // A failure to open or set the source is reported the same way as a playback error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // When advance reports no next track, the service stops itself.
        if(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
        {
            play(playlist.currentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops on a track that cannot be played and reports it after the Stopped state, which clears
     * the screen's title.
     */
    private void fail()
    {
        // The title is read first because stop clears currentItem.
        String title = currentItem.title;

        stop();
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "ERROR")
                                               .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title)));
    }

    private void stop()
    {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);

        // stopSelf ends the started service; clients still bound keep it alive until they unbind.
        stopSelf();
    }

    private void release()
    {
        if(player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state)
    {
        this.state = state;
        if(playlist != null)
        {
            // The playlist gets the same value as getState, so anyone holding the playlist can
            // read the state from it.
            playlist.playbackState = state;
        }

        broadcastManager.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
                                               .putExtra(EXTRA + "STATE", state.name()));
    }

    /** The player has a duration and a position only once prepared. */
    private boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    ////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////// Bound clients

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getPrevAction()
    {
        return ACTION + "PREV";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    /**
     * False cancels the play that waits for a playlist to load.
     */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // Without a playlist, the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public boolean isPreparing()
    {
        return state == PlaybackState.Preparing;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean hasTrack()
    {
        return currentItem != null;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /** The current track's title, or the no_track text. */
    public String getTitle()
    {
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    /** True for a track played from the network. */
    public boolean isStreaming()
    {
        // currentItem is checked too, because streaming keeps its last value after stop clears the
        // track.
        return currentItem != null && streaming;
    }

    /** In ms; -1 until the track is prepared. */
    public int getDuration()
    {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** In ms; -1 until the track is prepared. */
    public int getPosition()
    {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track to position, in ms.
     */
    public void seekTo(int position)
    {
        if(isPrepared())
        {
            // This is ignored while preparing or stopped. A seek broadcasts POSITION_CHANGED with
            // the requested position, not the position the player actually reaches.
            player.seekTo(position);
            broadcastManager.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                                                   .putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }
}
