package com.peltano.cantodelambu.peroxo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button found in onCreate, and
 * refreshPlaylistAdapter passes this activity to the PlaylistAdapter constructor for its row
 * selection and context menu callbacks.
 */
public class Audio474211
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.OnRowSelectedListener,
                   PlaylistAdapter.OnRowContextMenuListener
{
    private static boolean defaultEnabled = true;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Read from a string resource, so the reported title follows the device locale.
        return getString(R.string.Audio474211_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper, passing "material" through unchanged.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Returned exactly as read from the array resource, without filtering.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // onCreate calls recyclerView.setHasFixedSize without a null check, so this layout must
        // contain R.id.recycler; it must also hold the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_main);
    }

    ////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////// Service data

    int sourceId = -1;

    /**
     * Sound type of an outstanding permission request: 1 ringtone, 2 notification, 3 alarm, the
     * same numbers as the context menu groups and the permission request codes; -1 means nothing
     * is pending. Every result path and every dialog dismissal sets it back to -1.
     */
    private int pendingPermissionType = -1;

    /**
     * Playlist index of the row the pending sound request is for, -1 when none; onActivityResult
     * resumes the request only when both this and the type are not -1.
     */
    private int pendingPermissionValue = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so repeated shuffle or repeat taps update one toast
     * instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Color used for the play, pause, prev and next filters and for the title and time texts; it
     * holds this starting value until applyToolbarColors gets a palette color or resolves a
     * toolbar theme.
     */
    private int accentColor = -536870913;

    /**
     * Color for the shuffle and repeat icons when they are off; applyToolbarColors first copies
     * accentColor into it and then replaces it with the theme's accent color when a toolbar theme
     * resolves.
     */
    private int tintColor = -536870913;

    /**
     * Background of the music_controls bar, set only when onToolbarSwatchReady receives a swatch
     * other than -1.
     */
    private int swatchColor;

    /**
     * Taken from the LocalBinder in onServiceConnected; null until then and again after onDestroy,
     * so callers check it for null before use.
     */
    private AudioService audioService;

    /**
     * True once onServiceConnected has run and false again after onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called; it stays true after the connection arrives and is cleared
     * only in onStop, so onStart never binds twice in one start cycle.
     */
    private boolean serviceBinding = false;

    /**
     * Non-null exactly while registered: onStart creates and registers each receiver only when its
     * field is null, and onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioReceiver;

    /**
     * These flags are checked both when the row menu is built and when its item is handled, so an
     * entry that is not offered is also not acted on.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned with an icon or
     * removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Set by cacheConnection's onServiceConnected; onStop clears cacheBound but leaves this
     * reference in place.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;

    private CacheClient cacheClient;

    /**
     * Started on each cache service connection and cancelled in onStop before the services are
     * unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * All three receivers register here, so they only hear broadcasts sent through
     * LocalBroadcastManager inside this process, not system-wide broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /////////////////////////////////////////////////// Service data
    ////////////////////////////////////////////////////////////////

    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Content view of dialog 2, inflated in onCreateDialog, filled in onPrepareDialog, and read by
     * onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;

    /**
     * True while the track info dialog should be showing; saved across recreation, set by
     * fetchTrackMetadata and cleared by the dialog's OK button or by cancelling it.
     * onPrepareDialog fills the fields only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Saved by onSaveInstanceState, reapplied after layout in onPrepareDialog, and reset to 0
     * whenever new track info is set.
     */
    int trackInfoScrollY;

    /**
     * This and the following texts fill the sections of the info dialog; a null or empty one hides
     * its section's heading, line and text. All of them are saved and restored with the instance
     * state so the dialog can be rebuilt.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose track info is being fetched; set when the info entry is chosen and cleared when
     * the fetch ends or is cancelled. It is parcelled into the saved state, and onCreate treats a
     * restored one as restoring track info.
     */
    AudioItem pendingItem;

    /**
     * The running track info loader, which is a MetadataLoader, AssetDurationTask or
     * StreamMetadataLoader; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataFetchTask metadataTask;

    /**
     * A url recorded by LiveMetadataListener; isNewMetadataUrl compares against it so a live
     * stream with that url skips the network fetch. volatile makes a write from another thread
     * visible to the main thread.
     */
    volatile String lastBadHtml;

    private static String getEventName()
    {
        // Gives "audio_event": the literal "Audio" lowercased plus "_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;

    /**
     * Serves both to lay out the list and to find the first fully visible row that
     * savePlaybackState stores as "listIndex".
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist the list shows; replaced when the playlist manager broadcasts a loaded or
     * expanded playlist, and swapped for the service's own object when both are the same playlist,
     * so the two share one instance.
     */
    private Playlist playlist;

    /**
     * Set when the refresh animation is asked for before the menu exists; onCreateOptionsMenu
     * starts it once refreshItem is found. It is saved across recreation.
     */
    private boolean refreshPending;

    /**
     * Toolbar refresh item whose expanded action view serves as the progress animation; null
     * before the menu is created and when the menu drops the refresh item.
     */
    private MenuItem refreshItem;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it takes the same value as
     * playlistExpandable when that is computed.
     */
    private boolean needRefresh;

    private boolean retainingInstance;

    /**
     * When Playlist.isExpandable reports true for the track resources, the playlist goes through
     * the playlist manager (load, expand, save to Audio474211_playlist.json) instead of being
     * built from the resource arrays in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 is played once the service connects or the adapter refreshes, and the flag
     * is then cleared.
     */
    private boolean playFromStart;

    ////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////// UI-related fields

    private SeekBar seekBar;

    /**
     * Flipped on each ticker tick, so the current time is visible on one tick and hidden on the
     * next, which blinks it while paused.
     */
    private boolean timerToggle = false;

    /**
     * Runs the runnable repeatedly while started; started when the service is paused on this
     * playlist and stopped by stopTicker, which also leaves the time visible.
     */
    private TimerTicker ticker = new TimerTicker(new Runnable()
    {
        @Override
        public final void run()
        {
            // Before setCurrentTimeText has found the view, a tick does nothing and the toggle
            // keeps its value.
            if(currentTimeView != null)
            {
                if(timerToggle)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timerToggle = !timerToggle;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service plays, so the
     * seek bar and time text advance; the chain ends once playback stops or onStop has cleared
     * seekBar.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();

                    // -1 from getPosition means there is no position, and the time text then shows
                    // 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposting only while playing lets a pause or stop end the polling;
                    // updatePlaybackUi starts it again when it sees the service playing.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshPlaylistAdapter handles it first resets it to -1.
     */
    private int autoPlayTrack = -1;


    /**
     * Its callbacks run on the main thread after bindService from onStart or playTrackAt connects.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The null checks below allow for serviceRef.get() returning null.
            audioService = (AudioService)((LocalBinder)service).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled, so they show
            // whatever the service already holds.
            updatePlaybackUi();

            if(audioService != null)
            {
                // A session paused on this playlist starts the blinking time again, which onStop
                // had stopped.
                if(isServicePlayingPlaylist())
                {
                    if(audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(ticker != null)
                        {
                            ticker.start();
                        }
                    }
                }
            }

            // Update the service's playlist here
            if(playlist != null)
            {
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service takes this screen's playlist with startIndex 0 and
                    // auto-play off, so nothing starts until a track is chosen; a service holding
                    // another non-empty playlist is left with it.
                    if(servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // The same playlist on both sides means the activity and the adapter
                        // switch to the service's object, so the service's current index and state
                        // show in the list.
                        if(playlist.sameAs(servicePlaylist))
                        {
                            // We should use this reference instead
                            playlist = servicePlaylist;

                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // A pending auto-play index from the launch intent wins over playFromStart,
                    // and both are cleared so a later reconnection does not play again.
                    if(autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFromStart = false;
                    }
                    else if(playFromStart)
                    {
                        playTrackAt(0);
                        playFromStart = false;
                    }
                }
            }

            // The icons follow the modes stored in preferences, read fresh on each call.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
            cacheBound = true;

            // The general "audio_cache.dat" name is passed to mergeAndDelete and the service is
            // switched to this screen's Audio474211_cache.dat, both before the sync task reads any
            // entry.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.switchTo("Audio474211_cache.dat");

            // The rows' cache entries are reconciled with the files and the playback.
            cacheSyncTask = new CacheSyncTask();
            // The task reads this activity's playlist and service fields from its background
            // thread through this reference.
            cacheSyncTask.audio = Audio474211.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService itself is kept; only the bound flag and cacheClient are cleared.
            cacheBound = false;
            cacheClient = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers every receiver on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio474211_activity_title);

        // View.NO_ID lets the inflated root keep the id from the music_controls layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons already found are not looked up again; each control that exists gets this
        // activity as click listener, and onClick dispatches on the view id.
        if(playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat go through a local variable; only play and pause live in
        // fields because updatePlayButtons swaps their visibility.
        ImageButton button = findViewById(R.id.prev);
        if(button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if(button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if(button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, which setHasFixedSize declares to
        // RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A sourceId already set is kept; -1 means unknown, so ArtworkUtils supplies it once. It
        // names the source in share texts that have nothing else to show.
        if(sourceId == -1)
        {
            sourceId = ArtworkUtils.getSourceId(this);
        }

        // True when the saved state had the info dialog open or a fetch in progress; the playlist
        // is then loaded with a maximum age of 0 below.
        boolean restoringTrackInfo;

        if(savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // The key "LastBad7Html" is the one onSaveInstanceState writes, so both places must
            // keep the same spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch interrupted by recreation is kept so onPrepareDialog for dialog 3 can start
            // a loader for it again.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Going through setTrackTitle also stores the text in statusText for the later
            // no_track comparisons.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            // The refresh flags survive recreation so the rebuilt menu can restart the animation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFromStart = false;

        // While the playlist manager is still loading or expanding for an earlier instance, no new
        // request is sent here; the playlist is then taken from PlaylistManagerReceiver's handling
        // of the manager's broadcasts.
        if(!Audio474211_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio474211_track_types,
                                                       R.array.Audio474211_track_files);

            if(playlistExpandable)
            {
                // needRefresh keeps the refresh item in the menu. The age limit is 0 when track
                // info is showing or being restored; on a plain fresh start both flags are false
                // and 86400000 ms is passed.
                needRefresh = true;

                // A fresh start accepts a playlist up to a day old
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable tracks are built directly from the four resource arrays, with
                // shuffle and repeat modes taken from preferences and this activity's class name
                // stored on the playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio474211/playlist_903780_781143_474211";

                Playlist.PlaylistBuilder resourceBuilder =
                        builder.setResources(this,
                                             R.array.Audio474211_track_files,
                                             R.array.Audio474211_track_titles,
                                             R.array.Audio474211_track_descriptions,
                                             R.array.Audio474211_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                playlist = resourceBuilder.build();

                // Attaches or updates the adapter; the service gets the playlist later, in
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A recreated instance keeps the restored flag values; only a fresh start asks
            // Playlist.isExpandable, and needRefresh takes the same result.
            if(savedInstanceState == null)
            {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this,
                                              R.array.Audio474211_track_types,
                                              R.array.Audio474211_track_files);
            }

            // An expansion still running from before shows the refresh animation, and
            // refreshPending carries the request until the menu exists.
            if(Audio474211_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.show(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no palette color, so the colors come from the toolbar theme attribute.
        applyToolbarColors(-1);
    }

    // We have to wait for Activity.onStart() before binding to the service
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding keeps a second bindService from starting while the first is still
        // connecting; onStop clears both flags.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel on the bind intent.
            Intent intent = new Intent("com.peltano.cantodelambu.peroxo.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.peltano.cantodelambu.peroxo.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound from here to onStop, and started so that its downloads outlive
        // the screen.
        startService(new Intent("com.peltano.cantodelambu.peroxo.AudioCache.action.START",
                                null,
                                this,
                                AudioCacheService.class));
        // No flag guards this bind because onStop always unbinds cacheConnection, so each onStart
        // must bind it exactly once.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Broadcast receiver for Audio service broadcasts
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.peltano.cantodelambu.peroxo.broadcast.STATE_CHANGED");
            filter.addAction("com.peltano.cantodelambu.peroxo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.peltano.cantodelambu.peroxo.broadcast.POSITION_CHANGED");
            filter.addAction("com.peltano.cantodelambu.peroxo.broadcast.TRACK_CHANGED");
            filter.addAction("com.peltano.cantodelambu.peroxo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Broadcast receiver for Ringtone service broadcasts
        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.peltano.cantodelambu.peroxo.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.peltano.cantodelambu.peroxo.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Broadcast receiver for Playlist Manager broadcasts
        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter =
                    new IntentFilter("com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the controls in line before the service connects; with audioService still null on
        // a first start this shows the idle state with a disabled seek bar and the no_track title.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // A screen coming back from stopped picks up what the playlist manager finished meanwhile:
        // an EXPANDED status runs expansion again and a SAVED status reloads the file with a one
        // day limit.
        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio474211_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and playback state are written on every pause, so
        // refreshPlaylistAdapter can scroll back to the same row later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Shows the delayed ad in the same container that onCreate used.
        AdManager.show(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already busy saving or
        // expanding.
        if(playlistExpandable && ! Audio474211_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // The task reads cacheService and audioService on a background thread, so it is cancelled,
        // with interruption allowed, before both services are unbound.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is undone too; both flags are reset, so the next onStart binds again.
        if(serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbound unconditionally because onStart binds the cache service on every call.
        unbindService(cacheConnection);
        cacheBound = false;

        // Each receiver is set to null after unregistering, so the next onStart registers a fresh
        // one.
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinking stops with the screen; the service's reconnection in onStart starts it again.
        stopTicker();

        // Both views are looked up again on next use; clearing seekBar also ends the
        // progressRunnable chain at its next run.
        titleView = null;
        seekBar = null;

        // Also clears refreshPending, so a menu rebuilt later does not start the animation on its
        // own.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata loader is cancelled, with interruption allowed, before the activity
        // goes away.
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        // The service was already unbound in onStop; this only drops the reference.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved, and onCreate treats its presence as restoring track
        // info.
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // "TrackInfoScrollY" is not written and onCreate restores 0.
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if(v != null)
                {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // The texts are saved even while the dialog is closed; null values simply restore as null.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    ////////////////////////////////////////////////////////////////
    //////////////////////////////////////////// Playlist expansion

    private void expandPlaylist()
    {
        // Sends an EXPAND request to the playlist manager with the four resource array ids, the
        // file name Audio474211_playlist.json and SAVE_AFTER_EXPANDING true; the result arrives as
        // a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio474211_PlaylistManager.class);

        // Before the intent is sent, the manager is given a playlist carrying this screen's name,
        // modes and class name; unlike onCreate's builder, no resources are set on it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio474211/playlist_903780_781143_474211";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio474211_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio474211_track_files);
        intent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio474211_track_titles);
        intent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio474211_track_descriptions);
        intent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio474211_track_types);
        intent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILENAME",
                        "Audio474211_playlist.json");
        intent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    ////////////////////////////////////////////////////////////////
    ///////////////////////////////////////// Playlist Adapter life cycle

    /**
     * Implements PlaylistAdapter.OnRowSelectedListener
     */
    @Override
    public final void onRowSelected(int index)
    {
        // A negative index is ignored; any other is passed to playTrackAt, which plays only when
        // the adapter returns an item for it.
        if(index < 0)
        {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Implements PlaylistAdapter.OnRowContextMenuListener
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index)
    {
        // The group id carries the action (6 track info, 1 to 4 sounds and share, 11 to 19 cache
        // and playback) and the item id carries the row index; onContextItemSelected decodes both.
        AudioItem item = null;

        if(playlist != null)
        {
            // An index the playlist rejects leaves the menu empty.
            if(playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);

                // A null item gets the generic header and no track info entry, but the sound and
                // share entries are still added.
                if(item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, so devices whose phone type is
                // PHONE_TYPE_NONE do not get it.
                if(ringtoneEnabled && isPhoneCapable())
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if(notificationEnabled)
                {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if(alarmEnabled)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if(shareEnabled)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

                // The cache and playback entries, each where its handler can act: the cache's on
                // streamed, non-live rows, pause and stop on the track the service holds.
                boolean cacheable = item != null && item.isStreamed() && !item.source.isLive();
                if(cacheable)
                {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }

                // Cancel is offered only while the cache service is connected, because its handler
                // calls the service directly and has no intent fallback.
                if(cacheable && cacheService != null)
                {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }

                // Play is offered on every valid row.
                menu.add(14, index, 0, R.string.audio_context_menu_play);

                // The playlist is non-null here because of the check above; current is true only
                // when the service has a track from this same playlist and this row is its current
                // index.
                boolean current = audioService != null && audioService.hasTrack() &&
                        playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(index);
                if(current)
                {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }

                // Restart is offered on the current row, or on any cacheable row while both
                // services are connected, since group 18 resets cached progress even for rows that
                // are not current.
                if(current || cacheable && audioService != null && cacheService != null)
                {
                    menu.add(18, index, 0, R.string.audio_context_menu_restart);
                }

                if(cacheable)
                {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index set in onCreateRowContextMenu; -1 goes straight to the
        // superclass.
        int id = item.getItemId();

        if(id != -1)
        {
            int category = item.getGroupId();

            // Group 6, track info, is handled after the switch; every other group dispatches on
            // its number.
            if(category != 6)
            {
                Intent actionIntent = null;
                boolean consumed = false;

                switch(category)
                {
                    // Sound groups 1 to 3 need WRITE_SETTINGS first: with it the storage
                    // permission step runs at once, without it the settings screen is requested
                    // and onActivityResult continues the chain.
                    case 1:
                    {
                        if(ringtoneEnabled)
                        {
                            if(canWriteSettings())
                            {
                                handleStoragePermission(1, id);
                            }
                            else
                            {
                                requestWriteSettingsPermission(1, id);
                            }
                        }
                        break;
                    }

                    case 2:
                    {
                        if(notificationEnabled)
                        {
                            if(canWriteSettings())
                            {
                                handleStoragePermission(2, id);
                            }
                            else
                            {
                                requestWriteSettingsPermission(2, id);
                            }
                        }
                        break;
                    }

                    case 3:
                    {
                        if(alarmEnabled)
                        {
                            if(canWriteSettings())
                            {
                                handleStoragePermission(3, id);
                            }
                            else
                            {
                                requestWriteSettingsPermission(3, id);
                            }
                        }
                        break;
                    }

                    case 4:
                    {
                        if(shareEnabled)
                        {
                            if(playlist != null)
                            {
                                // The share text comes from buildShareText; an empty result, when
                                // the item has neither title nor uri, falls back to listening_to
                                // with the source name.
                                AudioItem aItem = playlist.getItem(id);

                                if(aItem != null)
                                {
                                    String nowPlaying = buildShareText(aItem);

                                    if(nowPlaying.length() == 0)
                                    {
                                        String sourceName =
                                                ArtworkUtils.getSourceName(this, sourceId);
                                        nowPlaying = getString(R.string.listening_to, sourceName);
                                    }

                                    actionIntent =
                                            new Intent(Intent.ACTION_SEND);
                                    actionIntent.setType("text/plain");
                                    actionIntent.putExtra(Intent.EXTRA_TEXT,
                                                          nowPlaying);
                                }
                                else
                                {
                                    Toast.makeText(this,
                                                   R.string.error_could_not_get_selected_item,
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this,
                                               R.string.error_no_playlist,
                                               Toast.LENGTH_LONG).show();
                            }

                            if(actionIntent != null)
                            {
                                startActivity(actionIntent);
                            }
                        }
                        break;
                    }

                    default:
                    {
                        // Groups from 11 up go through this nested switch; an unknown group
                        // returns the superclass result from inside it.
                        switch(category)
                        {
                            // Download, then play when the download is ready
                            case 11:
                            {
                                if(playlist != null)
                                {
                                    AudioItem aItem = playlist.getItem(id);
                                    if(aItem != null && aItem.isStreamed() && !aItem.source.isLive())
                                    {
                                        // requestCode identifies the play PendingIntent, and a
                                        // separate IdGenerator value is used for the load
                                        // PendingIntent, so the two stay distinct PendingIntents.
                                        int requestCode = IdGenerator.next();

                                        String title = aItem.title;

                                        // The PLAY intent is not started here; it is wrapped in a
                                        // PendingIntent and handed to the cache service along with
                                        // the download.
                                        Intent playIntent =
                                                new Intent("com.peltano.cantodelambu.peroxo.audio.action.PLAY",
                                                           null,
                                                           this,
                                                           AudioService.class);
                                        playIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.TRACK_INDEX",
                                                               id);
                                        playIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.PLAYER_TYPE",
                                                               0);
                                        if(playlist != null)
                                        {
                                            playIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.PLAYLIST_ID",
                                                                   playlist.id);
                                        }

                                        playIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.PLAYLIST_MANAGER_PREFIX",
                                                               Audio474211_PlaylistManager.getActionPrefix());

                                        if(title != null && !title.isEmpty())
                                        {
                                            playIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.TITLE",
                                                                   title);
                                        }

                                        // A LOAD intent for Audio474211_playlist.json is embedded
                                        // in the play intent as a PendingIntent.
                                        Intent loadIntent =
                                                Audio474211_PlaylistManager.createLoadIntent(this,
                                                                                             "Audio474211_playlist.json");

                                        playIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.PLAYLIST_LOAD_INTENT",
                                                               PendingIntent.getService(this,
                                                                                        IdGenerator.next(),
                                                                                        loadIntent,
                                                                                        0));

                                        PendingIntent service =
                                                PendingIntent.getService(this,
                                                                         requestCode,
                                                                         playIntent,
                                                                         0);

                                        // A null PendingIntent shows the error toast and starts no
                                        // download.
                                        if(service != null)
                                        {
                                            // The bound service is called directly when connected;
                                            // otherwise the same request goes out as a DOWNLOAD
                                            // intent with AUTOPLAY true and the PendingIntent.
                                            if(cacheService != null)
                                            {
                                                cacheService.startDownload(aItem.uri,
                                                                      false,
                                                                      true,
                                                                      service);
                                            }
                                            else
                                            {
                                                Intent downloadIntent =
                                                        new Intent("com.peltano.cantodelambu.peroxo.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                                downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI",
                                                                        aItem.uri);
                                                downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.AUTOPLAY",
                                                                        true);
                                                downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.AUTOPLAY_INTENT",
                                                                        service);

                                                startService(downloadIntent);
                                            }

                                            getEventName();
                                            getActivityTitleForAnalytics();
                                        }
                                        else
                                        {
                                            Toast.makeText(this,
                                                           R.string.error_unable_to_start_audio_service,
                                                           Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            }

                            // Download only
                            case 12:
                            {
                                if(playlist != null)
                                {
                                    AudioItem aItem = playlist.getItem(id);
                                    if(aItem != null && aItem.isStreamed() && !aItem.source.isLive())
                                    {
                                        // As above, but without a play step: the fallback intent
                                        // carries AUTOPLAY false and no PendingIntent.
                                        if(cacheService != null)
                                        {
                                            cacheService.download(aItem.uri);
                                        }
                                        else
                                        {
                                            Intent downloadIntent =
                                                    new Intent("com.peltano.cantodelambu.peroxo.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                                            downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI",
                                                                   aItem.uri);
                                            downloadIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.AUTOPLAY",
                                                                   false);

                                            startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            }

                            // Cancel download
                            case 13:
                            {
                                // Cancelling needs the connected cache service; this action has no
                                // intent form here.
                                if(playlist != null && cacheService != null)
                                {
                                    AudioItem aItem = playlist.getItem(id);
                                    if(aItem != null)
                                    {
                                        cacheService.cancelDownload(aItem.uri);
                                    }
                                }
                                break;
                            }

                            case 14:
                            {
                                playTrackAt(id);

                                getEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }

                            case 15:
                            {
                                playTrackAt(id);

                                getEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }

                            // Pause the current track
                            case 16:
                            {
                                // Pause acts only when this row is the service's current track of
                                // this same playlist; any other row does nothing.
                                if(audioService != null && playlist != null &&
                                   playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(id))
                                {
                                    // The service's startIndex and auto-play are reset before the
                                    // action intent, as playTrackAt also does.
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    startService(new Intent(audioService.getPauseAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass()));
                                }
                                break;
                            }

                            // Stop the current track
                            case 17:
                            {
                                // Same guard as pause: only the service's current track of this
                                // playlist can be stopped from its row.
                                if(audioService != null && playlist != null &&
                                   playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(id))
                                {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);

                                    startService(new Intent(audioService.getStopAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass()));
                                }
                                break;
                            }

                            // Restart from the beginning
                            case 18:
                            {
                                // For the current track playback seeks to 0 and the cached
                                // progress for its uri is zeroed; for any other row only the
                                // cached progress is zeroed, which needs the cache service. Either
                                // way the list is redrawn.
                                if(audioService != null && playlist != null)
                                {
                                    if(playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrent(id))
                                    {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);

                                        audioService.seekTo(0);

                                        if(cacheService != null)
                                        {
                                            cacheService.setProgress(playlist.uriAt(id), 0);
                                        }

                                        consumed = true;
                                    }
                                    else if(cacheService != null)
                                    {
                                        cacheService.setProgress(playlist.uriAt(id), 0);

                                        consumed = true;
                                    }

                                    if(consumed)
                                    {
                                        RecyclerView.Adapter adapter =
                                                recyclerView.getAdapter();
                                        if(adapter != null)
                                        {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            }

                            // Delete the cached file
                            case 19:
                            {
                                if(playlist != null)
                                {
                                    AudioItem aItem = playlist.getItem(id);
                                    if(aItem != null)
                                    {
                                        // Deletion uses the connected cache service, or else a
                                        // DELETE intent to the cache service.
                                        if(cacheService != null)
                                        {
                                            cacheService.deleteFromCache(aItem.uri);
                                        }
                                        else
                                        {
                                            Intent deleteIntent =
                                                    new Intent("com.peltano.cantodelambu.peroxo.AudioCache.action.DELETE",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                                            deleteIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.FROM_URI",
                                                                   aItem.uri);

                                            startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            }

                            default:
                            {
                                return super.onContextItemSelected(item);
                            }
                        }
                        break;
                    }
                }
            }
            else if(playlist != null)
            {
                // Track info: the item is remembered and progress dialog 3 is shown, whose
                // onPrepareDialog starts the fetch for pendingItem.
                AudioItem aItem = playlist.getItem(id);

                if(aItem != null)
                {
                    aItem.source.isLive();
                    pendingItem = aItem;
                    showDialog(3);
                }
            }

            // A non -1 id reports the item as handled unless the nested default already returned
            // the superclass result.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////// Set Ringtone life cycle

    private void handleStoragePermission(int ringtoneType, int itemIndex)
    {
        // The type and row are stored before asking, because onRequestPermissionsResult receives
        // only the request code and reads the row from pendingPermissionValue.
        pendingPermissionType = ringtoneType;
        pendingPermissionValue = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without WRITE_EXTERNAL_STORAGE, a rationale dialog comes first when the system asks for
        // one, otherwise the request goes out directly; the request code is the sound type, 1 to
        // 3.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public final void onClick(DialogInterface dialog, int which)
                                         {
                                             switch(which)
                                             {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                 {
                                                     // The stored type doubles as request code, so
                                                     // onRequestPermissionsResult can tell which sound to
                                                     // set.
                                                     ActivityCompat.requestPermissions(Audio474211.this,
                                                                                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                       pendingPermissionType);
                                                     break;
                                                 }

                                                 // Cancel, or any button other than OK, drops the
                                                 // pending request, as does cancelling the dialog
                                                 // below.
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                 {
                                                     pendingPermissionType = -1;
                                                     pendingPermissionValue = -1;
                                                     break;
                                                 }
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                        @Override
                                        public final void onCancel(DialogInterface dialog)
                                        {
                                            pendingPermissionType = -1;
                                            pendingPermissionValue = -1;
                                        }
                                     });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  ringtoneType);
            }
        }
        else
        {
            // With the permission already held the sound is set at once and the pending fields
            // cleared; 1 maps to ringtone, 2 to notification and 3 to alarm.
            switch(ringtoneType)
            {
                case 1:
                {
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPermissionValue = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener that tells them apart by its which argument; back or a
        // touch outside calls cancelListener instead.
        new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Codes 1 to 3 are the sound types; an empty result array counts as not granted. The
        // pending fields are cleared afterwards in every case, including codes handed to the
        // superclass.
        switch(requestCode)
        {
            case 1:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionValue = -1;
    }

    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionValue = itemIndex;

        // The row and type stay stored while the system settings screen is open, so
        // onActivityResult can resume the request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
             {
                 @Override
                 public final void onClick(DialogInterface dialog, int which)
                 {
                     switch(which)
                     {
                         case DialogInterface.BUTTON_POSITIVE:
                         {
                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                             // The package: uri selects this application's entry on the settings
                             // screen; the package name is written out and must match the
                             // application id.
                             intent.setData(Uri.parse("package:com.peltano.cantodelambu.peroxo"));
                             startActivityForResult(intent, 50);

                             // The pending type and value are kept; onActivityResult()
                             // continues with the storage permission.
                             break;
                         }

                         case DialogInterface.BUTTON_NEGATIVE:
                         default:
                         {
                             pendingPermissionType = -1;
                             pendingPermissionValue = -1;
                             break;
                         }
                     }
                 }
             },
             new DialogInterface.OnCancelListener()
             {
                 @Override
                 public final void onCancel(DialogInterface dialog)
                 {
                     pendingPermissionType = -1;
                     pendingPermissionValue = -1;
                 }
             });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime WRITE_SETTINGS check, so the permission counts as
        // granted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    ////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////// Metadata fetcher

    void fetchTrackMetadata(final AudioItem item, final StreamMetadata metadata)
    {
        // The task and pending item are cleared first, so a later cancel of dialog 3 finds no task
        // and does nothing.
        onTrackInfoRequestDone();

        if(handler != null)
        {
            // All field and dialog work is posted to handler, so it runs on the main thread
            // whichever thread calls this method.
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    prepareTrackInfoDialog();

                    String lineSep = System.getProperty("line.separator");

                    // No metadata, or the shared empty instance, gives the plain title and an
                    // empty stream section.
                    if(metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String nowPlaying = metadata.getNowPlaying();

                        // With now-playing text the title becomes the item title, two line
                        // separators, then that text; a station "Radio" playing "Song" shows
                        // "Radio", a blank line, and "Song".
                        if(nowPlaying.length() > 0)
                        {
                            trackInfoTitle = item.title + lineSep + lineSep + nowPlaying;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // online 0 shows the offline string; any other value shows online.
                        int statusResId = (metadata.online == 0)
                                ? R.string.metadata_status_offline
                                : R.string.metadata_status_online;

                        String onlineStatus = getString(statusResId);

                        String currentString = getString(R.string.metadata_current_listeners,
                                                         metadata.currentListeners,
                                                         metadata.totalListeners);

                        String peakString = getString(R.string.metadata_peak_listeners,
                                                      metadata.peakListeners);
                        String maxString = getString(R.string.metadata_max_listeners,
                                                     metadata.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate,
                                                         metadata.bitrate);
                        // Five lines: status, current and total listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = onlineStatus + lineSep +
                                currentString + lineSep +
                                peakString + lineSep +
                                maxString + lineSep +
                                bitrateString;
                    }

                    // Artist, album and year are emptied so their sections stay hidden for streams
                    // and sections from an earlier track do not linger.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // Sets the saved scroll back to the top for the new content.
                    onTrackInfoFieldsSet();

                    showingTrackInfo = true;

                    showDialog(2);
                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    void onTrackInfoRequestDone()
    {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * The progress dialog gives way to the track info dialog.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(3);
    }

    void onTrackInfoFieldsSet()
    {
        trackInfoScrollY = 0;
    }

    private boolean isNewMetadataUrl(String url)
    {
        // A url equal to lastBadHtml gives false, any other non-null url true, and null false;
        // with lastBadHtml null every non-null url counts as new.
        return (url != null) && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs: 2 is the track info view and 3 the indeterminate progress shown while
        // fetching. The activity keeps each created dialog and calls onPrepareDialog before every
        // show.
        switch(id)
        {
            case 2:
            {
                // Inflated without a parent because the AlertDialog supplies its own container;
                // the view is kept in a field for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok,
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog, int button)
                              {
                                  // Closing the dialog either way clears the flag, so a later
                                  // state save does not reopen it.
                                  showingTrackInfo = false;
                              }
                          }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            }

            case 3:
            {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a loader runs cancels it and removes the dialog so it
                        // is built fresh next time; after the loader has finished, metadataTask is
                        // null and nothing happens.
                        if(metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;

                            Audio474211.this.removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2:
            {
                // The fields are filled only while showingTrackInfo is set, which
                // fetchTrackMetadata does right before showDialog(2).
                if(showingTrackInfo)
                {
                    if(trackInfoView != null)
                    {
                        // Title text
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        if(textView != null)
                        {
                            // A null or empty title shows the track_has_no_title string instead.
                            if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                            {
                                textView.setText(trackInfoTitle);
                            }
                            else
                            {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        // Artist data
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        // Each optional section (artist, album, year, stream, description) shows
                        // its heading, separator line and text together only when its string is
                        // non-empty; otherwise all three are GONE.
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if(line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }

                            if(textView != null)
                            {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }

                            if(line != null)
                            {
                                line.setVisibility(View.GONE);
                            }

                            if(textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Album data
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if(line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }

                            if(textView != null)
                            {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }

                            if(line != null)
                            {
                                line.setVisibility(View.GONE);
                            }

                            if(textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Year data
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if(trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if(line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }

                            if(textView != null)
                            {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }

                            if(line != null)
                            {
                                line.setVisibility(View.GONE);
                            }

                            if(textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Internet stream data
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if(line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }

                            if(textView != null)
                            {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }

                            if(line != null)
                            {
                                line.setVisibility(View.GONE);
                            }

                            if(textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Description text
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);
                        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.VISIBLE);
                            }

                            if(line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }

                            if(textView != null)
                            {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // post delays the scroll until the new text is laid out, so the
                                // saved offset can be reached.
                                final ScrollView scrollView =
                                        trackInfoView.findViewById(R.id.scrollview);

                                if(scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if(heading != null)
                            {
                                heading.setVisibility(View.GONE);
                            }

                            if(line != null)
                            {
                                line.setVisibility(View.GONE);
                            }

                            if(textView != null)
                            {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        return;
                    }
                }
                break;
            }

            case 3:
            {
                // With pendingItem set a fetch must start; without it dialog 3 has nothing to wait
                // for and is removed.
                if(pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    // Live streams query the item's uri with MetadataLoader unless that url equals
                    // lastBadHtml, in which case the info dialog opens at once with empty
                    // metadata.
                    if(item.source.isLive())
                    {
                        if(isNewMetadataUrl(item.uri))
                        {
                            pendingItem = item;
                            // It also records a url whose status page failed in lastBadHtml.
                            MetadataLoader.Listener listener = new LiveMetadataListener(this, item);

                            MetadataLoader loader = new MetadataLoader(listener);
                            metadataTask = loader;
                            loader.execute(new String[] { item.uri });
                        }
                        else
                        {
                            // StreamMetadata.empty() makes fetchTrackMetadata show only the title
                            // and description.
                            fetchTrackMetadata(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // The track's tags fill dialog 2; a track the retriever cannot read
                        // shows its title and description alone.
                        TrackInfoListener listener = new TrackTagsListener(this, item);
                        Runnable failure = new NoTrackInfoRunnable(this, item);

                        String uri = null;

                        // Asset tracks are opened as a file descriptor from the app's assets;
                        // every other non-live track goes to StreamMetadataLoader by uri.
                        if(item.isAsset())
                        {
                            AssetDurationTask durationTask = new AssetDurationTask(listener, failure);
                            metadataTask = durationTask;

                            try
                            {
                                uri = item.uri;

                                // Example: folder "tracks" and uri "one.mp3" open
                                // "tracks/one.mp3". A null or empty folder leaves the uri
                                // unchanged.
                                // Read from the class: after a rotation the playlist may still be loading.
                                String folder = Playlist.folder;
                                if(folder != null && !"".equals(folder))
                                {
                                    uri = folder + "/" + uri;
                                }

                                // openFd throws IOException for a missing asset and for a
                                // compressed one, since only uncompressed assets can be opened as
                                // file descriptors.
                                AssetFileDescriptor descriptor = getAssets().openFd(uri);

                                durationTask.execute(new AssetFileDescriptor[] { descriptor });
                            }
                            catch(IOException e)
                            {
                                e.printStackTrace();
                                // Clearing both leaves nothing for the progress dialog's cancel
                                // listener to act on.
                                metadataTask = null;
                                pendingItem = null;

                                if(handler != null)
                                {
                                    // The dialog is removed from a posted runnable, not from
                                    // inside its own prepare call, and a toast tells why.
                                    handler.post(new TrackInfoFailedRunnable(this));
                                }

                                return;
                            }
                        }
                        else
                        {
                            StreamMetadataLoader streamLoader = new StreamMetadataLoader(listener, failure);
                            metadataTask = streamLoader;

                            uri = item.uri;

                            streamLoader.execute(new String[] { uri });
                        }
                    }
                }
                else
                {
                    // With no item to fetch, dialog 3 is removed from a posted runnable, right
                    // after this prepare call returns.
                    if(handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 returns from the write-settings screen; the result code is ignored and the
        // permission checked directly. If granted with a request pending, the storage step runs;
        // if not granted, the pending request is dropped.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionValue != -1)
                {
                    handleStoragePermission(pendingPermissionType, pendingPermissionValue);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// Set Ringtone method

    private boolean isPhoneCapable()
    {
        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE returns false.
        boolean capable = true;

        final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if(manager == null)
        {
            capable = true;
        }
        else if(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            capable = false;
        }

        return capable;
    }

    private void setAsSound(int itemIndex, int type)
    {
        String state = Environment.getExternalStorageState();

        // Setting a sound needs mounted external storage; otherwise a toast names the sound type
        // through getTypeLabel.
        if(Environment.MEDIA_MOUNTED.equals(state))
        {
            if(playlist != null)
            {
                // An index the playlist rejects gives null and the could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(itemIndex))
                        ? playlist.getItem(itemIndex)
                        : null;

                if(item != null)
                {
                    // Live stream items are refused with a toast naming the sound type.
                    if(item.source.isLive())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getTypeLabel(type)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds go ahead on any device; a ringtone needs
                        // phone capability.
                        if(isPhoneCapable() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            // SetRingtoneService receives the item, Playlist.folder and the type;
                            // its RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.peltano.cantodelambu.peroxo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.peltano.cantodelambu.peroxo.SetRingtoneService.AUDIO_FOLDER", Playlist.folder);
                            intent.putExtra("com.peltano.cantodelambu.peroxo.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.unable_to_set_ringtone_on_wifi,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type)
    {
        String label;

        // Maps the three RingtoneManager types to labels; any other value throws
        // IllegalArgumentException, and setAsSound is only ever called with these three.
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                label = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                label = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                label = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return label;
    }

    ////////////////////////////////////////////////////////////////
    ///////////////////////////////////////// Audio player activity

    private SharedPreferences getPrefs()
    {
        // A named preferences file, so any screen opening this name sees the same modes, unlike
        // getPreferences, which keeps the list position per activity.
        return getSharedPreferences("com.peltano.cantodelambu.peroxo.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String changed)
    {
        // The mode goes to the service, the screen's playlist, the icon and preferences in that
        // order, and a non-empty changed text is shown as a toast.
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if(edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes before returning, so the stored mode is on disk when the toast
                // appears.
                edit.commit();
            }
        }

        if(changed != null && changed.length() > 0)
        {
            showToast(changed);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String changed)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;

            // Switching to SHUFFLE reorders the screen's playlist at once and redraws the list;
            // switching to SEQUENTIAL only sets the mode on both playlists.
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled only when equalsContent reports it differs
                // from the screen's playlist, or when there is no screen playlist.
                boolean shouldReshuffle = (playlist != null)
                        ? !servicePlaylist.equalsContent(playlist)
                        : true;

                if(shouldReshuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if(edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if(changed != null && changed.length() > 0)
        {
            showToast(changed);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Preferences win: when getPrefs returns them, the stored name, OFF by default, is used.
        // Only a null from getPrefs falls back to the playlist, then the service, then OFF. A
        // stored name that is no RepeatMode constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            String stored = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(stored);
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default and last fallback.
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if(prefs != null)
        {
            String stored = prefs.getString("PLAYLIST_MODE",
                                            Playlist.ShuffleMode.SEQUENTIAL.name());

            mode = Playlist.ShuffleMode.valueOf(stored);
        }

        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // The first fully visible row is saved as "listIndex"; -1, when no row is fully
            // visible, becomes 0. refreshPlaylistAdapter scrolls back to it.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(currentIndex == -1)
            {
                currentIndex = 0;
            }

            // getPreferences is private to this activity and separate from the mode preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if(edit != null)
                {
                    edit.putInt("listIndex", currentIndex);

                    if(playlist != null)
                    {
                        edit.putString("playerState",
                                       playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if(shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when needRefresh is set, and an animation requested before the
        // menu existed starts now.
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if(refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if(item != null)
        {
            SubMenu sub = item.getSubMenu();

            if(sub != null)
            {
                // The checked radio items are set from the stored modes each time the menu is
                // shown.
                boolean sequential = getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL;

                item = sub.findItem((sequential)
                                            ? R.id.shuffle_mode_off
                                            : R.id.shuffle_mode_on);

                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if(item != null)
        {
            SubMenu sub = item.getSubMenu();

            if(sub != null)
            {
                int itemId;

                // ONE_TRACK and ALL_TRACKS check their own items; OFF and any other mode check
                // repeat_mode_off.
                switch(getRepeatMode())
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                item = sub.findItem(itemId);

                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean consumed = false;

        int id = item.getItemId();

        switch(id)
        {
            ///////////////////////////////////////// Toolbar icons

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                consumed = true;
                break;
            }

            case R.id.refresh:
            {
                // Refresh saves the list position first, then asks the manager to expand the
                // playlist again, with the animation running until it answers.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat changes from the menu need a playlist and show no toast, unlike the
                // repeat indicator button.
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    consumed = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    consumed = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    consumed = true;
                }

                break;
            }

            case R.id.shuffle_mode_off:
            {
                // Shuffle changes from the menu work without a playlist too, since setPlaylistMode
                // checks for null itself.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                consumed = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                consumed = false;
                break;
            }

            case R.id.stop:
            {
                if(audioService != null)
                {
                    Intent actionIntent = new Intent(audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());

                    startService(actionIntent);
                }

                // Stop is reported as handled even when no service is bound.
                consumed = true;
                break;
            }

            case R.id.share:
            {
                String nowPlaying = "";

                // With a service track the text is listening_to with the service title, unless it
                // reads no_track, plus the uri when the item shows it; otherwise the current item
                // of the screen's playlist goes through buildShareText. Empty text falls back to
                // the source name.
                if(audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();

                    if(title != null && title.length() > 0 &&
                       ! title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null)
                    {
                        if(currentItem.showsUri())
                        {
                            if(nowPlaying.length() > 0)
                            {
                                // A space separates the listening_to text from the uri, and a text
                                // that was empty gets only the bare uri.
                                nowPlaying += " ";
                            }

                            nowPlaying += currentItem.uri;
                        }
                    }
                }
                else
                {
                    if(playlist != null)
                    {
                        int index = playlist.currentIndex();
                        if(index != -1)
                        {
                            AudioItem currentItem = playlist.currentItem();

                            nowPlaying = buildShareText(currentItem);
                        }
                    }
                }

                if(nowPlaying.length() == 0)
                {
                    String sourceName = ArtworkUtils.getSourceName(this, sourceId);

                    nowPlaying = getString(R.string.listening_to, sourceName);
                }

                Intent actionIntent = new Intent(Intent.ACTION_SEND);
                actionIntent.setType("text/plain");
                actionIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(actionIntent);

                consumed = true;
                break;
            }
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null &&
                playlist.sameAs(audioService.getPlaylist());
    }

    ////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////// Sharing

    private String buildShareText(AudioItem item)
    {
        // Example: title "Song", artist "Band", album "Live", with no year and no shown uri, gives
        // "Song (Band, Live)", which is passed into listening_to. Without a title, the bare uri is
        // used. With neither it gives "", and the caller falls back to the source name.
        String nowPlaying = "";

        if(item != null)
        {
            String track = item.title;

            if(track != null && track.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The present parts are joined with ", " inside parentheses in the order artist,
                // album, year; a title "Song" with artist "Band" and year "1999" gives "Song
                // (Band, 1999)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    track += " (";

                    if(hasArtist)
                    {
                        track += artist;

                        if(hasAlbum)
                        {
                            track += ", " + album;
                        }

                        if(hasYear)
                        {
                            track += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        track += album;

                        if(hasYear)
                        {
                            track += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        track += year;
                    }

                    track += ")";
                }

                // A shown uri is appended after a space.
                if(item.showsUri())
                {
                    if(track.length() > 0)
                    {
                        track += " ";
                    }

                    track += item.uri;
                }

                nowPlaying = track;
            }
            else
            {
                String uri = item.uri;

                if(uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in listening_to; empty text stays empty so callers can
        // substitute the source name.
        return nowPlaying.length() == 0 ? nowPlaying : getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Implements OnClickListener
     */
    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int id = view.getId();

            // Play sets this playlist on the service and starts the playlist's current track, or
            // index 0 without a playlist.
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    // Update the service playlist here.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent actionIntent = new Intent(audioService.getPlayAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());
                    // currentIndex can be -1 when no track is current, and the service receives
                    // that value as it is.
                    int index = (playlist != null) ? playlist.currentIndex() : 0;
                    actionIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.TRACK_INDEX", index);

                    actionIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.PLAYER_TYPE", 0);
                    startService(actionIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    Intent actionIntent = new Intent(audioService.getPauseAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());

                    startService(actionIntent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    Intent actionIntent = new Intent(audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());

                    startService(actionIntent);
                }
            }
            else if(id == R.id.prev)
            {
                // With the service on this playlist, prev and next go to the service; otherwise
                // only the playlist's current index moves and the list redraws, without starting
                // playback.
                if(isServicePlayingPlaylist())
                {
                    Intent actionIntent = new Intent(audioService.getPrevAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());

                    startService(actionIntent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.next)
            {
                if(isServicePlayingPlaylist())
                {
                    Intent actionIntent = new Intent(audioService.getNextAction(),
                                                     null,
                                                     this,
                                                     audioService.getClass());

                    startService(actionIntent);
                }
                else
                {
                    if(playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // with the new state.
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again, with a toast each time.
                Playlist.RepeatMode mode = getRepeatMode();

                switch(mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view is the animation; with no menu yet the request
        // is kept in refreshPending for onCreateOptionsMenu.
        if(refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // refreshPending is cleared even without a menu, so a later menu creation does not start
        // the animation.
        refreshPending = false;
    }

    ////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////// Cache helpers

    private static boolean cacheFileExists(Audio474211 audio, String path)
    {
        // False while the cache service is not connected or the path is null or empty; otherwise
        // true only when the service's cache file for that path exists on disk.
        return audio.cacheService != null && path != null && path.length() > 0 &&
                new File(audio.cacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Walks the playlist in the background and brings each tracked cache entry in line with the
     * files on disk and, when the service is bound, with its playback; onPostExecute redraws the
     * list if anything changed. audio must be set before execute.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, AudioItem, Boolean>
    {
        /**
         * Set by cacheConnection before execute; all fields are read through it.
         */
        Audio474211 audio;

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // doInBackground returns a boxed boolean that is never null, so unboxing result here
            // cannot fail.
            if(!isCancelled())
            {
                if(result)
                {
                    if(audio.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            boolean updated = false;

            // Without a playlist or a connected cache service nothing is changed and false is
            // returned.
            if(audio.playlist != null && audio.cacheService != null)
            {
                // With canDownload false, every pinned or downloaded entry below counts as having
                // no file.
                boolean canDownload = NetworkStatus.canDownload();
                boolean isMobile = NetworkStatus.isMobile();

                // With a service, playback states are reconciled too; serviceItem is
                // AudioItem.empty() when the service holds another playlist, and the later checks
                // pair it with isPlaylistOnService.
                if(audio.audioService != null)
                {
                    boolean isPlaylistOnService = audio.playlist.sameAs(audio.audioService.getPlaylist());
                    AudioItem serviceItem = (isPlaylistOnService)
                            ? audio.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int size = audio.playlist.size();
                    // The loop ends early once the task is cancelled.
                    for(int i = 0; i < size && !isCancelled(); i ++)
                    {
                        AudioItem item = audio.playlist.getItem(i);

                        if(item != null)
                        {
                            String url = item.uri;
                            boolean isSameTrack = item.isSameTrack(serviceItem);

                            if(audio.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem =
                                        audio.cacheService.getItem(url);

                                // A pinned entry whose file cannot be confirmed gets setFlag(url,
                                // false).
                                if(cacheItem.pinned)
                                {
                                    boolean exists = (canDownload && cacheFileExists(audio, cacheItem.localPath));

                                    if(!exists)
                                    {
                                        audio.cacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry with its file gets setFlag(url, true);
                                    // without it, its state goes back to NONE. Both cases mark the
                                    // list for redraw.
                                    boolean exists = (canDownload && cacheFileExists(audio, cacheItem.localPath));

                                    if(exists)
                                    {
                                        audio.cacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        audio.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // On a mobile network a QUEUED entry for a streamed, non-live item
                                // is handed to download().
                                if(isMobile && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isStreamed() && !item.source.isLive())
                                    {
                                        audio.cacheService.download(item.uri);
                                    }
                                }
                                else if(cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // Tracks that are no longer current are marked as stopped
                                    if(!isPlaylistOnService || !isSameTrack)
                                    {
                                        audio.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track mirrors the service's playback state
                            if(isPlaylistOnService && isSameTrack)
                            {
                                // Playing maps to STREAMING or PLAYING according to isStreaming,
                                // paused maps to PAUSED; any other service state leaves the entry
                                // as it is and does not count as an update.
                                if(audio.audioService.isPlaying())
                                {
                                    if(audio.audioService.isStreaming())
                                    {
                                        audio.cacheService.setState(url,
                                                                         CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        audio.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if(audio.audioService.isPaused())
                                {
                                    audio.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }

                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only file presence is checked; entries in other states are
                    // skipped and do not count as updates.
                    int size = audio.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i ++)
                    {
                        AudioItem item = audio.playlist.getItem(i);

                        if(item != null)
                        {
                            String url = item.uri;

                            if(audio.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem =
                                        audio.cacheService.getItem(url);

                                // A pinned entry whose file is confirmed is already correct and
                                // skipped.
                                if(cacheItem.pinned)
                                {
                                    boolean exists = (canDownload && cacheFileExists(audio, cacheItem.localPath));

                                    if(exists)
                                    {
                                        continue;
                                    }
                                    else
                                    {
                                        audio.cacheService.setFlag(url, false);
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = (canDownload && cacheFileExists(audio, cacheItem.localPath));

                                    if(exists)
                                    {
                                        audio.cacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        audio.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if(audio.playlist != null)
                {
                    AudioCacheService service = audio.cacheService;
                }
            }

            return updated;
        }
    }

    ////////////////////////////////////////////////////////////////
    //////////////////////////////////////// Service Broadcast Intent

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI updates; each broadcast is ignored unless
     * the service holds this screen's playlist, so playback of another playlist does not touch
     * these controls.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!isServicePlayingPlaylist())
            {
                return;
            }

            if("com.peltano.cantodelambu.peroxo.broadcast.STATE_CHANGED".equals(action))
            {
                String data = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.STATE");
                intent.getIntExtra("com.peltano.cantodelambu.peroxo.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws on null or an
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(data);

                switch(state)
                {
                    // Preparing shows the new title and the pause button, zeroes the seek bar and
                    // time, and stops any blinking.
                    case Preparing:
                    {
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayButtons(true);

                        stopTicker();

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Playing re-reads duration, position and title through updatePlaybackUi,
                    // which also starts the once-a-second progress polling.
                    case Playing:
                    {
                        updatePlaybackUi();

                        updatePlayButtons(true);

                        stopTicker();
                        break;
                    }

                    // Paused shows the play button and blinks the current time through the ticker.
                    case Paused:
                    {
                        updatePlayButtons(false);

                        if(ticker != null)
                        {
                            ticker.start();
                        }

                        break;
                    }

                    case Stopped:
                    {
                        // onStop cleared seekBar, so it is looked up again here.
                        if(seekBar == null)
                        {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        stopTicker();

                        // The title is cleared only when it shows something other than no_track.
                        if(statusText != null &&
                           ! statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the rows so they are rebound with the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.peltano.cantodelambu.peroxo.broadcast.POSITION_CHANGED".equals(action))
            {
                // POSITION_CHANGED moves the bar and the time text to SEEK_POSITION, 0 when the
                // extra is missing.
                if(seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.peltano.cantodelambu.peroxo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if("com.peltano.cantodelambu.peroxo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.NOW_PLAYING_TEXT");

                // Empty now-playing text shows no_track. A non-empty text is replaced by "" when
                // the service is stopped and the title shows something other than no_track.
                if(text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if(audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();

                        if(state == AudioService.PlaybackState.Stopped &&
                           statusText != null &&
                           ! statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if("com.peltano.cantodelambu.peroxo.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a null message leaves the title as it is.
                String text = intent.getStringExtra("com.peltano.cantodelambu.peroxo.extra.ERROR_MESSAGE");
                if(text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    //////////////////////////////////// Set Ringtone Broadcast Intent

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(!"com.peltano.cantodelambu.peroxo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.peltano.cantodelambu.peroxo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    //////////////////////////////////// Playlist Manager Broadcast Intent

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced: the service gets the new playlist when it
                // has none or holds the one being replaced.
                boolean serviceRebuild =
                        (audioService != null)
                        && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().sameAs(playlist));

                // The stored modes override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // This local shadows the field; Audio474211.this.playlist is the field.
                Playlist playlist = Audio474211_PlaylistManager.getLoadedPlaylist();
                if(playlist != null)
                {
                    Audio474211.this.playlist = playlist;

                    Audio474211.this.playlist.repeatMode = repeatMode;
                    Audio474211.this.playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter refresh, so the service's current track is carried
                    // into the new playlist first.
                    syncServicePlaylist(Audio474211.this.playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // The freshly loaded playlist is written back to its file at once.
                    savePlaylist();

                    if(serviceRebuild)
                    {
                        audioService.setPlaylist(Audio474211.this.playlist);

                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if(audioService != null)
                    {
                        if(isServicePlayingPlaylist())
                        {
                            AudioService.PlaybackState state = audioService.getState();

                            if(state == AudioService.PlaybackState.Paused)
                            {
                                if(ticker != null)
                                {
                                    ticker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager could not load the file, the playlist is expanded instead.
                expandPlaylist();
            }
            else if("com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same sequence as PLAYLIST_LOADED, except that nothing is saved and the playback
                // UI is not refreshed here.
                boolean serviceRebuild =
                        (audioService != null)
                                && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Audio474211_PlaylistManager.getLoadedPlaylist();
                if(playlist != null)
                {
                    Audio474211.this.playlist = playlist;

                    Audio474211.this.playlist.repeatMode = repeatMode;
                    Audio474211.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio474211.this.playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Playlist manager already saved after expanding

                    if(serviceRebuild)
                    {
                        audioService.setPlaylist(Audio474211.this.playlist);

                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if("com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorString =
                        intent.getStringExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.STATUS");

                if(errorString != null)
                {
                    // STATUS must name a PlaylistStatus constant or valueOf throws; load and save
                    // errors are ignored, while an expansion error stops the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);

                    switch(status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            return;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current
     * track and playback state where the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null)
            {
                Playlist.reset();

                // matches compares with the screen's current playlist field, not newPlaylist; a
                // service playlist that neither matches it nor is the same playlist as newPlaylist
                // keeps its own playlist and the method returns.
                if(!servicePlaylist.matches(playlist))
                {
                    if(!servicePlaylist.sameAs(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.currentIndex();

                    // When the service's own index is unset or points at a different item than the
                    // service is playing, the track is looked up in the new playlist by item, then
                    // by uri, giving -1 when neither finds it.
                    if(index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                                                             audioService.getCurrentItem()))
                    {
                        AudioItem oldItem = audioService.getCurrentItem();

                        if(oldItem != null)
                        {
                            index = newPlaylist.indexOf(oldItem);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index the new playlist rejects leaves its current index unchanged.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state whenever the service already
                // had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, which simply hands it the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void loadPlaylist(long playlistExpirationMillis)
    {
        Intent intent = new Intent("com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Audio474211_PlaylistManager.class);

        intent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILENAME",
                        "Audio474211_playlist.json");
        // The manager receives the age limit in milliseconds as given: onCreate passes 86400000 or
        // 0, onRestart 86400000.
        intent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        playlistExpirationMillis);

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.peltano.cantodelambu.peroxo.Audio474211.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Audio474211_PlaylistManager.class);

        intent.putExtra("com.peltano.cantodelambu.peroxo.PlaylistManager.extra.FILENAME",
                        "Audio474211_playlist.json");
        // The playlist is handed over through a static setter before the SAVE intent starts; the
        // intent carries only the file name.
        Audio474211_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    private void refreshPlaylistAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }

        // The first call creates the PlaylistAdapter with this activity and the row layout; later
        // calls give the existing adapter the new playlist.
        if(recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter =
                    new PlaylistAdapter(this,
                                        this,
                                        this,
                                        playlist,
                                        R.layout.audio_list_row_audio474211);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved as "listIndex" by savePlaybackState, or row 0 when none is
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null)
        {
            int currentIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        // A pending auto-play runs here only while the service is preparing, or is paused on a
        // different playlist; the request is cleared either way.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
                boolean shouldPlay = audioService.isPreparing() ||
                        (audioService.isPaused() && ! isSamePlaylist);

                if(shouldPlay)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(playFromStart)
            {
                boolean isSamePlaylist = playlist.sameAs(audioService.getPlaylist());
                boolean shouldPlay = audioService.isPreparing() ||
                        (audioService.isPaused() && ! isSamePlaylist);

                if(shouldPlay)
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }
            playFromStart = false;
        }
    }

    private void playTrackAt(int index)
    {
        if(playlist != null)
        {
            // The current index is set before the adapter lookup; when the adapter returns no item
            // for the index, nothing is played.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem aItem = (adapter != null) ? adapter.getItem(index) : null;

        if(aItem != null)
        {
            if(audioService != null)
            {
                // The service gets this playlist with startIndex 0 and auto-play off, and then a
                // PLAY intent carrying the track index.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent actionIntent = new Intent(audioService.getPlayAction(),
                                                 null,
                                                 this,
                                                 audioService.getClass());
                actionIntent.putExtra("com.peltano.cantodelambu.peroxo.extra.TRACK_INDEX", index);

                startService(actionIntent);

                // titleView is looked up again on the next title update, and updatePlaybackUi then
                // retakes the title from the service.
                titleView = null;

                // If the connection is down, the same PLAY intent is used to bind again; otherwise
                // the controls refresh at once.
                if(!serviceBound)
                {
                    serviceBinding = true;
                    bindService(actionIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////// UI

    /**
     * Shows the pause button while the service plays this playlist, the play button otherwise.
     * @see #updatePlaybackUi()
     */
    private void updatePlayButtons(boolean hide)
    {
        // A request to show pause holds only while the service has this screen's playlist;
        // otherwise the play button shows.
        if(hide)
        {
            hide = isServicePlayingPlaylist();
        }

        if(playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if(playButton != null)
        {
            if(hide)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if(pauseButton != null)
        {
            if(hide)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any
        // other mode set the shuffle drawable tinted with tintColor.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    button.setImageDrawable(drawable);
                    button.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView button = findViewById(R.id.indicator_repeat);
        if(button != null)
        {
            // ONE_TRACK shows the repeat-one drawable and the others the plain repeat drawable;
            // ALL_TRACKS and ONE_TRACK are tinted with accentColor, OFF and any other mode with
            // tintColor.
            switch(mode)
            {
                case ALL_TRACKS:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);

                    button.setImageDrawable(drawable);

                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(drawable);

                    button.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    button.setImageDrawable(drawable);

                    button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    button.setImageDrawable(drawable);

                    button.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // Null or empty messages are ignored; otherwise the shared toast is created once with
            // empty text and then gets each new message.
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    /////////////////////////////////////////// AudioService method

    private void updatePlaybackUi()
    {
        // Looked up on every call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);

        if(seekBar != null)
        {
            // The bar is enabled only while the service holds this playlist; otherwise all
            // controls reset to the idle no_track state.
            if(audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if(audioService.hasTrack())
                {
                    // The bar's maximum is the track duration, so progress, getPosition and seekTo
                    // all use the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The service title is taken only when the view has not been looked up, no
                    // text is recorded, or it reads no_track, so an error or now-playing text
                    // already shown is kept.
                    if(titleView == null ||
                       statusText == null ||
                       statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();

                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if(duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress polling while the service plays.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; a drag by the user seeks the service only
                // while it holds this playlist, but the time text always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                                       {
                                                           @Override
                                                           public final void onProgressChanged(SeekBar seekBar,
                                                                                               int progress,
                                                                                               boolean fromUser)
                                                           {
                                                               if(fromUser && audioService != null)
                                                               {
                                                                   if(isServicePlayingPlaylist())
                                                                   {
                                                                       audioService.seekTo(progress);
                                                                   }

                                                                   setCurrentTimeText(TimeFormat.format(progress));
                                                               }
                                                           }

                                                           @Override
                                                           public final void onStartTrackingTouch(SeekBar seekBar)
                                                           {
                                                           }

                                                           @Override
                                                           public final void
                                                           onStopTrackingTouch(SeekBar seekBar)
                                                           {
                                                           }
                                                       });

                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTicker();

                // Nothing is playing, so the list rows are redrawn
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////// UI Controls

    private TextView totalTimeView;

    /**
     * Looked up lazily by setTrackTitle; onStop and playTrackAt set it to null, which makes
     * updatePlaybackUi retake the title from the service.
     */
    private TextView titleView;

    /**
     * The last text given to setTrackTitle, saved as "StatusText"; comparisons with no_track
     * decide whether the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Play and pause are kept in fields because updatePlayButtons swaps their visibility.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private void setTotalTimeText(String timeText)
    {
        // Looked up on first use and kept afterwards.
        if(totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if(totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if(currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if(currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so later no_track checks see the
        // latest text.
        statusText = text;

        if(titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }

        if(titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Found lazily by setCurrentTimeText; the ticker and stopTicker do nothing with it until it
     * has been found.
     */
    private TextView currentTimeView;

    private void stopTicker()
    {
        // Leaves the time visible whichever blink phase it was in; nothing happens while the view
        // has not been found.
        if(ticker != null && currentTimeView != null)
        {
            ticker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyToolbarColors(int palette)
    {
        // palette -1 takes accentColor from the primary color of the toolbar_theme style, and a
        // theme attribute that resolves to 0 keeps the previous accentColor; any other palette
        // value is used as accentColor directly.
        if(palette == -1)
        {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if(themeRes != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyle(this, themeRes));
            }
        }
        else
        {
            accentColor = palette;
        }

        // tintColor starts as accentColor and, with a toolbar theme, becomes that style's accent
        // color, with accentColor passed as its default.
        tintColor = accentColor;

        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if(themeRes != 0)
        {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, themeRes), accentColor);
        }

        // Play, pause, prev, next and the title and time texts get accentColor; shuffle and repeat
        // get tintColor, the off-state color that their update methods also use.
        ImageView button = findViewById(R.id.play);
        if(button != null)
        {
            button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.pause);
        if(button != null)
        {
            button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(accentColor);
        }

        button = findViewById(R.id.prev);
        if(button != null)
        {
            button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.next);
        if(button != null)
        {
            button.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        button = findViewById(R.id.indicator_shuffle);
        if(button != null)
        {
            button.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            imageView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor)
    {
        // A swatch of -1 leaves the bar background as it is; titleColor is passed on in every
        // case, and a titleColor of -1 makes applyToolbarColors use the theme.
        if(swatch != -1)
        {
            swatchColor = swatch;

            LinearLayout bottomBar = findViewById(R.id.music_controls);
            if(bottomBar != null)
            {
                bottomBar.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(titleColor);
    }
}
