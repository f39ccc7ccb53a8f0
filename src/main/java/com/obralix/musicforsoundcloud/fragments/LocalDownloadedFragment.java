/*
 * Lists the audio files saved under the app's external files "downloaded" folder and shows them in
 * a searchable ListView. reloadTracks scans the folder, reads each file's artist and duration with
 * MediaMetadataRetriever, attaches cover art from the "trackart" subfolder by matching titles,
 * lets downloaded_authors.txt override artists, and stores that unfiltered list in AppDataStore
 * under key 3. filterTracks reads key 3 rather than rescanning, so a reload must run before any
 * search. The displayed list is a separate copy passed through AppUtils.insertListAds, so its
 * indexes count those entries too. Delete mode only toggles per-row delete buttons on the rows
 * currently drawn.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.PlayerActivity;
import com.obralix.musicforsoundcloud.adapters.LocalTrackAdapter;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocalDownloadedFragment extends android.support.v4.app.Fragment {
    /**
     * Rows shared with LocalTrackAdapter: LocalTrack objects plus whatever AppUtils.insertListAds
     * adds, which is why it is typed List<Object> and checked through AppUtils.isAdAt before use.
     */
    private List<Object> tracks;
    private LocalTrackAdapter trackAdapter;
    private ListView trackListView;
    private ViewGroup searchBoxView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while row delete buttons should be shown; onScroll reapplies it to rows drawn later.
     */
    private boolean deleteMode = false;
    private ImageButton showDeleteButton;
    private int pageNo;
    private ImageView noSongImage;
    private TextView noSongText;
    private ViewGroup adsContainer;
    private AutoCompleteTextView searchInput;
    /**
     * Pending search from the last non-empty text change; each new change cancels and replaces it,
     * so only the last one fires.
     */
    private CountDownTimer searchDebounceTimer;
    /**
     * Static one-shot flag: the next reloadTracks that finds tracks hides the toolbar delete
     * button instead of showing it, then clears the flag. A reload that finds nothing leaves it
     * set.
     */
    private static boolean hideDeleteOnReload = false;

    /**
     * LocalTabFragment.refreshAllPages calls this when another tab is current, so the reload there
     * leaves the shared delete button hidden.
     */
    public static void setHideDeleteOnReload() {
        hideDeleteOnReload = true;
    }

    public LocalDownloadedFragment() {
    }

    //Called on the UI thread
    private void reloadTracks() {
        // A full rescan; the result becomes both the displayed list and the search source.
        List<LocalTrack> localTracks = scanDownloadedTracks();
        if (localTracks.size() > 0) {
            // Authors are applied before the list is stored under key 3, so searches and
            // playTrack's session comparison see the overridden names.
            applyAuthorNames(localTracks);
            tracks.clear();
            tracks.addAll(localTracks);
            // Only the displayed copy gets these entries; the key-3 list stays plain tracks, so
            // filtering starts from tracks alone.
            AppUtils.insertListAds(tracks);
            noSongImage.setVisibility(View.GONE);
            noSongText.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
            if (hideDeleteOnReload) {
                showDeleteButton.setVisibility(View.GONE);
                hideDeleteOnReload = false;
            } else {
                showDeleteButton.setVisibility(View.VISIBLE);
            }
        } else {
            tracks.clear();
            noSongImage.setVisibility(View.VISIBLE);
            noSongText.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
            showDeleteButton.setVisibility(View.GONE);
        }
        // Stored even when empty, so a later search over an empty folder finds nothing instead of
        // stale tracks.
        AppDataStore.getInstance().put(3, localTracks);
        trackAdapter.notifyDataSetChanged();
        if (tracks.size() > 0) {
            searchBoxView.setVisibility(View.VISIBLE);
            // Position 0 is the search header added in onViewCreated, so 1 is the first track row,
            // leaving the header just above it.
            trackListView.setSelection(1);  //Put cursor on top (after header view)
        } else {
            searchBoxView.setVisibility(View.GONE);
        }
        // Stops the pull-to-refresh spinner, whether the reload came from a swipe or from
        // refreshTracks.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Returns one LocalTrack per readable audio file. An empty list comes back when getActivity() is null or
     * the folder can't be listed.
     */
    private List<LocalTrack> scanDownloadedTracks() {
        List<LocalTrack> result = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Context currentActivity = getActivity();
        // Returns before touching the folder when the fragment is detached.
        if (currentActivity == null) return result;
        String trackDirPath = currentActivity.getExternalFilesDir(null) + "/downloaded";
        File trackDir = new File(trackDirPath);
        // The folder is created on first use; if listing still fails, listFiles gives null and the
        // empty list is returned below.
        if (!trackDir.exists()) {
            trackDir.mkdir();
        }
        // Art paths are listed once up front and searched for each track; a null result means no
        // art for any track.
        String[] trackArtItems = listTrackArtFiles(trackDirPath);
        File[] trackItems = trackDir.listFiles();
        if (trackItems == null) return result;
        for (File trackItem : trackItems) {
            String trackPath = trackItem.getAbsolutePath();
            // The authors text file lives in the same folder but is not audio; the trackart
            // subfolder is skipped by the isFile check below.
            if (trackPath.contains("downloaded_authors.txt")) {
                continue;
            }
            if (trackItem.isFile()) {
                try {
                    /*Read data from tracks and make sure they are real*/
                    retriever.setDataSource(trackPath);
                    // Reaching here means setDataSource accepted the file; an exception from it or
                    // any step below drops only this file and the loop goes on.
                    LocalTrack track = new LocalTrack();
                    // The title without its audio extension is the key for both the art lookup and
                    // the authors file.
                    String fileTitle = AppUtils.removeAudioExtension(trackItem.getName());
                    track.setTitle(fileTitle);
                    String author = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    // Missing or empty artist tags show as "<unknown>"; applyAuthorNames may
                    // replace this later.
                    track.setAuthor(author == null || author.isEmpty() ? "<unknown>" : author);
                    // The duration metadata string, in milliseconds, goes into the stream URL
                    // field and the local path into the permalink field; playTrack compares that
                    // path with the saved session.
                    track.setStreamUrl(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    track.setPermalinkUrl(trackPath);
                    Bitmap artwork = null;
                    String artItem = findTrackArt(fileTitle, trackArtItems);
                    if (artItem != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 uses two bytes per pixel instead of four, halving the memory of
                        // the artwork held on each track.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        options.inDither = true;
                        artwork = BitmapFactory.decodeFile(artItem, options);
                    }
                    track.setArtwork(artwork);
                    track.setDownloaded(true);
                    result.add(track);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // One retriever serves every file and is released once after the loop.
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
        return result;
    }

    /*Each line of the authors file is: title TAB author*/
    private HashMap<String, String> loadDownloadedAuthors() {
        // A title that appears on several lines keeps the author from the last one.
        HashMap<String, String> authorMap = new HashMap<>();
        BufferedReader bufferedReader = null;
        try {
            // On a detached fragment getActivity() is null; that NullPointerException is not an
            // IOException, so it leaves this method and is caught in applyAuthorNames.
            String trackDirPath = getActivity().getExternalFilesDir(null) + "/downloaded";
            File file = new File(trackDirPath + "/downloaded_authors.txt");
            // A missing file throws FileNotFoundException, an IOException, so the map comes back
            // empty.
            FileReader fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                String[] items = line.split("\t");
                // Lines without a tab are ignored and fields after the second are dropped:
                // "Song\tArtist\tx" maps "Song" to "Artist".
                if (items.length > 1) {
                    authorMap.put(items[0], items[1]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                }
            }
        }
        return authorMap;
    }

    /**
     * PAGE_NO goes into the arguments so onCreate can read it back; the button is only a plain
     * field.
     */
    public static LocalDownloadedFragment newInstance(int pageNo, ImageButton showDeleteButton) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        LocalDownloadedFragment fragment = new LocalDownloadedFragment();
        fragment.setArguments(args);
        fragment.showDeleteButton = showDeleteButton;
        return fragment;
    }

    /*Returns the last art file whose name matches the track title*/
    private String findTrackArt(String fileTitle, String[] trackItems) {
        // With art files "Song.jpg" and "Song.png", both give the title "Song", and whichever
        // comes later in the listing is returned.
        String result = null;
        if (trackItems != null) {
            for (String trackItem : trackItems) {
                String trackFileTitle = getFileTitle(trackItem);
                if (trackFileTitle.equals(fileTitle)) {
                    result = trackItem;
                }
            }
        }
        return result;
    }


    /**
     * ind indexes tracks, ad entries included; the click handler passes only indexes that
     * AppUtils.isAdAt reports as 0.
     */
    private void playTrack(int ind) {
        MainActivity mainActivity = (MainActivity) getActivity();
        LocalTrack track = (LocalTrack) tracks.get(ind);
        SessionInfo savedSession = (SessionInfo) AppDataStore.getInstance().get(7);
        int savedPlayerType = (Integer) AppDataStore.getInstance().get(4);
        int savedListType = (Integer) AppDataStore.getInstance().get(5);
        // The title is compared with the saved session's getAccessToken, the author with
        // getUserName and the path with getAvatarUrl; when player type 3 and list type 0 also
        // match, only the player screen is opened and playback is not restarted.
        if (savedPlayerType == 3 && savedListType == 0 &&
                track.getTitle().equals(savedSession.getAccessToken()) &&
                track.getAuthor().equals(savedSession.getUserName()) &&
                track.getPermalinkUrl().equals(savedSession.getAvatarUrl())) {
            Intent startPlayer = new Intent(mainActivity, PlayerActivity.class);
            startActivity(startPlayer);
            AppUtils.toggleKeyboard(mainActivity, false);
        } else {
            // Otherwise player type 3 and list type 0 are stored first, then MainActivity starts
            // playback of this track.
            AppDataStore.getInstance().put(4, 3);
            AppDataStore.getInstance().put(5, 0);
            mainActivity.playTracks(track, "", 3, 0);
        }
    }

    /**
     * Case-insensitive substring match on titles only, against the full list under key 3: "rock"
     * matches "Hard ROCK Live". An empty keyword matches every title, so clearing the box restores
     * the whole list.
     */
    private void filterTracks(String keyword) {
        List<LocalTrack> currentList = (List<LocalTrack>) AppDataStore.getInstance().get(3);
        List<LocalTrack> filteredList = new ArrayList<>();
        for (LocalTrack track : currentList) {
            if (track.getTitle().toLowerCase().contains(keyword.toLowerCase())) {
                filteredList.add(track);
            }
        }
        if (filteredList.size() > 0) {
            tracks.clear();
            tracks.addAll(filteredList);
            AppUtils.insertListAds(tracks);
            noSongImage.setVisibility(View.GONE);
            noSongText.setVisibility(View.GONE);
        } else {
            // Unlike reloadTracks, the ad container, search box and delete button are left as they
            // are.
            tracks.clear();
            noSongImage.setVisibility(View.VISIBLE);
            noSongText.setVisibility(View.VISIBLE);
        }
        trackAdapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Replaces the metadata artist with the authors-file entry for the same title when that entry
     * is non-empty; any exception stops this quietly and leaves the rest unchanged.
     */
    private void applyAuthorNames(List<LocalTrack> tracks) {
        try {
            HashMap<String, String> authorMap = loadDownloadedAuthors();
            for (int i = 0; i < tracks.size(); i++) {
                LocalTrack currentTrack = tracks.get(i);
                String author = authorMap.get(currentTrack.getTitle());
                if (author != null && !author.isEmpty()) {
                    currentTrack.setAuthor(author);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * ListView children are only the rows currently drawn, so getChildAt returns null past them;
     * rows scrolled into view later get the buttons from onScroll while delete mode is on. Hiding
     * also calls notifyDataSetChanged so the adapter redraws its rows.
     */
    private void setDeleteButtonsVisible(boolean visible) {
        for (int i = 0; i < trackListView.getCount(); i++) {
            View currentRowView = trackListView.getChildAt(i);
            if (currentRowView != null) {
                ImageButton button = (ImageButton) currentRowView.findViewById(R.id.button_delete);
                if (button != null) {
                    if (visible) {
                        button.setVisibility(View.VISIBLE);
                    } else {
                        button.setVisibility(View.GONE);
                        trackAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns absolute paths of everything in downloaded/trackart, creating that folder if it is
     * missing; null when it cannot be listed.
     */
    private String[] listTrackArtFiles(String trackDirPath) {
        String[] result = null;
        String trackArtDirPath = trackDirPath + "/trackart";
        File trackArtDir = new File(trackArtDirPath);
        if (!trackArtDir.exists()) {
            trackArtDir.mkdir();
        }
        File[] trackItems = trackArtDir.listFiles();
        if (trackItems != null) {
            result = new String[trackItems.length];
            for (int i = 0; i < trackItems.length; i++) {
                result[i] = trackItems[i].getAbsolutePath();
            }
        }
        return result;
    }

    /**
     * Drops the directory and the last four characters, assuming a dot plus a three-letter
     * extension: "/x/trackart/Song.jpg" gives "Song", while "Song.jpeg" gives "Song." and matches
     * no track.
     */
    private String getFileTitle(String trackItem) {
        int ind = trackItem.lastIndexOf("/");
        String filename = trackItem.substring(ind + 1);
        return filename.substring(0, filename.length() - 4);    /*Remove 4 chars of extension*/
    }

    /**
     * Applies the new mode only to the rows now drawn; onScroll carries it to rows drawn later.
     */
    public void toggleDeleteMode() {
        deleteMode = !deleteMode;
        setDeleteButtonsVisible(deleteMode);
    }

    /**
     * Set by resetDeleteMode and consumed by the delayed step in refreshTracks.
     */
    private boolean refreshPending = false;

    /**
     * Both steps are posted to the calling thread's looper, so they run after the current event. A
     * non-empty search box is refiltered instead of rescanned, keeping the user's search. The hide
     * step runs 50 ms later, after the posted reload has rebuilt the rows.
     */
    public void refreshTracks() {
        deleteMode = false;
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                String keyword = searchInput.getText().toString();
                if (!keyword.isEmpty()) {
                    filterTracks(keyword);
                } else {
                    reloadTracks();
                }
            }
        });
        /*Hide delete buttons shortly after, if a reset was requested*/
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshPending) {
                    setDeleteButtonsVisible(false);
                    refreshPending = false;
                }
            }
        }, 50);
    }

    /**
     * Redraws rows without rescanning or refiltering.
     */
    public void refreshList() {
        trackAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the empty-state ad container, which reloadTracks shows only when no tracks were found.
     */
    public void showAds() {
        AppUtils.attachNativeAd(adsContainer);
        trackAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.local_downloaded_frag, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tracks = new ArrayList<>();
        // Views are looked up through the activity, not through this fragment's view.
        trackListView = (ListView) getActivity().findViewById(R.id.track_list_view_4);
        searchBoxView = (ViewGroup) getLayoutInflater(savedInstanceState).inflate(R.layout.search_box, trackListView, false);
        // The header goes in before setAdapter, as older ListView versions require, and is not
        // selectable.
        trackListView.addHeaderView(searchBoxView, null, false);
        // A fragment the system recreated was not built by newInstance: it finds the toolbar button.
        if (showDeleteButton == null) showDeleteButton = (ImageButton) getActivity().findViewById(R.id.btn_show_delete);
        /*For the first time Downloaded Tab list view is showed, display all downloaded tracks*/
        trackAdapter = new LocalTrackAdapter(getActivity(), this, trackListView, tracks, searchBoxView, showDeleteButton);
        trackListView.setAdapter(trackAdapter);
        noSongImage = (ImageView) getActivity().findViewById(R.id.imgView_local_no_song_2);
        noSongText = (TextView) getActivity().findViewById(R.id.textview_local_no_song_2);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_7);
        // Posted so the first scan runs after this method finishes assigning swipeRefreshLayout
        // and searchInput, which reloadTracks and refreshTracks use.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                reloadTracks();
            }
        });
        trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the search header, so list position 3 is tracks index 2; only
                // entries that AppUtils.isAdAt reports as 0 are played.
                int realInd = position - 1; //A header is on top
                int itemType = AppUtils.isAdAt(tracks, realInd);
                if (itemType == 0) {
                    playTrack(realInd);
                }
            }
        });
        trackListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (searchInput != null && searchInput.isFocused()) {
                    searchInput.clearFocus();
                    AppUtils.toggleKeyboard(getActivity(), false);
                }
                // Returns false so the list still scrolls and handles clicks after the keyboard is
                // dismissed.
                return false;
            }
        });
        trackListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Rows that scroll into view are new or recycled views, so their buttons are shown
                // again on each scroll callback while in delete mode.
                if (deleteMode) {
                    setDeleteButtonsVisible(true);
                }
            }
        });
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.list_swipe_refresh_layout_4);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                deleteMode = false;
                refreshTracks();
            }
        });
        searchInput = (AutoCompleteTextView) searchBoxView.findViewById(R.id.actv_search);
        // Tints the search input's background with the toolbar color.
        searchInput.getBackground().setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.SRC_IN);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these keyboard actions runs the search at once, without waiting for the
                // two-second debounce.
                if (actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyword = searchInput.getText().toString();
                    filterTracks(keyword);
                    AppUtils.toggleKeyboard(getActivity(), false);
                    searchInput.clearFocus();
                }
                // Returns false so the keyboard's default handling of the action still happens.
                return false;
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence text, int start, int before, int count) {
                if (!text.toString().isEmpty()) {
                    if (searchDebounceTimer != null) {
                        searchDebounceTimer.cancel();
                        searchDebounceTimer = null;
                    }
                    /*Start new debounce search timer*/
                    searchDebounceTimer = new CountDownTimer(2000L, 2000L) {
                        public void onTick(long millisUntilFinished) {
                            // not used
                        }

                        public void onFinish() {
                            filterTracks(text.toString());
                        }
                    };
                    searchDebounceTimer.start();
                } else {
                    // An emptied box filters right away, restoring the full list.
                    if (searchDebounceTimer != null) {
                        searchDebounceTimer.cancel();
                        searchDebounceTimer = null;
                    }
                    filterTracks(text.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ImageButton clearText = (ImageButton) searchBoxView.findViewById(R.id.ib_clear_text);
        clearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                // A tap on a non-empty box clears it, and the text watcher then restores the full
                // list at once; a tap on an empty box hides the keyboard instead.
                if (searchInput.getText() != null && !searchInput.getText().toString().isEmpty()) {
                    /*Clear search text*/
                    searchInput.setText("");
                    if (searchDebounceTimer != null) {
                        searchDebounceTimer.cancel();
                        searchDebounceTimer = null;
                    }
                } else {
                    /*Close keyboard*/
                    AppUtils.toggleKeyboard(getActivity(), false);
                    searchInput.clearFocus();
                }
            }
        });
    }

    /**
     * Counts the displayed entries after filtering and insertListAds, not the files on disk.
     */
    public int getTrackCount() {
        return tracks.size();
    }

    /**
     * Only sets flags; the buttons are hidden by the delayed step of the next refreshTracks call.
     */
    public void resetDeleteMode() {
        deleteMode = false;
        refreshPending = true;
    }

    public void clearSearchInput() {
        searchInput.setText("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from newInstance and are kept by the system when it recreates the
        // fragment.
        pageNo = getArguments().getInt("PAGE_NO");
    }
}
