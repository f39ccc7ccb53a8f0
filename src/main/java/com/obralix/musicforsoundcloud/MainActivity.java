/*
 * Runs the app's main screen: a five-page tab pager, a draggable floating button for the playing
 * track, and banner, interstitial and native ads. onStart binds MusicService and onStop unbinds
 * it. The service connection and a broadcast receiver for player-state and next/previous events
 * drive updatePlayerState and refreshPlayback. Those copy the current track into AppDataStore
 * entries 7, 4 and 5 and ask the pager adapter to redraw. Fragments call back into playTracks,
 * hideFabIfSameTrack and the refresh methods, most of which need a connected service, while
 * network results for the client id and country detection come back through the RequestLogger
 * callbacks.
 */
package com.obralix.musicforsoundcloud;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.obralix.lib.RateDialogHelper;
import com.obralix.musicforsoundcloud.activities.PlayerActivity;
import com.obralix.musicforsoundcloud.adapters.MainPagerAdapter;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.database.SongListProvider;
import com.obralix.musicforsoundcloud.fragments.CountryDialog;
import com.obralix.musicforsoundcloud.fragments.RecentsFragment;
import com.obralix.musicforsoundcloud.fragments.TopHitFragment;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.network.DownloadTask;
import com.obralix.musicforsoundcloud.network.TrackSaveTask;
import com.obralix.musicforsoundcloud.network2.JsonParser;
import com.obralix.musicforsoundcloud.network2.JsonRequest;
import com.obralix.musicforsoundcloud.network2.RequestLogger;
import com.obralix.musicforsoundcloud.network2.RequestManager;
import com.obralix.musicforsoundcloud.network2.RequestType;
import com.obralix.musicforsoundcloud.service.MusicService;
import com.obralix.musicforsoundcloud.service.PlayerState;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.List;
import java.util.Locale;

/**
 * Implements RequestLogger because the JsonRequests built here pass this activity as their logger,
 * so their results come back to logSuccess, logParseFailure and logErrorResponse.
 */
public class MainActivity extends AppCompatActivity implements RequestLogger{

    /**
     * Set by onServiceConnected and cleared on disconnect; most playback methods dereference it
     * without a check, so they may only run while the service is connected.
     */
    private MusicService musicService;
    /**
     * Holds bindService's result from onStart, so onStop knows there is a binding to release even
     * if onServiceConnected never ran.
     */
    private boolean serviceBound = false;
    /**
     * Created on the first onStart of this instance and reused by every later one.
     */
    private Intent serviceIntent;
    private FloatingActionButton fabPlaying;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * It is set as soon as either a saved position or the default offset has been applied.
     */
    private boolean fabPositioned = false;
    private InterstitialAd interstitialAd;
    /**
     * Counts reload attempts after failed loads; the second interstitial and the banner have their
     * own counters below, and onStart resets all three.
     */
    private int interstitialFailCount = 0;
    private  InterstitialAd secondInterstitialAd;
    private int secondInterstitialFailCount = 0;
    private AdView bannerAdView;
    private LinearLayout exitAdsContainer;
    private int bannerFailCount = 0;

    /**
     * A one-shot flag shared by all instances: setSkipNextRefresh arms it, and the next
     * refreshPlayback clears it instead of saving the track.
     */
    private static boolean skipNextRefresh = false;
    // The handler the process had before MainActivity's own; the system's ends the process.
    private static Thread.UncaughtExceptionHandler systemCrashHandler;
    /**
     * True from onCreate until the first onResume, which only clears it; the banner's first
     * appearance comes from its onAdLoaded delay.
     */
    private boolean skipResumeBanner;
    /**
     * Becomes true once a loaded banner has been made visible; onResume re-shows the banner only
     * while it is true.
     */
    private boolean bannerAdLoaded;

