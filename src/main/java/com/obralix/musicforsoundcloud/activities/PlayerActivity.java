/*
 * Drives the full-screen player: it binds to MusicService, mirrors the service's state in the
 * labels, seek bar, buttons and a two-page pager (queue on page 0, now-playing on page 1), and
 * turns presses into service calls. Data arrives three ways: onServiceConnected pulls the current
 * track and modes, a BroadcastReceiver pushes state and track-change events into updatePlayerState
 * and updateTrackInfo, and progressUpdater polls the position every 250 ms. Binding and the
 * receiver are set up in onStart and removed in onStop. Click handlers call musicService without a
 * null check, so they rely on the service having connected. Ads, favorites, playlists, downloads,
 * sharing, ringtone and wallpaper are side features that share static state through HomeConfig and
 * AppDataStore.
 */
package com.obralix.musicforsoundcloud.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdListener;
import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.adapters.SongPagerAdapter;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.fragments.StopTimerDialog;
import com.obralix.musicforsoundcloud.fragments.PlaylistQueueFragment;
import com.obralix.musicforsoundcloud.fragments.FavoritesFragment;
import com.obralix.musicforsoundcloud.model.DownloadRecords;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.model.Profile;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.network.DownloadTask;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;
import com.obralix.musicforsoundcloud.service.MusicService;
import com.obralix.musicforsoundcloud.service.PlayerState;
import com.obralix.musicforsoundcloud.service.MediaPlayerWrapper;
import com.obralix.musicforsoundcloud.service.RepeatMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PlaylistQueueFragment.PlaylistListener so the queue page can hand a chosen track back
 * through onTrackSelected.
 */
public class PlayerActivity extends AppCompatActivity implements PlaylistQueueFragment.PlaylistListener {

    private TextView titleText;
    private TextView artistText;
    private TextView positionText;
    private TextView durationText;
    private ImageView downloadButton;
    private ImageView favoriteButton;
    private ImageButton shareButton;
    private ImageView shuffleButton;
    private ImageView repeatButton;

    private SeekBar seekBar;
    private ProgressBar loadingProgress;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; it is null until the binding
     * connects.
     */
    private MusicService musicService;
    /**
     * Built once on the first onStart and reused for every later bind.
     */
    private Intent serviceIntent;

    /**
     * Track length in milliseconds as parsed in updateTrackInfo, or 0 when that parse fails; used
     * for the duration label and to turn seek-bar percentages into positions.
     */
    private int songDuration;

    private final int offValue = 0;
    private final int onValue = 1;

    /**
     * Counts reloads of the shared banner after failures; reset to 0 in each onCreate and capped
     * at 5 in onAdFailedToLoad.
     */
    private int adRetryCount;

    private RelativeLayout controlLayout;
    private ViewGroup adsContainer;

    private RelativeLayout backgroundLayout;

    private ViewPager playlistPager;
    private ImageView playlistIndicator;
    private ImageView playerIndicator;
    private ImageButton playButton;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Holds the result of bindService, so it means a bind was requested, not that the service has
     * connected; onServiceConnected sets it again once connected.
     */
    private boolean serviceBound = false;
    /**
     * False only after the player reports PREPARING; the play button and the seek-release handler
     * do nothing while it is false.
     */
    private boolean playEnabled = true;

    /**
     * Callbacks arrive on the main thread after the bindService call in onStart.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            musicService = binder.getService();

            // Refresh order: the pager gets the service's track list first, then the favorite,
            // repeat and shuffle icons mirror the service, and only after that does
            // updateTrackInfo read the current track.
            updateAdapter();
            updateFavoriteIcon();
            updateRepeatIcon(true);
            updateShuffleIcon(true);

            serviceBound = true;
            updateTrackInfo();

			/*über prüfen, ob loading enabled werden muss*/
            PlayerState state = musicService.getPlayerState();
            // The state is applied at once instead of waiting for the next broadcast, so a track
            // that is already preparing shows the spinner and blocks play immediately.
            updatePlayerState(state);

