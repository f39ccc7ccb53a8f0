/*
 * Lists the music files found in the device's media store in a ListView topped by a search box,
 * lets the user filter them by title, and starts playback of a tapped track. onViewCreated binds
 * the views and posts requestStoragePermission, which either scans right away or asks for
 * permission and leaves the scan to onRequestPermissionsResult. loadLocalTracks saves the full
 * scan in AppDataStore under key 2 and copies it, with ads inserted, into the adapter's tracks
 * list. filterTracks, fed by a debounced text watcher, the keyboard action and swipe-to-refresh,
 * rebuilds tracks from that stored list. playTrack either reopens the player or hands the track to
 * MainActivity.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.PlayerActivity;
import com.obralix.musicforsoundcloud.adapters.TrackListAdapter;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.network.TrackLoadTask;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for local tracks; shares its full scan result and the current list markers with other
 * code through AppDataStore keys 2, 4 and 5.
 */
public class LocalDeviceFragment extends Fragment {

    private ListView trackListView;
    private ViewGroup searchBoxLayout;
    private TrackListAdapter trackAdapter;
    /**
     * Backs the adapter and mixes LocalTrack items with entries added by AppUtils.insertListAds,
     * hence the Object element type; list position minus one (for the header) indexes into it.
     */
    private List<Object> tracks;
    /**
     * Set from the PAGE_NO argument in onCreate.
     */
    private int        pageNo;
    private SwipeRefreshLayout refreshLayout;
    private AutoCompleteTextView searchInput;
    /**
     * The pending debounce timer; each keystroke cancels the previous one before starting a new
     * one, so at most one is live.
     */
    private CountDownTimer searchTimer;
    private ImageView imgViewNoSong;
    private TextView tvNoSong;
    private ViewGroup llAdsContainerEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.local_device_frag, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments built by newInstance; without them getArguments returns null and this
        // line throws.
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tracks = new ArrayList<>();

        // setup search actions
        trackListView = (ListView) getActivity().findViewById(R.id.track_list_view_3);
        // Views are looked up on the activity rather than on the returned fragment view, so the
        // inflated layout must already be attached when this runs.
        searchBoxLayout = (ViewGroup) getLayoutInflater(savedInstanceState)
                .inflate(R.layout.search_box, trackListView, false);
        // Added before setAdapter, which older ListView versions require; it shifts every track
        // position down by one.
        trackListView.addHeaderView(searchBoxLayout, null, false);