    /**
     * The connection may arrive well after onStart returns, so code that runs before it sees
     * musicService as null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder)service;
            musicService = binder.getService();
            if(musicService != null) {
                serviceBound = true;
                // With no current track the button stays hidden as onCreate left it; otherwise it
                // is shown and resynced with the player.
                if(musicService.getCurrentTrack() != null){
                    showFab();
                    refreshPlayback();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until onStop unbinds: the service connects again when it restarts.
            musicService = null;
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so it only reacts while the activity is
     * started, and only to the two actions added to the filter there.
     */
    private BroadcastReceiver playerStateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent playIntent) {
            // Until the service connects, there is nothing to update: onServiceConnected catches up
            // with the player's state itself.
            if (musicService == null) return;
            if ("ACTION_PLAYER_CHANGE_STATE".equals(playIntent.getAction())) {
                PlayerState playerState = (PlayerState) playIntent.getSerializableExtra("PLAYER_STATE");
                updatePlayerState(playerState);
            }
            //new broadcast event from service
            if("ACTION_NEXT_PREV_FROM_SERVICE".equals(playIntent.getAction())){
                // A next or previous step taken by the service changes its current track, so
                // refreshPlayback reads the track again and rewrites the session info.
                refreshPlayback();
            }
        }
    };

    /**
     * Armed by hideFabIfSameTrack and consumed by the next refreshPlayback, which deletes the
     * playing track's title from the recent tracks in MusicDatabase.
     */
    private boolean pendingRecentRemoval = false;

    /**
     * A null customView inflates title_tab_layout; otherwise the tab's existing view is restyled
     * in place. Title and icons come from the HomeConfig arrays at position, so those arrays need
     * an entry for every tab index, 0 to 4 here. The selected flag picks the selected icon and
     * colorToolbar; otherwise it picks the unselected icon and colorToolbarInactive.
     */
    private void setupTabView(View customView, int position, boolean selected) {
        View view;
        if (customView == null) {
            view = getLayoutInflater().inflate(R.layout.title_tab_layout, null);
        } else {
            view = customView;
        }

        ImageView tab_img = (ImageView) view.findViewById(R.id.imageView_tab_icon);
        TextView tab_title = (TextView) view.findViewById(R.id.textView_tab_title);
        tab_title.setText(HomeConfig.topTabTitles[position]);
        if (selected) {
            tab_img.setImageResource(HomeConfig.topTabIconsSelected[position]);
            tab_title.setTextColor(ContextCompat.getColor(this,
                    R.color.colorToolbar));
        } else {
            tab_img.setImageResource(HomeConfig.topTabIconsUnselected[position]);
            tab_title.setTextColor(ContextCompat.getColor(this,
                    R.color.colorToolbarInactive));
        }

        // getTabAt must return a tab, so position has to be below the tab count that
        // setupWithViewPager created.
        tabLayout.getTabAt(position).setCustomView(view);
    }

    //update based on player state
    private void updatePlayerState(PlayerState playerState){
        // Only STARTED shows the animated icon and marks the session as playing. STOPPED and
        // COMPLETED also call refreshPlayback, so the service's current track is read again. ERROR
        // resets the player and shows a connection toast.
        switch(playerState){
            case RELEASE:
                updatePlayingIcon(false);
                updatePlayingInfo(false);
                break;
            case IDLE:
            case INITIALIZED:
            case PAUSED:
                updatePlayingIcon(false);
                updatePlayingInfo(false);
                break;
            case STARTED:
                updatePlayingIcon(true);
                updatePlayingInfo(true);
                break;
            case STOPPED:
            case COMPLETED:
                updatePlayingIcon(false);
                updatePlayingInfo(false);
                refreshPlayback();
                break;
            case ERROR:
                // This needs a bound service; the receiver drops broadcasts that arrive before it.
                musicService.resetPlayer();
                updatePlayingIcon(false);
                updatePlayingInfo(false);
                Toast.makeText(MainActivity.this, R.string.msg_error_connect_server, Toast.LENGTH_SHORT).show();
                break;
            default:break;
        }
    }

    //save country
    private void saveCountry(String countryCode){
        // onCreate starts detection only while this key is absent. apply updates the in-memory
        // preferences at once, so later reads in this process see the code immediately.
        SharedPreferences.Editor sharedPrefEditor = getSharedPreferences("com.obralix.musicforsoundcloud.COUNTRY_PREF",
                MODE_PRIVATE).edit();
        sharedPrefEditor.putString("COUNTRY_SEL", countryCode);
        sharedPrefEditor.apply();
    }

    /**
     * With loadXY false, x and y are ignored and the bottom margin grows by one smart-banner
     * height, lifting the default button above the banner. With loadXY true the button is anchored
     * top-start and its margins grow by the saved coordinates, with 50 pixels taken off the top
     * one. For example, a saved (300.4, 800.6) adds 751 to the top margin and 300 to the left
     * margin. Margins are added to rather than replaced, and onCreate makes exactly one call per
     * instance through fabPositioned.
     */
    private void positionFab(boolean loadXY, float x, float y){
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)fabPlaying.getLayoutParams();
        if(!loadXY) {
            params.bottomMargin += AdSize.SMART_BANNER.getHeightInPixels(this);
        } else {
            params.gravity = Gravity.TOP | Gravity.START;
            params.topMargin += Math.round(y) - 50;
            params.leftMargin += Math.round(x);
        }
        fabPlaying.setLayoutParams(params);
    }

    //set the current playing track information
    private void updatePlayingInfo(boolean play) {
        // Without a current track nothing is written, and AppDataStore keeps its previous values.
        LocalTrack playingSong = musicService.getCurrentTrack();
        if (playingSong != null) {
            // Entry 7 gets a SessionInfo built from the track and the play flag, which
            // hideFabIfSameTrack later compares against; entries 4 and 5 take the service's parent
            // type and id.
            AppDataStore.getInstance().put(7, SessionInfo.update(playingSong.getTitle(), playingSong.getAuthor(), playingSong.getPermalinkUrl(), musicService.getParentUrl(), play));
            AppDataStore.getInstance().put(4, musicService.getParentType());
            AppDataStore.getInstance().put(5, musicService.getParentId());
            MainPagerAdapter adapter = (MainPagerAdapter) viewPager.getAdapter();
            // Running onPageSelected again for the visible page lets it redraw with the new
            // session values.
            adapter.onPageSelected(viewPager.getCurrentItem());
        }
    }

    private void updatePlayingIcon(boolean play) {
        // The inactive icon is a static drawable. The active one is the playing_icon GIF loaded
        // through Glide with SOURCE disk caching, the same request onCreate loads into a hidden
        // view.
        if(!play) {
            fabPlaying.setImageResource(R.drawable.playing_icon_inactive);
        } else {
            fabPlaying.setContentDescription("Gif");
            Glide.with(this).load(R.raw.playing_icon).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().into(fabPlaying);
        }
    }

    /**
     * Static, so callers need no reference to this activity; it affects only the next
     * refreshPlayback, whichever instance runs it.
     */
    public static void setSkipNextRefresh(){
        skipNextRefresh = true;
    }

    /**
     * Runs only when online; the response is decoded into HomeConfig.clientId by logSuccess, and
     * the query string goes through AppUtils.encode before it is appended.
     */
    private void requestClientId(){
        //if we are online
        if(AppUtils.isOnline(MainActivity.this)) {
            String clientParams = "version=1&type=4";
            String clientUrl = "https://api.service.example/sapi.php?param=" + AppUtils.encode(clientParams);
            JsonRequest<?> request = new JsonRequest<>(clientUrl, this, RequestType.GET_CLIENT_ID, null);
            //add to requests
            RequestManager.getInstance(this).cancelAll();
            RequestManager.getInstance(this).add(request);
        }
    }

    /**
     * LibInitializer.init runs on a new thread, so onCreate returns without waiting for it;
     * exceptions from it or from starting the thread are printed and swallowed, so a failed init
     * does not stop the activity.
     */
    private void initLibraryInBackground() {
        try {
            Thread thread = new Thread()
            {
                @Override
                public void run() {
                    try {
                        com.obralix.lib.LibInitializer.init(MainActivity.this);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the exit confirmation around the shared HomeConfig.nativeAdAlbum view. A view can
     * have only one parent, and adding it while it is still attached would throw. For that reason
     * the dismiss listener detaches it each time the dialog closes, and the next dialog can attach
     * it again.
     */
    private void showExitDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.msg_exit_app);
        View view = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);

        exitAdsContainer = (LinearLayout) view.findViewById(R.id.ll_ads_container_exit);
        exitAdsContainer.addView(HomeConfig.nativeAdAlbum);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_never_show_again);
        // The choice is saved on every toggle rather than on Yes, so it sticks even if the user
        // then taps No; onBackPressed reads EXIT_APP_SEL to skip this dialog.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor sharedPrefEditor = getSharedPreferences("com.obralix.musicforsoundcloud.EXIT_APP_PREF", MODE_PRIVATE).edit();
                sharedPrefEditor.putBoolean("EXIT_APP_SEL", isChecked);
                sharedPrefEditor.apply();
            }
        });

        dialogBuilder.setView(view);

        dialogBuilder.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The dialog is cancelled first, and the activity finishes 300 ms later through a
                // Handler on the main thread.
                dialog.cancel();

                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.finish();
                            }
                        }, 300
                );
            }
        });
        dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (HomeConfig.nativeAdAlbum.getParent() != null) {
                    ((ViewGroup) HomeConfig.nativeAdAlbum.getParent()).removeView(HomeConfig.nativeAdAlbum);
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        dialogBuilder.show();
    }

    /**
     * Tab 0 starts selected, matching the pager's first page; this must run after
     * setupWithViewPager, because setupTabView styles the tabs that call created.
     */
    private void setupTabs() {
        setupTabView(null, 0, true);
        setupTabView(null, 1, false);
        setupTabView(null, 2, false);
        setupTabView(null, 3, false);
        setupTabView(null, 4, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means fragments from a previous instance are
        // not restored, and the pages are built anew.
        super.onCreate(null);
        setContentView(R.layout.root_layout);

        // Kept from the first onCreate, so a later one does not wrap the handler set here before.
        if (systemCrashHandler == null) systemCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler crashHandler = systemCrashHandler;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // The log tag includes element 2 of the current thread's stack trace; the message
                // is the throwable's localized message.
                Log.e("ERROR zzz: " + Thread.currentThread().getStackTrace()[2] , e.getLocalizedMessage());
                // The crash still goes on to the earlier handler, which ends the app.
                if (crashHandler != null) crashHandler.uncaughtException(thread, e);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // A limit of 4 with five pages keeps every created page's fragment alive, so switching
        // tabs does not recreate them, and refreshFragments can find them by tag.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), this));

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // Creates the tabs from the adapter, which setupTabs then gives custom views.
        tabLayout.setupWithViewPager(viewPager);
        //setup tab information
        setupTabs();

        requestClientId();

        // Detection runs only while no code is saved. It tries the network country first. If that
        // is empty and the device is online, it sends a detect-country request that logSuccess
        // answers. Offline, it opens the manual CountryDialog.
        String savedCountryCode = getSharedPreferences("com.obralix.musicforsoundcloud.COUNTRY_PREF", MODE_PRIVATE).getString("COUNTRY_SEL", null);
        //set country code
        if (savedCountryCode == null) {
            String cc = AppUtils.getNetworkCountry(this);
            //save country code
            if (cc != null && !cc.isEmpty()) {

                // Locale.ROOT makes the lower-casing independent of the device language.
                saveCountry(cc.toLowerCase(Locale.ROOT));
            } else if (AppUtils.isOnline(this)) {
                String service_url = "https://ipfind.co/me?auth=YOUR_IPFIND_AUTH_KEY";
                JsonRequest<?> request = new JsonRequest<>(service_url, this, RequestType.DETECT_COUNTRY, null);
                //add to requests
                RequestManager.getInstance(this).cancelAll();
                RequestManager.getInstance(this).add(request);
            } else {
                //launch
                new CountryDialog().show(getFragmentManager(), "Country Chooser Dialog");
            }
        }

        //tab listeners
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Every tab is restyled, not just the two that changed, by handing each existing
                // custom view back to setupTabView.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    View tabView = tabLayout.getTabAt(i).getCustomView();
                    setupTabView(tabView, i, position == i);
                }
                MainPagerAdapter mPagerAdapter = (MainPagerAdapter) viewPager
                        .getAdapter();
                // Page 2 is refreshed every time it becomes current; errors from that refresh are
                // printed and ignored.
                if (position == 2) {
                    try {
                        mPagerAdapter.refreshThirdTab();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mPagerAdapter.onPageDeselected(position);
                AppUtils.toggleKeyboard(MainActivity.this, false);
                // Skipped until the service connects; otherwise the session info is rewritten from
                // the current playing state.
                if(musicService != null)updatePlayingInfo(musicService.isPlaying());
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                           int positionOffsetPixels) {
            }
        });

        //fabPlaying
        fabPlaying = (FloatingActionButton) findViewById(R.id.fab_playing);

        // FAB_PREF holds the position saved after a drag; 999999 is the default for a missing key
        // and means nothing was saved, so the layout's default position is used.
        SharedPreferences fabSharedPref = getSharedPreferences("com.obralix.musicforsoundcloud.FAB_PREF", MODE_PRIVATE);
        //FAB_X,Y
        float FAB_X = fabSharedPref.getFloat("FAB_X",999999);
        float FAB_Y = fabSharedPref.getFloat("FAB_Y",999999);

        // Both coordinates must be present; savePosition writes them together.
        if(FAB_X != 999999 && FAB_Y != 999999) {
            fabPositioned = true;
            positionFab(true, FAB_X, FAB_Y);
        }

        //hide until needed
        fabPlaying.setVisibility(View.GONE);
        //fab listener
        fabPlaying.setOnTouchListener(new View.OnTouchListener() {

            // dX and dY keep the button's position at ACTION_DOWN, to tell a tap from a drag.
            // NEW_X and NEW_Y hold the offset from finger to button. count stays 0 until a move
            // happens.
            float dX, dY;
            float NEW_X, NEW_Y;
            int count;

            private void savePosition(float newX, float newY) {
                SharedPreferences.Editor sharedPrefEditor = getSharedPreferences("com.obralix.musicforsoundcloud.FAB_PREF",
                        MODE_PRIVATE).edit();
                sharedPrefEditor.putFloat("FAB_X", newX);
                sharedPrefEditor.putFloat("FAB_Y", newY);
                sharedPrefEditor.apply();
            }

            // Clamps the button after a drag. x is kept between 2 and the screen width minus the
            // button size. y is kept between the status-bar height and the screen height minus the
            // button, a smart banner and the tab bar. For example, on a 1080-pixel-wide screen
            // with a 168-pixel button, x = 1000 becomes 912.
            private void snapToBounds(View fab) {
                int screenSize[] = AppUtils.getScreenSize(MainActivity.this);
                int fabSize = (int) getResources().getDimension(R.dimen.fab_size);
                int statusBarHeight = AppUtils.getStatusBarHeight(MainActivity.this);
                if (fab.getX() < 2) {
                    fab.setX(2);
                } else if (fab.getX() > screenSize[0] - fabSize) {
                    fab.setX(screenSize[0] - fabSize);
                }

                if (fab.getY() < statusBarHeight) {
                    fab.setY(statusBarHeight);
                } else {
                    int tabHeight = AdSize.SMART_BANNER.getHeightInPixels(MainActivity.this)
                            + (int) getResources().getDimension(R.dimen.tab_height);
                    if (fab.getY() > screenSize[1] - fabSize - tabHeight) {
                        fab.setY(screenSize[1] - fabSize - tabHeight);
                    }
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dX = v.getX();
                        dY = v.getY();
                        // Keeping the finger-to-button offset makes the button follow the finger
                        // without jumping. A button at x = 100 touched at raw x = 130 gives an
                        // offset of -30, so a finger at 200 puts the button at 170.
                        NEW_X = v.getX() - event.getRawX();
                        NEW_Y = v.getY() - event.getRawY();
                        count = 0;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        v.setY(event.getRawY() + NEW_Y);
                        v.setX(event.getRawX() + NEW_X);
                        // Any move marks the gesture as a drag for the consumption check on
                        // ACTION_UP.
                        count = 2;
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Snapping first means the tap test and the saved position both use the
                        // clamped coordinates.
                        snapToBounds(v);
                        // Ending within 5 pixels of the start on both axes counts as a tap and
                        // opens PlayerActivity; a longer move saves the position for the next
                        // onCreate.
                        if (Math.abs(v.getX() - dX) < 5 && Math.abs(v.getY() - dY) < 5) {
                            Intent playIntent = new Intent(MainActivity.this, PlayerActivity.class);
                            startActivity(playIntent);
                            AppUtils.toggleKeyboard(MainActivity.this, false);
                        } else {
                            savePosition(v.getX(), v.getY());
                        }
                        // the up event is only consumed when there was no move
                        if (count == 0) return true;
                }
                return false;
            }
        });

        // Seeds entries 7, 4 and 5 with an empty session and -1, so the Integer reads in
        // refreshPlayback and hideFabIfSameTrack find a value before any track has played.
        AppDataStore.getInstance().put(7, SessionInfo.update("", "", "", "", false));
        AppDataStore.getInstance().put(4, -1);
        AppDataStore.getInstance().put(5, -1);

        initLibraryInBackground();

        ImageView playing_icon_cache = (ImageView) findViewById(R.id.iv_playing_icon_cache);
        // Loads the playing GIF into a hidden ImageView with the same SOURCE disk strategy
        // updatePlayingIcon uses, so its data is already in Glide's disk cache when playback
        // starts.
        Glide.with(this).load(R.raw.playing_icon).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().dontTransform().into(playing_icon_cache);

        new DownloadTask(this);

        //Init Ad
        skipResumeBanner = true;
        // Each interstitial starts loading here and loads again after it is closed, so a shown ad
        // is followed by a fresh request.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Reloads happen at most three times in a row. The count resets in onAdClosed and
                // in onStart.
                if (interstitialFailCount < 3) {
                    interstitialAd.loadAd(HomeConfig.adRequest);
                    interstitialFailCount++;
                }
            }

            @Override
            public void onAdClosed() {
                interstitialFailCount = 0;
                interstitialAd.loadAd(HomeConfig.adRequest); //load next ad
            }
        });

        interstitialAd.loadAd(HomeConfig.adRequest);

        secondInterstitialAd = new InterstitialAd(this);
        secondInterstitialAd.setAdUnitId("YOUR_SECOND_INTERSTITIAL_AD_UNIT_ID");

        secondInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Same limit of three reloads as the first interstitial, with its own counter.
                if (secondInterstitialFailCount < 3) {
                    secondInterstitialAd.loadAd(HomeConfig.adRequest);
                    secondInterstitialFailCount++;
                }
            }

            @Override
            public void onAdClosed() {
                secondInterstitialFailCount = 0;
                secondInterstitialAd.loadAd(HomeConfig.adRequest); //load next ad
            }
        });

        secondInterstitialAd.loadAd(HomeConfig.adRequest);


        // The native ad views live in static HomeConfig fields, so other screens and the exit
        // dialog can attach them. They must exist before loadAdListeners, which sets listeners on
        // them. All but nativeAdDownloaded start hidden until a load succeeds.
        HomeConfig.nativeAdDownloaded = AppUtils.createEmptyLargeNativeAd(this);
        HomeConfig.nativeAdAlbum = AppUtils.createEmptySmallNativeAd(this);
        HomeConfig.nativeAdTop = AppUtils.createListNativeAd(this);
        HomeConfig.nativeAdSearch = AppUtils.createListNativeAd(this);
        HomeConfig.nativeAdPlaylist = AppUtils.createGridNativeAd(this);

        HomeConfig.nativeAdAlbum.setVisibility(View.GONE);
        HomeConfig.nativeAdTop.setVisibility(View.GONE);
        HomeConfig.nativeAdSearch.setVisibility(View.GONE);
        HomeConfig.nativeAdPlaylist.setVisibility(View.GONE);

        loadAdListeners();

        bannerAdView = (AdView) findViewById(R.id.adView3);
        bannerAdView.setVisibility(View.GONE);
        bannerAdView.loadAd(HomeConfig.adRequest);

        bannerAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The 2.5-second delay runs on a main-thread Handler, and bannerAdLoaded becomes
                // true only once the banner is made visible.
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                bannerAdView.setVisibility(View.VISIBLE);
                                bannerAdLoaded = true;
                            }
                        },
                        2500);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                bannerAdView.setVisibility(View.GONE);
                // A failure hides the banner and reloads up to five times. The sixth failure since
                // the last onStart clears bannerAdLoaded, so onResume stops re-showing it.
                if (bannerFailCount < 5) {
                    bannerAdView.loadAd(HomeConfig.adRequest);
                    bannerFailCount++;
                } else {
                    bannerAdLoaded = false;
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });


        // Reached only without a saved position; the button gets the default offset above the
        // banner.
        if(!fabPositioned){
            positionFab(false, -1, -1);
            fabPositioned = true;
        }

        // Reset on each onCreate; onResume uses the counter to decide when a pending interstitial
        // is shown.
        HomeConfig.interstitialCounter = -1;
        HomeConfig.interstitialPending = false;
    }

    /**
     * Forwards to the adapter's updateTab for the item at position within tab tabNum.
     */
    public void updateItemAt(int position, int tabNum) {
        MainPagerAdapter mainPagerAdapter = (MainPagerAdapter) viewPager.getAdapter();
        mainPagerAdapter.updateTab(position, tabNum);
    }

    //play the tracks of a parent list
    public void playTracks(LocalTrack track, String parentURL, int parentType, int parentId) {
        //set the view to show
        fabPlaying.setVisibility(View.VISIBLE);
        // Needs a connected service. The button is shown and raised above its siblings. The
        // service then gets the tracks of parentURL from SongListProvider, along with the chosen
        // track and its parent. refreshPlayback records and redraws, and only then does playback
        // start.
        fabPlaying.bringToFront();
        //get the list of tracks for the parent
        List<LocalTrack> trackList = SongListProvider.getSongsForSource(this,parentURL);
        //pass list to service
        musicService.setTrackList(trackList);
        //pass to music service
        musicService.setCurrentTrack(track);
        musicService.setParentUrl(parentURL);
        musicService.setParentType(parentType);
        musicService.setParentId(parentId);
        refreshPlayback();
        //start playback
        musicService.playCurrentTrack();
    }

    /**
     * For a client-id response the decoded text becomes HomeConfig.clientId. For a detect-country
     * response a non-empty code is saved; if TopHitFragment has already loaded, its flag is
     * cleared and the first tab is refreshed. An empty or unparsable code falls back to the manual
     * CountryDialog.
     */
    @Override
    public void logSuccess(RequestType requestType, String requestTag, String response) {
        if(requestType == RequestType.GET_CLIENT_ID){
            //set client ID
            HomeConfig.clientId = AppUtils.decode(response);
        } else if (requestType == RequestType.DETECT_COUNTRY) {
            String countryCode = JsonParser.parseCountryCode(response);

            if (countryCode != null && !countryCode.isEmpty()) {
                saveCountry(countryCode);
                if(TopHitFragment.isLoaded) {
                    TopHitFragment.isLoaded = false;
                    refreshAdapter();
                }
            } else {
                CountryDialog chooser = new CountryDialog();
                //launch
                chooser.show(getFragmentManager(), "Country Chooser Dialog");
            }
        }
    }

    /**
     * Stops playback when the given track is the one recorded in AppDataStore; does nothing when
     * the service is not connected or holds no track.
     */
    public void hideFabIfSameTrack(String title, String author, String permalinkUrl,
                                   String parentUrl, int parentType, int parentId) {
        //only when a track is loaded
        if(musicService != null && musicService.getCurrentTrack() != null){
            SessionInfo sessionInfo = (SessionInfo) AppDataStore.getInstance().get(7);
            // Unboxing entry 4 relies on onCreate having seeded it with an Integer.
            int storedParentType = (Integer) AppDataStore.getInstance().get(4);

            // A match needs stored entry 4 to equal parentType and all three strings to equal the
            // stored session's values. The string arguments must not be null, since equals is
            // called on them.
            boolean isSameTrack = (storedParentType == parentType
                    && title.equals(sessionInfo.getAccessToken())
                    && author.equals(sessionInfo.getUserName())
                    && permalinkUrl.equals(sessionInfo.getAvatarUrl()));

            if(isSameTrack){
                // For a stored value of 3 the id must also equal entry 5, and for 4 the
                // parent URL must also match.
                if(storedParentType == 3)
                    isSameTrack = (parentId == (Integer) AppDataStore.getInstance().get(5));
                else if(storedParentType == 4){
                    isSameTrack = (parentUrl.equals(sessionInfo.getEmail()));
                }
            }

            // On a match the button hides and playback stops. The recent-track removal is armed
            // unless parentType is 2. Entry 7 is cleared, so the same track no longer matches.
            if (isSameTrack) {
                fabPlaying.setVisibility(View.GONE);
                musicService.stopPlayback();
                if(parentType != 2) pendingRecentRemoval = true;
                AppDataStore.getInstance().put(7, SessionInfo.update("", "", "", "", false));
            }
        }
    }

    public void setCurrentTab(int n) {
        viewPager.setCurrentItem(n);
    }

    /**
     * The from-start flag is set on the service before playTracks starts playback.
     */
    public void playTracksFromStart(LocalTrack track, String parentUrl, int parentType, int parentId) {
        musicService.setPlayFromStart(true);
        playTracks(track, parentUrl, parentType, parentId);
    }

    /**
     * A client-id parse failure is ignored; a country-detection parse failure falls back to the
     * manual CountryDialog.
     */
    @Override
    public void logParseFailure(RequestType requestType, String requestTag, String response) {
        if (requestType == RequestType.GET_CLIENT_ID) {

        } else if (requestType == RequestType.DETECT_COUNTRY) {
            CountryDialog chooser = new CountryDialog();
            //launch
            chooser.show(getFragmentManager(), "Country Chooser Dialog");
        }
    }

    /**
     * Same outcome as logParseFailure for each request type.
     */
    @Override
    public void logErrorResponse(RequestType requestType, String requestTag, String response) {
        if (requestType == RequestType.GET_CLIENT_ID) {

        } else if (requestType == RequestType.DETECT_COUNTRY) {
            CountryDialog chooser = new CountryDialog();
            //launch
            chooser.show(getFragmentManager(), "Country Chooser Dialog");
        }
    }

    /**
     * Refreshes the pager's first tab; logSuccess and onActivityResult call it.
     */
    public void refreshAdapter() {
        MainPagerAdapter mAdapter = (MainPagerAdapter) viewPager.getAdapter();
        mAdapter.refreshFirstTab();
    }

    /**
     * Asks the adapter to refresh its fourth tab only.
     */
    public void reloadTabs() {
        MainPagerAdapter mAdapter = (MainPagerAdapter) viewPager.getAdapter();
        mAdapter.refreshFourthTab();
    }

    /**
     * If the second interstitial is not loaded, a new load is started; show is called either way.
     */
    public void showSecondInterstitialAd() {
        if (!secondInterstitialAd.isLoaded()) {
            secondInterstitialAd.loadAd(HomeConfig.adRequest);
        }
        secondInterstitialAd.show();
    }

    public void refreshFragments() {
        // Pages are looked up by the android:switcher:<pager id>:<position> tag that
        // FragmentPagerAdapter gives them; a page that has not been created yet returns null and
        // is skipped.
        Fragment f0 = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + 0);
        Fragment f2 = getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + 2);

        if (f0 != null) {
            // The casts expect page 0 to hold a TopHitFragment and page 2 a RecentsFragment.
            TopHitFragment topHit = (TopHitFragment) f0;
            topHit.refreshAdapter();
        }

        if (f2 != null) {
            RecentsFragment recents = (RecentsFragment) f2;
            recents.refreshAds();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 50 from a started activity refreshes the first tab; other codes are ignored.
        if (resultCode == 50) {
            refreshAdapter();
        }
    }

    @Override
    public void onBackPressed() {
        // The rate helper runs on every back press. Only when it returns false does the exit flow
        // run: the dialog, or an immediate finish once the never-show-again box has been ticked.
        // When it returns true, this method does nothing more and the activity stays.
        boolean canUseFeature = RateDialogHelper.storeRateInfoAndCount(MainActivity.this, 1, "support@mail.example", getPackageName());

        if (!canUseFeature) {
            boolean neverShowAgain = getSharedPreferences("com.obralix.musicforsoundcloud.EXIT_APP_PREF", MODE_PRIVATE).getBoolean("EXIT_APP_SEL", false);

            if (!neverShowAgain)
                showExitDialog();
            else
                finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The banner hides 1 second after pausing; onResume shows it again 2 seconds after
        // resuming if it has loaded.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        bannerAdView.setVisibility(View.GONE);
                    }
                },
                1000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shows the first interstitial only when one is pending and the counter is a multiple of
        // 5. Java's remainder keeps the sign, so the -1 set in onCreate gives -1 % 5 = -1 and no
        // ad. A counter of 5 shows the ad and clears pending, while 3 leaves it pending for a
        // later resume.
        if (HomeConfig.interstitialPending && HomeConfig.interstitialCounter % 5 == 0) {
            showInterstitialAd();
            HomeConfig.interstitialPending = false;
        }
        // The first resume after onCreate takes the else branch and only clears skipResumeBanner;
        // later resumes re-show a loaded banner after 2 seconds.
        if (!skipResumeBanner && bannerAdLoaded) {
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            bannerAdView.setVisibility(View.VISIBLE);
                        }
                    },
                    2000);
        } else {
            skipResumeBanner = false;
        }
    }

    /**
     * Like showSecondInterstitialAd: a load starts when none is ready, and show is called either
     * way.
     */
    private void showInterstitialAd() {
        if (!interstitialAd.isLoaded()) {
            interstitialAd.loadAd(HomeConfig.adRequest);
        }
        interstitialAd.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Retry counters start over on each start, so each visible session gets the full number of
        // ad reloads.
        bannerFailCount = 0;
        interstitialFailCount = 0;
        secondInterstitialFailCount = 0;
        if(serviceIntent==null){
            serviceIntent = new Intent(getApplicationContext(), MusicService.class);
        }
        // BIND_AUTO_CREATE creates the service if needed; the service itself is delivered later
        // through onServiceConnected.
        serviceBound = bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter playerStateFilter = new IntentFilter();
        playerStateFilter.addAction("ACTION_PLAYER_CHANGE_STATE");
        playerStateFilter.addAction("ACTION_NEXT_PREV_FROM_SERVICE");
        // Registered here and unregistered in onStop, so each start and stop pair registers the
        // receiver exactly once.
        registerReceiver(playerStateReceiver, playerStateFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The binding made in onStart is released here, whether or not the service has connected.
        if(serviceBound){
            serviceBound = false;
            unbindService(serviceConnection);
        }
        unregisterReceiver(playerStateReceiver);
    }

    /**
     * Makes the button visible and syncs its icon and session info with the service's state; it is
     * called only from onServiceConnected when a track exists.
     */
    private void showFab() {
        if (fabPlaying.getVisibility() != View.VISIBLE){
            fabPlaying.setVisibility(View.VISIBLE);
        }

        //update based on player state
        updatePlayerState(musicService.getPlayerState());
    }

    /**
     * Runs whenever the current track may have changed. Unless skipNextRefresh consumes the call,
     * a TrackSaveTask runs for the current track when stored entry 4 is not 2, and the third tab
     * refreshes if it is on screen. An armed removal then deletes the track's title from the
     * recent list, and the session info is rewritten with the current playing flag. Needs a
     * connected service.
     */
    private void refreshPlayback() {
        LocalTrack playingSong = musicService.getCurrentTrack();
        // Clearing the flag here means setSkipNextRefresh suppresses exactly one save.
        if(skipNextRefresh) { skipNextRefresh = false; }
        else{
            int parentType = (Integer) AppDataStore.getInstance().get(4);
            if(parentType != 2){
                MainPagerAdapter adapter = (MainPagerAdapter) viewPager.getAdapter();
                TrackSaveTask fetcher = new TrackSaveTask(this, adapter, playingSong);
                fetcher.execute();

                if (viewPager.getCurrentItem() == 2) adapter.refreshThirdTab();
            }
        }

        if(pendingRecentRemoval){
            MusicDatabase musicDb = MusicDatabase.getInstance(MainActivity.this);
            musicDb.removeRecentTrack(playingSong.getTitle());
            pendingRecentRemoval = false;
        }

        updatePlayingInfo(musicService.isPlaying());
    }

    /**
     * Each native ad view is shown, and its HomeConfig flag set, when it loads; on failure the
     * view is hidden and the flag cleared. nativeAdAlbum has no flag. This must run after onCreate
     * has created those views.
     */
    public void loadAdListeners(){
        HomeConfig.nativeAdAlbum.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                HomeConfig.nativeAdAlbum.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                HomeConfig.nativeAdAlbum.setVisibility(View.GONE);
            }
        });

        HomeConfig.nativeAdTop.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                HomeConfig.nativeAdTop.setVisibility(View.VISIBLE);
                HomeConfig.isTopAdLoaded = true;
                // The top and search ads call refreshFragments on load, so pages 0 and 2 are
                // refreshed once an ad is ready.
                refreshFragments();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                HomeConfig.nativeAdTop.setVisibility(View.GONE);
                HomeConfig.isTopAdLoaded = false;
            }
        });

        HomeConfig.nativeAdSearch.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                HomeConfig.nativeAdSearch.setVisibility(View.VISIBLE);
                HomeConfig.isSearchAdLoaded = true;
                refreshFragments();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                HomeConfig.nativeAdSearch.setVisibility(View.GONE);
                HomeConfig.isSearchAdLoaded = false;
            }
        });

        HomeConfig.nativeAdPlaylist.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                HomeConfig.nativeAdPlaylist.setVisibility(View.VISIBLE);
                HomeConfig.isPlaylistAdLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                HomeConfig.nativeAdPlaylist.setVisibility(View.GONE);
                HomeConfig.isPlaylistAdLoaded = false;
            }
        });

        // A new banner view is created on every call and stored in HomeConfig.adView; its listener
        // only tracks isAlbumAdLoaded.
        HomeConfig.adView = AppUtils.createBannerAd(this);
        HomeConfig.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                HomeConfig.isAlbumAdLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                HomeConfig.isAlbumAdLoaded = false;
            }
        });
    }

}