            // Starts position polling and hooks buffering updates for the current track; onStop
            // removes the polling again.
            scheduleProgressUpdate();
            updateBufferProgress();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until onStop unbinds: the service connects again when it restarts.
            musicService = null;
        }
    };

    /**
     * Reposts itself every 250 ms only while bound and connected; once that check fails it stops
     * rescheduling and has to be restarted through scheduleProgressUpdate.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (serviceBound && musicService != null) {
                int pos = musicService.getCurrentPosition();

                // Positions under one second show the default label instead of a formatted time.
                if (pos < 1000) {
                    positionText.setText(R.string.default_position);
                } else {
                    positionText.setText(AppUtils.formatDuration(pos));
                }

                // Converts the position to the 0-100 scale the bar uses (setMax(100) in
                // onTrackSelected, the /100 in the seek listener); the divisor is songDuration
                // from updateTrackInfo, not the service's duration.
                int realProgress = AppUtils.percent(pos, songDuration);

                seekBar.setProgress(realProgress);
                handler.postDelayed(this, 250);
            }
        }
    };

    /**
     * Queries every activity that accepts plain-text ACTION_SEND and returns an intent pinned to
     * the package of the first one whose lowercased package or class name contains keyword, or
     * null when none does. Matching is by substring, so keyword "line" also matches any name that
     * merely contains those four letters.
     */
    private Intent createShareIntent(String keyword, String title, String link) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(keyword)
                        || info.activityInfo.name.toLowerCase().contains(keyword)) {
                    share.putExtra(Intent.EXTRA_SUBJECT, "Music Player app");
                    share.putExtra(Intent.EXTRA_TEXT, title + ": " + link);
                    // Pinning the package makes the intent open that app directly instead of going
                    // through the system picker.
                    share.setPackage(info.activityInfo.packageName);
                    return share;
                }
            }
        }
        return null;

    }

    /**
     * Registered in onStart and unregistered in onStop, so events sent while the activity is
     * stopped are missed; onServiceConnected makes up for that by reading the current state on
     * reconnect.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two checks are independent; an intent with neither action is ignored.
            if ("ACTION_PLAYER_CHANGE_STATE".equals(intent.getAction())) {
                PlayerState state = (PlayerState) intent.getSerializableExtra("PLAYER_STATE");
                updatePlayerState(state);
            }

            if ("ACTION_NEXT_PREV_FROM_SERVICE".equals(intent.getAction())) {
                updateTrackInfo();
            }
        }
    };

    /**
     * Builds the overflow menu from R.menu.menu_player; the ringtone and effect items both read
     * from musicService, so this relies on a connected service.
     */
    private void showPopupMenu(final View anchor) {
        PopupMenu popupMenu = new PopupMenu(PlayerActivity.this, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.menu_player, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mi_add_to_playlist:
                        showPlaylistMenu(anchor);
                        return true;

                    case R.id.mi_ringtone:
                        setAsRingtone(musicService.getCurrentTrack());
                        return true;

                    case R.id.mi_effect:
                        openEqualizer();
                        return true;

                    default:
                        return false;
                }
            }
        });

        // Force the popup to show the menu item icons
        try {
            // The support PopupMenu hides icons and offers no public switch, so its internal
            // mPopup helper is reached by reflection; if the field is missing or of another type
            // the exception is swallowed and the menu shows without icons.
            Field mFieldPopup = popupMenu.getClass().getDeclaredField("mPopup");
            mFieldPopup.setAccessible(true);
            MenuPopupHelper mPopup = (MenuPopupHelper) mFieldPopup.get(popupMenu);
            mPopup.setForceShowIcon(true);
        } catch (Exception e) {
        }
        popupMenu.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Passing null instead of savedInstanceState means no saved fragment state is restored, so
        // the pager's fragments start fresh on every creation.
        super.onCreate(null);
        setContentView(R.layout.activity_player);

        controlLayout = (RelativeLayout) findViewById(R.id.rl_control_music);
        adsContainer = (ViewGroup) findViewById(R.id.ll_ads_container_empty_7);

        adRetryCount = 0;
        // The banner goes into the shared container; the control bar's bottom margin is zeroed
        // first and only raised to 65 dp once an ad is known to be showing.
        AppUtils.attachBannerAd(adsContainer);
        final RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams)
                controlLayout.getLayoutParams();
        controlParams.setMargins(0, 0, 0, 0);

        // When an earlier screen already loaded the shared banner, it is not reloaded: the
        // container is hidden and shown again 900 ms later together with the 65 dp margin.
        if (HomeConfig.isTopAdLoaded) {
            adsContainer.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    controlParams.setMargins(0, 0, 0, AppUtils.dpToPx(65, PlayerActivity.this));
                    adsContainer.setVisibility(View.VISIBLE);
                }
            }, 900);
        } else {
            // Otherwise the shared ad view is loaded here; nothing happens when HomeConfig.adView
            // was never created.
            if (HomeConfig.adView != null) {
                HomeConfig.adView.loadAd(HomeConfig.adRequest);
                HomeConfig.adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        RelativeLayout.LayoutParams controlParams =
                                (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
                        // Checked before the flag is set below, so the margin is raised only when
                        // the shared flag was still false.
                        if (!HomeConfig.isTopAdLoaded) {
                            controlParams.setMargins(0, 0, 0, AppUtils.dpToPx(65, PlayerActivity.this));
                        }

                        HomeConfig.isTopAdLoaded = true;

                        adsContainer.setVisibility(View.GONE);

                        // Same hide-then-show after 900 ms as in the already-loaded branch.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                adsContainer.setVisibility(View.VISIBLE);
                            }
                        }, 900);
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // Reloads while the count is 0 through 4, five retries in all; the sixth
                        // failure hides the ad, drops the margin and clears the shared flag, so a
                        // later onCreate takes the loading branch again.
                        if (adRetryCount < 5) {
                            HomeConfig.adView.loadAd(HomeConfig.adRequest);
                            adRetryCount++;
                        } else {
                            HomeConfig.adView.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams controlParams =
                                    (RelativeLayout.LayoutParams) controlLayout.getLayoutParams();
                            controlParams.setMargins(0, 0, 0, 0);

                            HomeConfig.isTopAdLoaded = false;
                        }
                    }
                });
            }
        }

        //init background
        backgroundLayout = (RelativeLayout) findViewById(R.id.rl_app_bg);

        // The wallpaper is stored as a drawable resource id; bg1 is used when nothing was saved.
        SharedPreferences preferences = getSharedPreferences(
                "com.obralix.musicforsoundcloud.WALLPAPER_PREF", Context.MODE_PRIVATE);

        int pref_bg_id = preferences.getInt("WALLPAPER_INDEX", R.drawable.bg1);
        backgroundLayout.setBackgroundResource(pref_bg_id);

        playlistIndicator = (ImageView) findViewById(R.id.iv_playlist_indicator);
        playerIndicator = (ImageView) findViewById(R.id.iv_player_indicator);
        // The player dot starts highlighted because the pager is moved to item 1 below.
        playerIndicator.setImageResource(R.drawable.dot_orange);
        playlistPager = (ViewPager) findViewById(R.id.vp_playlist);

        //basiclayout the player screen
        titleText = (TextView) findViewById(R.id.tv_song_title);
        // Selected state is what lets single-line marquee text scroll, given suitable ellipsize
        // settings in the layout.
        titleText.setSelected(true);

        artistText = (TextView) findViewById(R.id.tv_song_artist);
        artistText.setSelected(true);

        positionText = (TextView) findViewById(R.id.tv_position);
        durationText = (TextView) findViewById(R.id.tv_duration);

        SongPagerAdapter adapter = new SongPagerAdapter(getSupportFragmentManager(),
                PlayerActivity.this);
        playlistPager.setAdapter(adapter);

        // Page 0 is the queue and page 1 the now-playing view; starting on 1 shows the player
        // first.
        playlistPager.setCurrentItem(1);
        playlistPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    playlistIndicator.setImageResource(R.drawable.dot_orange);
                    playerIndicator.setImageResource(R.drawable.dot_white);
                } else {
                    playerIndicator.setImageResource(R.drawable.dot_orange);
                    playlistIndicator.setImageResource(R.drawable.dot_white);
                }

                // The track list is pushed again on every page change, so each page shows the
                // service's current queue.
                updateAdapter();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                          int positionOffsetPixels) {
            }
        });

        // buttons bottom the player screen
        ImageButton homeButton = (ImageButton) findViewById(R.id.ib_home);
        shareButton = (ImageButton) findViewById(R.id.ib_share_sc);
        ImageButton bgButton = (ImageButton) findViewById(R.id.ib_bg);
        ImageButton timerButton = (ImageButton) findViewById(R.id.ib_timer);
        ImageButton moreButton = (ImageButton) findViewById(R.id.ib_more);
        favoriteButton = (ImageView) findViewById(R.id.ib_favorite);
        downloadButton = (ImageView) findViewById(R.id.ib_download);
        playButton = (ImageButton) findViewById(R.id.ib_play);
        loadingProgress = (ProgressBar) findViewById(R.id.ib_progress);
        loadingProgress.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(PlayerActivity.this, R.color.white),
                PorterDuff.Mode.MULTIPLY
        );

        ImageButton prevButton = (ImageButton) findViewById(R.id.ib_prev);
        ImageButton nextButton = (ImageButton) findViewById(R.id.ib_next);
        shuffleButton = (ImageView) findViewById(R.id.ib_shuffle);
        repeatButton = (ImageView) findViewById(R.id.ib_repeat);
        seekBar = (SeekBar) findViewById(R.id.sb_progress);
        seekBar.getThumb().setColorFilter(
                ContextCompat.getColor(PlayerActivity.this, R.color.colorToolbar),
                PorterDuff.Mode.SRC_IN);

        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags are handled here; setProgress calls from progressUpdater also land in
                // this method and are skipped.
                if (fromUser) {
                    int secondary = seekBar.getSecondaryProgress();
                    // Dragging past the buffered (secondary) progress is pinned to it. Example:
                    // with songDuration 200000 ms and 40 buffered, dragging to 30 shows 60000 ms,
                    // while dragging to 70 snaps back to 40 and shows 80000 ms.
                    if (progress <= secondary) {
                        int positionValue = songDuration * progress / 100;
                        positionText.setText(AppUtils.formatDuration(positionValue));
                        seekBar.setProgress(progress);
                    } else {
                        seekBar.setProgress(secondary);
                        int positionValue = secondary * songDuration / 100;
                        positionText.setText(AppUtils.formatDuration(positionValue));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Polling stops during a drag so it doesn't overwrite the thumb the user is
                // moving.
                handler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                handler.removeCallbacks(progressUpdater);

                // Seeking is ignored while the player is preparing. The updater is rescheduled
                // either way, so the bar follows playback again.
                if (playEnabled) {
                    // Uses the service's own duration here rather than songDuration, so the seek
                    // target is scaled against what the player reports.
                    int duration = musicService.getDuration();
                    int newPosition = AppUtils.scaleByPercent(
                            seekBar.getProgress(), duration);

                    musicService.seekTo(newPosition);
                }
                scheduleProgressUpdate();
            }
        });

        homeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Home and back both bump the interstitial counter, mark an interstitial as
                // pending and ask MainActivity to skip its next refresh before finishing.
                view.startAnimation(HomeConfig.fadeAnimation);
                HomeConfig.interstitialCounter++;
                HomeConfig.interstitialPending = true;
                MainActivity.setSkipNextRefresh();
                finish();
            }
        });

        // share your song playing
        shareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Reachable only while the share button is visible, which updateShareButton allows
                // just for tracks with a non-empty URI.
                shareApp(musicService.getCurrentTrack().getTitle(),
                        musicService.getCurrentTrack().getUri());
            }
        });

        // background player activity
        bgButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                Intent chooserIntent = new Intent(PlayerActivity.this,
                        BgChooserActivity.class);

                // Request code 20 is matched in onActivityResult to apply the chosen wallpaper.
                startActivityForResult(chooserIntent, 20);
            }
        });

        // stop timer
        timerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                StopTimerDialog timerDialog = new StopTimerDialog();
                // The dialog reads and writes the sleep-timer deadline only through this bridge,
                // so the deadline is held by the service rather than the dialog.
                timerDialog.setTimerListener(new StopTimerDialog.TimerListener() {

                    @Override
                    public long getDeadline() {
                        return musicService.getTimerDeadline();
                    }

                    @Override
                    public void setDeadline(long deadline) {
                        musicService.setTimerDeadline(deadline);
                    }
                });

                // Shown through getFragmentManager, the framework manager, unlike the support
                // manager used by the pager.
                timerDialog.show(getFragmentManager(), "Timer Dialog");
            }
        });

        // menu player
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View anchor) {
                anchor.startAnimation(HomeConfig.fadeAnimation);
                showPopupMenu(anchor);
            }
        });

        // favorite song
        favoriteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                // The toggle decides from the database rather than the icon, so a stale icon is
                // corrected by the press.
                LocalTrack selectedTrack = musicService.getCurrentTrack();
                if (isFavorite(selectedTrack)) {
                    removeFavorite(selectedTrack);
                    favoriteButton.setImageResource(R.drawable.ic_favorite);
                } else {
                    addToFavorite();
                    favoriteButton.setImageResource(R.drawable.ic_favorite_active);
                }
            }
        });

        // download
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                // Only tracks with a permalink can be downloaded; the URL is the permalink plus
                // the client_id query parameter from HomeConfig.
                LocalTrack currentTrack = musicService.getCurrentTrack();
                String permalinkUrl = currentTrack.getPermalinkUrl();
                if( permalinkUrl != null) {
                    String downloadUrl = permalinkUrl +
                            "?client_id=" + HomeConfig.clientId;
                    // The record is added before the task starts so updateDownloadButton can show
                    // the loading animation right away; the 999 here must match the value passed
                    // to contains there.
                    DownloadRecords.getInstance().add(currentTrack.getTitle(),
                            currentTrack.getAuthor(), currentTrack.getPermalinkUrl(), 999);
                    DownloadTask downloadTask = new DownloadTask(
                            PlayerActivity.this, currentTrack, downloadButton);
                    downloadTask.execute(downloadUrl, currentTrack.getTitle(), "mp3",
                            currentTrack.getAuthor(), currentTrack.getFilePath());
                    // Kept in AppDataStore slot 8 so a later updateDownloadButton, also on a new
                    // instance of this screen, can point the running task at the current button.
                    AppDataStore.getInstance().put(8, downloadTask);
                } else {
                    Toast.makeText(getApplicationContext(),
                            R.string.msg_track_no_support_download,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // play or pause the player
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                // Ignored while PREPARING, so play and pause are never sent to a player that is
                // still loading.
                if (playEnabled) {
                    if (musicService.isPlaying()) {
                        musicService.pause();
                    } else {
                        musicService.play();
                    }
                }
            }
        });

        // prev button
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                // The labels are refreshed right after the service switches tracks instead of
                // waiting for a broadcast.
                musicService.playPrevious();
                updateTrackInfo();
            }
        });

        // next button
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                musicService.playNext();
                updateTrackInfo();
            }
        });

        // shuffle button
        shuffleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                // false means toggle: the service's flag is flipped and the icon follows it.
                updateShuffleIcon(false);
            }
        });

        // repeat button
        repeatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                updateRepeatIcon(false);
            }
        });

        // Two native ads are created for each activity instance and stored in HomeConfig, hidden
        // until their listeners in setupAds report a load.
        HomeConfig.nativeAdRecent = AppUtils.createPlayingNativeAd(this);
        HomeConfig.nativeAdLocal = AppUtils.createPlayingNativeAd(this);

        HomeConfig.nativeAdRecent.setVisibility(View.GONE);
        HomeConfig.nativeAdLocal.setVisibility(View.GONE);

        setupAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Built with the application context and kept for later starts.
        if (serviceIntent == null) {
            serviceIntent = new Intent(getApplicationContext(),
                    MusicService.class);
        }
        // BIND_AUTO_CREATE starts the service if needed; a false result leaves serviceBound false,
        // so onStop won't try to unbind.
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_PLAYER_CHANGE_STATE");
        intentFilter.addAction("ACTION_NEXT_PREV_FROM_SERVICE");
        // The receiver matches these same plain action strings.
        registerReceiver(playerReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Polling is stopped before unbinding, because the runnable reads musicService.
        handler.removeCallbacks(progressUpdater);

        // The binding made in onStart is released here, whether or not the service has connected.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }

        // Pairs with the registration made in the preceding onStart.
        unregisterReceiver(playerReceiver);
    }

    /**
     * Publishes the current track and whether it is playing as a SessionInfo in AppDataStore slot
     * 7, then asks the adapter to refresh page 0, the queue; with no current track nothing is
     * stored or refreshed.
     */
    private void setSongFlag(SongPagerAdapter adapter, boolean state) {
        LocalTrack track = musicService.getCurrentTrack();

        if (track != null) {
            AppDataStore.getInstance().put(7,
                    SessionInfo.update(track.getTitle(),
                            track.getAuthor(),
                            track.getPermalinkUrl(),
                            musicService.getParentUrl(), state));

            adapter.refreshFirstPage(0);
        }
    }

    /**
     * Maps each service state to the play icon, the spinner, the now-playing flag on page 1 and
     * the shared session flag.
     */
    private void updatePlayerState(final PlayerState state) {
        SongPagerAdapter adapter = (SongPagerAdapter) playlistPager.getAdapter();

        switch (state) {
            case PREPARING:
                // STARTED and ERROR are the only states that hide the spinner again, and only
                // STARTED sets playEnabled back to true.
                playEnabled = false;
                loadingProgress.setVisibility(View.VISIBLE);
                break;

            case STARTED:
                playEnabled = true;
                loadingProgress.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.ic_pause_max);
                adapter.setPlaying(1, true);
                setSongFlag(adapter, true);
                break;

            case PAUSED:
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPlaying(1, false);
                setSongFlag(adapter, false);
                break;

            case STOPPED:
            case COMPLETED:
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPlaying(1, false);
                setSongFlag(adapter, false);
                // Unlike the other stopped states, these also re-read the track info.
                updateTrackInfo();
                break;

            case IDLE:
            case INITIALIZED:
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPlaying(1, false);
                setSongFlag(adapter, false);
                break;

            case RELEASE:
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPlaying(1, false);
                setSongFlag(adapter, false);
                break;

            case ERROR:
                // The player is reset before the UI is updated, and the user gets a
                // connection-error toast.
                musicService.resetPlayer();
                loadingProgress.setVisibility(View.GONE);
                playButton.setImageResource(R.drawable.ic_play_max);
                adapter.setPlaying(1, false);
                setSongFlag(adapter, false);
                Toast.makeText(PlayerActivity.this,
                        R.string.msg_error_connect_server, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Collects one pinned intent per keyword that matches an installed app, then opens a chooser
     * whose main entry is the first match and whose extra entries are the rest via
     * EXTRA_INITIAL_INTENTS. One app can appear twice if its names contain two of the keywords.
     */
    private void shareApp(String title, String permaLinkUrl) {
        List<Intent> targetShareIntents = new ArrayList<>();
        String[] packages = {"facebook", "twitter", "plus", "line", "zalo", "gmail"};
        for (String keyword : packages) {
            Intent intent = createShareIntent(keyword, title, permaLinkUrl);
            if (intent != null) {
                targetShareIntents.add(intent);
            }
        }

        // With none of the listed apps installed there is nothing to share to.
        if (targetShareIntents.isEmpty()) return;
        Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), "Share app");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[targetShareIntents.size()]));
        startActivity(chooserIntent);
    }

    /**
     * Shows the button and returns true only when the track is not marked downloaded and its title
     * is not among the tracks in AppDataStore slot 3; otherwise hides it and returns false. A null
     * track or button returns false and leaves visibility unchanged.
     */
    private boolean showDownloadButton(LocalTrack selectedTrack, ImageView button) {
        boolean isVisible = false;

        if(selectedTrack != null && button != null) {
            List<LocalTrack> list = null;
            try {
                // An exception while fetching or casting the slot is swallowed, leaving list null,
                // which counts as no match.
                list = (List<LocalTrack>)
                        AppDataStore.getInstance().get(3);
            } catch (Exception e) {}

            boolean isContains = false;
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    // Matching is by title alone, and a track with a null title never matches.
                    if (selectedTrack.getTitle() != null &&
                            selectedTrack.getTitle().equals(list.get(i).getTitle())) {
                        isContains = true;
                        break;
                    }
                }
            }

            if(!isContains && !selectedTrack.isDownloaded()) {
                isVisible = true;
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }

        return isVisible;
    }

    /**
     * Offers every playlist except Favorites as a popup item and adds the current track to the one
     * tapped; with no other playlist it shows a toast instead of a menu.
     */
    private void showPlaylistMenu(final View anchor) {
        PopupMenu popupMenu = new PopupMenu(PlayerActivity.this, anchor);
        Menu menu = popupMenu.getMenu();
        List<Profile> profiles = MusicDatabase.getInstance(PlayerActivity.this).getPlaylists();


        int favIndex = -1;
        for (int i = 0; i < profiles.size(); i++) {
            // Only the first playlist named exactly Favorites is removed from the list.
            if (profiles.get(i).getName().equals("Favorites")) {
                favIndex = i;
                break;
            }
        }

        if (favIndex != -1) {
            profiles.remove(favIndex);
        }

        if (profiles.size() == 0) {
            Toast toast = Toast.makeText(PlayerActivity.this, R.string.msg_no_playlist, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        for (int i = 0; i < profiles.size(); i++) {
            menu.add(profiles.get(i).getName());
        }
        // The listener is attached right after show; taps are handled later on the same thread, so
        // it is in place before any can arrive.
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The item title is the playlist name, so the insert targets the playlist by name;
                // two playlists with the same name can't be told apart.
                String playlistName = item.getTitle().toString();
                List<LocalTrack> list = new ArrayList<>();
                list.add(musicService.getCurrentTrack());
                MusicDatabase.getInstance(PlayerActivity.this).insertPlaylistTracks(list, playlistName);

                Toast toast = Toast.makeText(PlayerActivity.this, R.string.msg_added_song_to_playlist, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                FavoritesFragment.requestRefresh();
                return true;
            }
        });

    }

    /**
     * With set true it only mirrors the service's shuffle flag in the icon; with false it flips
     * the flag and then shows the new value. Returns early before the service connects or the view
     * exists.
     */
    private void updateShuffleIcon(boolean set) {
        if (musicService == null || shuffleButton == null) return;

        boolean shuffle = musicService.isShuffle();
        if (set) {
            if (shuffle) {
                shuffleButton.setImageResource(R.drawable.ic_shuffter_sel);
            } else {
                shuffleButton.setImageResource(R.drawable.ic_no_shuffter);
            }
        } else {
            if (shuffle) {
                musicService.setShuffle(false);
                shuffleButton.setImageResource(R.drawable.ic_no_shuffter);
            } else {
                musicService.setShuffle(true);
                shuffleButton.setImageResource(R.drawable.ic_shuffter_sel);
            }
        }
    }

    /**
     * Scans the Favorites playlist for an entry with the same title, author and permalink;
     * permalinks compare null-safely through TextUtils.equals, while title and author use equals
     * on the selected track. A null track gives false.
     */
    private boolean isFavorite(LocalTrack selectedTrack) {
        boolean isFavorite = false;

        if (selectedTrack == null) {
            return isFavorite;
        }

        List<LocalTrack> favoriteTrack = MusicDatabase.getInstance(PlayerActivity.this)
                .getPlaylistTracks("Favorites");

        for (int i = 0; i < favoriteTrack.size(); i++) {
            LocalTrack track = favoriteTrack.get(i);

            if (selectedTrack.getTitle().equals(track.getTitle()) &&
                    selectedTrack.getAuthor().equals(track.getAuthor()) &&
                    TextUtils.equals(selectedTrack.getPermalinkUrl(), track.getPermalinkUrl())) {
                isFavorite = true;
                break;
            }
        }

        return isFavorite;
    }

    /**
     * Deletes by title only, so the match used here is looser than the title, author and permalink
     * match in isFavorite.
     */
    private void removeFavorite(LocalTrack selectedTrack) {
        MusicDatabase.getInstance(PlayerActivity.this).deletePlaylistTrack(
                selectedTrack.getTitle(), "Favorites");
        Toast toast = Toast.makeText(PlayerActivity.this, R.string.msg_removed_song_to_favorite, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        FavoritesFragment.requestRefresh();
    }

    /**
     * Called on connect and on every track change; needs a connected service.
     */
    private void updateFavoriteIcon() {
        if (isFavorite(musicService.getCurrentTrack())) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_active);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite);
        }
    }

    /**
     * With set false it advances the cycle NONE to ALL to CURRENT to NONE and updates the icon;
     * with set true it only shows the current mode. A null mode is first stored as REPEAT_NONE, so
     * a press from that state moves to REPEAT_ALL.
     */
    private void updateRepeatIcon(boolean set) {
        if (musicService == null) return;

        RepeatMode repeatMode = musicService.getRepeatMode();
        if (repeatMode == null) {
            repeatMode = RepeatMode.REPEAT_NONE;
            musicService.setRepeatMode(repeatMode);
        }
        if (set) {
            if (repeatMode == RepeatMode.REPEAT_NONE) {
                repeatButton.setImageResource(R.drawable.ic_no_repeat);
            } else if (repeatMode == RepeatMode.REPEAT_ALL) {
                repeatButton.setImageResource(R.drawable.ic_repeat_all);
            } else if (repeatMode == RepeatMode.REPEAT_CURRENT) {
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
            }
        } else {
            if (repeatMode == RepeatMode.REPEAT_NONE) {
                musicService.setRepeatMode(RepeatMode.REPEAT_ALL);
                repeatButton.setImageResource(R.drawable.ic_repeat_all);
            } else if (repeatMode == RepeatMode.REPEAT_ALL) {
                musicService.setRepeatMode(RepeatMode.REPEAT_CURRENT);
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
            } else if (repeatMode == RepeatMode.REPEAT_CURRENT) {
                musicService.setRepeatMode(RepeatMode.REPEAT_NONE);
                repeatButton.setImageResource(R.drawable.ic_no_repeat);
            }
        }
    }

    /**
     * Only downloaded tracks qualify; for those the permalink field serves as the file path, both
     * for the DATA column and to pick the MediaStore audio table.
     */
    private void setAsRingtone(LocalTrack track) {
        if(!track.isDownloaded()) {
            Toast toast = Toast.makeText(PlayerActivity.this, R.string.msg_please_download_first, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, track.getPermalinkUrl());
                values.put(MediaStore.MediaColumns.TITLE, track.getTitle());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                values.put(MediaStore.Audio.Media.ARTIST, track.getAuthor());
                values.put(MediaStore.Audio.Media.DURATION, track.getStreamUrl());
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                values.put(MediaStore.Audio.Media.IS_MUSIC, true);

                Uri uri = MediaStore.Audio.Media.getContentUriForPath(track.getPermalinkUrl());
                // Any existing row for the same path is deleted first, so repeated calls replace
                // the entry instead of adding another.
                getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{track.getPermalinkUrl()});

                Uri newUri = getContentResolver().insert(uri, values);

                // The inserted row becomes the system default ringtone; an exception anywhere in
                // these steps shows the failure toast instead.
                RingtoneManager.setActualDefaultRingtoneUri(PlayerActivity.this, RingtoneManager.TYPE_RINGTONE, newUri);

                Toast toast = Toast.makeText(PlayerActivity.this, "[" + track.getTitle() + "] " + getResources().getString(R.string.msg_set_as_ringtone), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } catch(Exception e) {
                Toast toast = Toast.makeText(PlayerActivity.this, R.string.msg_set_as_ringtone_failed, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Pushes the service's track list into the pager adapter; does nothing before the service
     * connects.
     */
    private void updateAdapter() {
        SongPagerAdapter adapter = (SongPagerAdapter) playlistPager.getAdapter();

        if (musicService != null) {
            adapter.setSongs(musicService.getTracks());
        }
    }

    /**
     * Refreshes everything tied to the current track, in this order: download and share buttons,
     * title and artist, a reset position label, duration, page 1's track, favorite icon, session
     * flag and finally page 1's redraw. It reads musicService without a null check, so callers
     * must run after the service connects.
     */
    private void updateTrackInfo() {
        LocalTrack track = musicService.getCurrentTrack();
        updateDownloadButton();
        updateShareButton();

        titleText.setText(track.getTitle());
        artistText.setText(track.getAuthor());
        positionText.setText(R.string.default_position);

        try {
            // The duration is parsed from the value getStreamUrl returns; a null or non-numeric
            // value gives 0.
            songDuration = Integer.valueOf(track.getStreamUrl());
        } catch (Exception e) {
            songDuration = 0;
        }

        durationText.setText(AppUtils.formatDuration(songDuration));

        SongPagerAdapter adapter = (SongPagerAdapter) playlistPager.getAdapter();
        adapter.setSong(1, track);

        updateFavoriteIcon();
        setSongFlag(adapter, musicService.isPlaying());
        // Page 1 is redrawn last, after both its track and the session flag are set.
        adapter.refreshSecondPage(1);

    }

    /**
     * When the button is visible it shows the static download icon, unless DownloadRecords already
     * holds this track, in which case Glide plays the animated loading GIF in its place.
     */
    private void updateDownloadButton() {
        if(musicService == null) return;

        LocalTrack selectedTrack = musicService.getCurrentTrack();
        if(showDownloadButton(selectedTrack, downloadButton)) {
            DownloadRecords instance = DownloadRecords.getInstance();
            boolean contains = instance.contains(selectedTrack.getTitle(),
                    selectedTrack.getAuthor(), selectedTrack.getPermalinkUrl(), 999);

            if (!contains) {
                downloadButton.setImageResource(R.drawable.ic_download);
            } else {
                downloadButton.setContentDescription("Gif");
                Glide.with(PlayerActivity.this).load(
                        AppUtils.getLoadingIcon(PlayerActivity.this, false)).asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(downloadButton);
            }
        }

        try {
            // A task stored in slot 8 by the download click is pointed at this button, so its
            // updates reach the current screen; an exception from a wrong type in the slot is
            // ignored.
            DownloadTask task = (DownloadTask)
                    AppDataStore.getInstance().get(8);
            if(task != null) {
                task.setImageView(downloadButton);
            }
        } catch(Exception e) {}
    }

    /**
     * Hides sharing for tracks whose URI is null or empty.
     */
    private void updateShareButton() {
        if(musicService == null) return;

        String link = musicService.getCurrentTrack().getUri();
        if(link != null && !link.isEmpty()) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each call posts one more run of progressUpdater 250 ms later.
     */
    private void scheduleProgressUpdate() {
        handler.postDelayed(progressUpdater, 250);
    }

    /**
     * Drives the seek bar's secondary progress, which limits how far the user may drag: a
     * downloaded track is fully available at once, a streamed one follows the player's buffering
     * percent.
     */
    private void updateBufferProgress() {
        if(!musicService.getCurrentTrack().isDownloaded()) {
            // A one-element array lets the anonymous listener and runnable share a mutable flag,
            // since captured locals must be effectively final.
            final boolean bufferUpdated[] = {false};

            MediaPlayerWrapper wrapper = musicService.getPlayer();
            if (wrapper != null) {
                wrapper.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                        // The buffering percent, 0 to 100, maps straight onto the bar's 0-100
                        // scale.
                        seekBar.setSecondaryProgress(percent);
                        bufferUpdated[0] = true;
                    }
                });

                // Without buffering updates within a second, treat the track as fully buffered
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!bufferUpdated[0]) {
                            seekBar.setSecondaryProgress(100);
                        }
                    }
                }, 1000);
            }
        } else {
            seekBar.setSecondaryProgress(100);
        }
    }

    /**
     * Creates the Favorites playlist on first use, then inserts the current track; isFavorite and
     * removeFavorite use the same playlist name.
     */
    private void addToFavorite() {
        // Create the Favorites playlist if it doesn't exist yet
        if (MusicDatabase.getInstance(PlayerActivity.this)
                .getPlaylist("Favorites") == null) {
            MusicDatabase.getInstance(PlayerActivity.this)
                    .createPlaylist("Favorites");
        }

        List<LocalTrack> list = new ArrayList<>();
        list.add(musicService.getCurrentTrack());
        MusicDatabase.getInstance(PlayerActivity.this).insertPlaylistTracks(list, "Favorites");

        Toast toast = Toast.makeText(PlayerActivity.this, R.string.msg_added_song_to_favorite, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        FavoritesFragment.requestRefresh();
    }

    /**
     * Opens the system audio-effect panel for the service's audio session; when no app handles the
     * intent the exception is caught and a not-supported toast appears. Request code 30 is not
     * handled in onActivityResult.
     */
    private void openEqualizer() {
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, musicService.getAudioSessionId());
            startActivityForResult(intent, 30);
        } catch (Exception e) {
            Toast.makeText(this, R.string.msg_no_support_sound_effect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called by the queue page when a track is picked: the service switches to it and starts it,
     * the bar is reset to 0 of 100, and track info, polling and buffering are refreshed in the
     * same order onServiceConnected uses.
     */
    @Override
    public void onTrackSelected(LocalTrack track) {
        musicService.setCurrentTrack(track);
        musicService.playCurrentTrack();
        seekBar.setProgress(0);
        seekBar.setMax(100);

        updateTrackInfo();
        scheduleProgressUpdate();
        updateBufferProgress();
    }

    /**
     * Shows each native ad once it loads and records that in HomeConfig: nativeAdRecent sets
     * isLocalAdLoaded and nativeAdLocal sets isPlaylistAdLoaded. Either load reloads the queue
     * page; a failure hides that ad and clears its flag.
     */
    public void setupAds() {
        HomeConfig.nativeAdRecent.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                HomeConfig.nativeAdRecent.setVisibility(View.VISIBLE);
                HomeConfig.isLocalAdLoaded = true;

                refreshPlaylistFragment();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                HomeConfig.nativeAdRecent.setVisibility(View.GONE);
                HomeConfig.isLocalAdLoaded = false;
            }
        });

        HomeConfig.nativeAdLocal.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                HomeConfig.nativeAdLocal.setVisibility(View.VISIBLE);
                HomeConfig.isPlaylistAdLoaded = true;

                refreshPlaylistFragment();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                HomeConfig.nativeAdLocal.setVisibility(View.GONE);
                HomeConfig.isPlaylistAdLoaded = false;
            }
        });
    }

    /**
     * The tag follows the format FragmentPagerAdapter gives its fragments, with item 0 being the
     * queue page; null means that page hasn't been created yet, and nothing is reloaded.
     */
    public void refreshPlaylistFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + playlistPager.getId() + ":0");
        if (fragment != null) {
            ((PlaylistQueueFragment) fragment).loadQueue();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the wallpaper chooser's result is handled, and a null data intent leaves the
        // background unchanged. The preference read in onCreate is not written here.
        if (requestCode == 20) {
            if (data == null) return;

            final int change_bg_id = data.getIntExtra("SELECTED_WALLPAPER",
                    R.drawable.bg1);
            backgroundLayout.setBackgroundResource(change_bg_id);
        }
    }

    /**
     * Back does the same as the home button, minus the fade animation.
     */
    @Override
    public void onBackPressed() {
        HomeConfig.interstitialCounter++;
        HomeConfig.interstitialPending = true;
        MainActivity.setSkipNextRefresh();
        finish();
    }

}