        trackAdapter = new TrackListAdapter(getActivity(), trackListView, tracks, 3);
        trackListView.setAdapter(trackAdapter);
        // Init state empty
        imgViewNoSong = (ImageView) getActivity().findViewById(R.id.imgView_local_no_song);
        tvNoSong = (TextView) getActivity().findViewById(R.id.textview_local_no_song);
        llAdsContainerEmpty = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_10);

        // Posting defers the scan until onViewCreated returns, so refreshLayout and searchInput,
        // assigned further down, exist before loadLocalTracks uses them.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestStoragePermission();
            }
        });

        trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the search box header
                int index = position - 1;
                // Ad rows are skipped; only an index where isAdAt returns 0 plays. Tapping list
                // position 3, for example, gives index 2 in tracks.
                if(AppUtils.isAdAt(tracks, index) ==0) playTrack(index);
            }
        });

        trackListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list drops search focus and hides the keyboard; returning false
                // lets scrolling and item clicks continue as normal.
                if (searchInput != null && searchInput.isFocused()) {
                    searchInput.clearFocus();
                    AppUtils.toggleKeyboard(getActivity(), false);
                }
                return false;
            }
        });
        // swipe refresh
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.list_swipe_refresh_layout_3);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh re-filters when a query is typed and rescans the device when the
                // box is empty.
                performSearch();
            }
        });
        searchInput = (AutoCompleteTextView) searchBoxLayout.findViewById(R.id.actv_search);
        // set color filter for underline
        searchInput.getBackground().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.SRC_IN);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these keyboard actions filters at once, without waiting for the debounce
                // timer; returning false keeps the default action handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo
                        .IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEND) {
                    String query = searchInput.getText().toString();
                    filterTracks(query);
                    AppUtils.toggleKeyboard(getActivity(), false);
                    searchInput.clearFocus();
                }
                return false;

            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Typing "ab" quickly starts a 2 second timer for "a", then cancels it and starts
                // another for "b", so filterTracks("ab") runs once, 2 seconds after the last
                // keystroke.
                if (!text.toString().isEmpty()) {
                    // Debounce: filter only after typing pauses
                    if (searchTimer != null) {
                        searchTimer.cancel();
                        searchTimer = null;
                    }
                    // The tick interval equals the total time, so only onFinish matters.
                    searchTimer = new CountDownTimer(2000, 2000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            filterTracks(text.toString());
                        }
                    }.start();
                } else {
                    // Clear search text event
                    filterTracks(text.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ImageButton ibClearText = (ImageButton) searchBoxLayout.findViewById(R.id.ib_clear_text);
        ibClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // animation
                v.startAnimation(HomeConfig.fadeAnimation);
                // First press empties the box, which fires onTextChanged with empty text and
                // restores the full list; the timer is cancelled afterwards so an earlier query
                // cannot re-filter later. A press on an empty box only hides the keyboard.
                if (searchInput.getText() != null && !searchInput.getText().toString().isEmpty()) {
                    // Xoa noi dung tim kiem
                    searchInput.setText(null);
                    if (searchTimer != null) {
                        searchTimer.cancel();
                        searchTimer = null;
                    }
                } else {
                    // An ban phim
                    AppUtils.toggleKeyboard(getActivity(), false);
                    searchInput.clearFocus();
                }
            }
        });
    }

    /**
     * Redraws rows only; it does not reload or re-filter tracks.
     */
    public void refreshList() {
        trackAdapter.notifyDataSetChanged();
    }

    public void refreshAds() {
        // Fills the empty-state container with a native ad, then redraws the list so its ad rows
        // refresh too.
        AppUtils.attachNativeAd(llAdsContainerEmpty);
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Request code 40 must match the case in onRequestPermissionsResult, where the answer arrives
     * asynchronously.
     */
    private void requestStoragePermission() {
        // Get list track local funtion here
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // we don't have permission yet, ask for it
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    40);
        } else {
            loadLocalTracks();
        }
    }

    /**
     * Storing an empty list under key 2 makes later filtering find nothing until a successful
     * scan; search box visibility is left as is.
     */
    private void showEmptyState() {
        // Clear active tracklist
        // Empty tracks
        // Save to app data store
        AppDataStore.getInstance().put(2, new ArrayList<LocalTrack>());
        // Clear list
        tracks.clear();
        // Show empty state
        imgViewNoSong.setVisibility(View.VISIBLE);
        tvNoSong.setVisibility(View.VISIBLE);
        llAdsContainerEmpty.setVisibility(View.VISIBLE);
        trackAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    private void loadLocalTracks() {
        // Scan music tracks on the device
        List<LocalTrack> result = scanLocalTracks();
        // The full list is stored before ads are inserted, so filterTracks searches only real
        // tracks.
        AppDataStore.getInstance().put(2, result);
        if (result.size() > 0) {
            tracks.clear();
            tracks.addAll(result);
            // Ads are inserted into the adapter's copy only.
            AppUtils.insertListAds(tracks);
            imgViewNoSong.setVisibility(View.GONE);
            tvNoSong.setVisibility(View.GONE);
            llAdsContainerEmpty.setVisibility(View.GONE);
        } else {
            tracks.clear();
            imgViewNoSong.setVisibility(View.VISIBLE);
            tvNoSong.setVisibility(View.VISIBLE);
            llAdsContainerEmpty.setVisibility(View.VISIBLE);
        }
        trackAdapter.notifyDataSetChanged();
        // The search header is hidden when there is nothing to search; setSelection(1) scrolls
        // past the header at position 0 so the first track sits at the top.
        if(tracks.size()>0){
            searchBoxLayout.setVisibility(View.VISIBLE);
            trackListView.setSelection(1);
        } else searchBoxLayout.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        // Fetch these tracks for additional data
        Handler handler = new Handler();
        // The extra fetch gets the raw scan list, not the ad-mixed one, and starts a second after
        // the list is shown; the adapter is passed so that task can update the rows.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new TrackLoadTask(getActivity(), trackAdapter, result).execute();

            }
        }, 1000);

    }

    /**
     * Queries the media store synchronously on the calling thread for audio with IS_MUSIC nonzero,
     * sorted by title ascending; a null cursor yields an empty list.
     */
    private List<LocalTrack> scanLocalTracks() {
        List<LocalTrack> tmpList = new ArrayList<>();
        // retrieve song info
        ContentResolver musicResolver = getActivity().getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        //iterate over results if valid
        String[] projection = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATA};
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        Cursor musicCursor = musicResolver.query(musicUri, projection, selection, null, MediaStore
                .Audio.Media.TITLE + " ASC");
        if (musicCursor != null) {
            // Indexes come from projection positions, so the projection order and these indexes
            // must change together.
            int artistCol = musicCursor.getColumnIndex(projection[2]);
            int albumCol = musicCursor.getColumnIndex(projection[3]);
            int albumIdCol = musicCursor.getColumnIndex(projection[4]);
            int durationCol = musicCursor.getColumnIndex(projection[5]);
            int virtualPathCol = musicCursor.getColumnIndex(projection[6]);
            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
            musicCursor.moveToFirst();
            while (!musicCursor.isAfterLast()) {
                String thisArtist = musicCursor.getString(artistCol);
                String thisAlbum = musicCursor.getString(albumCol);
                Long albumId = musicCursor.getLong(albumIdCol);
                String diskDur = musicCursor.getString(durationCol);
                String diskVirtualPath = musicCursor.getString(virtualPathCol);

                // The shown title comes from the file path through AppUtils.getTrackName, not from
                // the TITLE column.
                String title = AppUtils.getTrackName(diskVirtualPath);
                LocalTrack tmpTrack = new LocalTrack(title, thisArtist, diskDur, diskVirtualPath,
                        true);
                tmpTrack.setTrackId(thisAlbum);
                tmpTrack.setDuration(albumId);
                tmpList.add(tmpTrack);
                musicCursor.moveToNext();
            }
            musicCursor.close();
        }
        return tmpList;
    }

    /**
     * Stores pageNo under the PAGE_NO key that onCreate reads back.
     */
    public static LocalDeviceFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        LocalDeviceFragment fragment = new LocalDeviceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void filterTracks(String query) {
        // Always filters from the full stored scan, never from the current tracks, so narrowing
        // and widening a query both work.
        List<LocalTrack> deviceTracks = (List<LocalTrack>) AppDataStore.getInstance().get
                (2);
        List<LocalTrack> result = new ArrayList<>();
        // Search track that match query
        for (LocalTrack track : deviceTracks) {
            // Case-insensitive substring match: query "Rain" keeps "purple rain". An empty query
            // matches every title and restores the whole list.
            String title = track.getTitle().toLowerCase();
            if (title.contains(query.toLowerCase())) {
                result.add(track);
            }
        }
        // Detect result
        if (result.size() > 0) {
            tracks.clear();
            tracks.addAll(result);
            AppUtils.insertListAds(tracks);
            imgViewNoSong.setVisibility(View.GONE);
            tvNoSong.setVisibility(View.GONE);
        } else {
            tracks.clear();
            imgViewNoSong.setVisibility(View.VISIBLE);
            tvNoSong.setVisibility(View.VISIBLE);
        }
        trackAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    public void performSearch() {
        // Filter by the current query, or reload local tracks when it is empty
        Handler handler = new Handler();
        // Posted so it runs after the current event, reading whatever text the box holds at that
        // moment.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Search query
                String query = searchInput.getText().toString();
                if (!query.isEmpty()) {
                    filterTracks(query);
                } else {
                    requestStoragePermission();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 40: {
                // Empty results, as when the request is interrupted, are treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, load the local tracks
                    loadLocalTracks();
                } else {
                    // permission denied, show the empty state
                    showEmptyState();
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * position is already an index into tracks, with the header removed.
     */
    private void playTrack(int position) {
        // make reference to main activity
        MainActivity mainActivity = (MainActivity) getActivity();
        LocalTrack track = (LocalTrack) tracks.get(position);
        SessionInfo sessionInfo = (SessionInfo) AppDataStore.getInstance().get
                (7);
        int preTab = (int) AppDataStore.getInstance()
                .get(4);
        int preListType = (int) AppDataStore.getInstance()
                .get(5);
        // When the last list marked in keys 4 and 5 is this one (3 and 3) and the tapped track's
        // title, author and permalink equal the stored session fields, the player screen is
        // reopened without restarting playback.
        if (preTab == 3 && preListType == 3
                && track.getTitle().equals(sessionInfo.getAccessToken())
                && track.getAuthor().equals(sessionInfo.getUserName())
                && track.getPermalinkUrl().equals(sessionInfo.getAvatarUrl())
                ) {
            Intent intent = new Intent(mainActivity, PlayerActivity.class);
            startActivity(intent);
            // hide keyboard
            AppUtils.toggleKeyboard(mainActivity, false);
        } else {
            // Save current list id
            AppDataStore.getInstance().put(4, 3);
            AppDataStore.getInstance().put(5, 3);
            mainActivity.playTracks(track, "", 3, 3);
        }

    }


}
