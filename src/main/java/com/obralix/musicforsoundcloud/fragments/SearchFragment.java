/*
 * Drives a search screen: a text field with history-based autocomplete feeds queries to a
 * four-page ViewPager whose SearchPagerAdapter runs the searches and holds the results, while
 * custom tab views are restyled to mark the selected page. onViewCreated assigns every view field
 * and installs every listener, and the helpers and public methods all rely on those fields, so
 * none of them can run before it. A submitted or picked query is URL-encoded, handed to the
 * adapter, remembered in a static field for repeatLastSearch, and added to the stored search
 * history that later fills the suggestion list. The toolbar also opens a settings screen and a
 * shortcut to a Favorites playlist.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.SettingsActivity;
import com.obralix.musicforsoundcloud.adapters.SearchPagerAdapter;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment{

    //region Fields
    private static String lastSearchQuery;

    private AutoCompleteTextView searchInput;
    private ViewPager viewPager;
    private LinearLayout resultsLayout;
    private TabLayout tabLayout;
    private ImageView rootInitImage;
    private TextView rootEmptyText;

    private ArrayAdapter<String> suggestionAdapter;
    /**
     * Backing list for suggestionAdapter; it is refilled in place from the search history rather
     * than replaced.
     */
    private List<String> suggestions;
    private int pageNo;
    /**
     * Tracked keyboard state; toggleKeyboard calls AppUtils only when the requested state differs
     * from this flag.
     */
    private boolean keyboardVisible;
    /**
     * Kept from onCreateView so onViewCreated and the page listener can inflate tab views.
     */
    private LayoutInflater inflater;
    //endregion

    //region Constructor
    public SearchFragment(){
    }

    /**
     * Stores pageNo in the arguments under PAGE_NO; onCreate reads it back through getArguments,
     * so an instance made with the bare constructor and no arguments fails there.
     */
    public static SearchFragment newInstance(int pageNo){
        SearchFragment frag = new SearchFragment();
        Bundle extras = new Bundle();
        extras.putInt("PAGE_NO", pageNo);
        frag.setArguments(extras);
        return frag;
    }
    //endregion

    //region Private methods
    private void setupToolbar(){
        // The toolbar and its buttons are found in the activity's layout, and the host must be an
        // AppCompatActivity for these casts to succeed.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_songs);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageButton btnSettings = (ImageButton) toolbar.findViewById(R.id.toolbar_songs_settings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);

                // Request code 50 tags the result that comes back from the settings screen.
                startActivityForResult(settingsIntent, 50);
            }
        });

        ImageButton btnFavorite = (ImageButton) toolbar.findViewById(R.id.toolbar_songs_favorite);
        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                // Creates the Favorites playlist on first use so the detail fragment opened below
                // has a playlist to show.
                if(MusicDatabase.getInstance(getActivity()).getPlaylist("Favorites") == null)
                    MusicDatabase.getInstance(getActivity()).createPlaylist("Favorites");

                ((MainActivity) getActivity()).setCurrentTab(4);

                Fragment playlistFragment = new PlaylistDetailFragment();
                Bundle extras = new Bundle();
                // The detail fragment receives the playlist title under SELECTED_PLAYLIST_TITLE.
                extras.putString("SELECTED_PLAYLIST_TITLE", "Favorites");
                playlistFragment.setArguments(extras);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, playlistFragment, "FRAG_DETAIL");
                // Adding the transaction to the back stack lets Back return to this search screen.
                ft.addToBackStack("FRAG_DETAIL");
                ft.commit();
            }
        });
    }

    private void clearResults(){
        SearchPagerAdapter adapter = (SearchPagerAdapter)viewPager.getAdapter();
        adapter.clearResults();
    }

    /**
     * Reloads history from the database into the same list object, then builds a fresh adapter on
     * it and attaches it to the field.
     */
    private void updateSuggestions(){
        List<String> searchHistory = MusicDatabase.getInstance(getActivity()).getSearchHistory();
        suggestions.clear();
        suggestions.addAll(searchHistory);

        // More than four entries caps the dropdown at the dropdown_height dimension; for example a
        // fifth history item triggers the cap, while four or fewer leave the height as it was.
        if(suggestions.size() > 4){
            int height = (int) getResources().getDimension(R.dimen.dropdown_height);
            searchInput.setDropDownHeight(height);
        }

        suggestionAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, suggestions);
        searchInput.setAdapter(suggestionAdapter);
    }

    /**
     * Position 0 starts selected, matching the ViewPager's initial page; tabs 1 to 3 start
     * inactive.
     */
    private void addTabs(LayoutInflater inflater){
        styleTab(inflater, null, 0, true);
        styleTab(inflater, null, 1, false);
        styleTab(inflater, null, 2, false);
        styleTab(inflater, null, 3, false);
    }

    /**
     * With a null root a new tab view is inflated; otherwise the existing custom view is restyled
     * in place. The tab at position must already exist, so setupWithViewPager has to run first,
     * and searchTabTitles needs an entry for each position.
     */
    private void styleTab(LayoutInflater inflater, View root, int position, boolean selected){
        if(root == null)
            root = inflater.inflate(R.layout.title_tab_layout, null);

        TextView title = (TextView) root.findViewById(R.id.textView_tab_title);
        title.setTextSize(16);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(HomeConfig.searchTabTitles[position]);

        int color = selected? R.color.colorToolbar : R.color.colorToolbarInactive;
        title.setTextColor(ContextCompat.getColor(getActivity(), color));

        ImageView icon = (ImageView) root.findViewById(R.id.imageView_tab_icon);
        // Tabs show their title only.
        icon.setVisibility(View.GONE);

        tabLayout.getTabAt(position).setCustomView(root);
    }

    /**
     * The results area and the placeholder image and text are always set to opposite visibility.
     */
    private void showResults(boolean resultFound){
        if(resultFound){
            resultsLayout.setVisibility(View.VISIBLE);
            rootInitImage.setVisibility(View.GONE);
            rootEmptyText.setVisibility(View.GONE);
        }
        else{
            resultsLayout.setVisibility(View.GONE);
            rootInitImage.setVisibility(View.VISIBLE);
            rootEmptyText.setVisibility(View.VISIBLE);
        }
    }

    private void search(String query){
        // The results area is made visible first, then the adapter receives the encoded query.
        showResults(true);
        String encoded = AppUtils.urlEncode(query);
        SearchPagerAdapter adapter = (SearchPagerAdapter)viewPager.getAdapter();
        adapter.search(encoded);
    }

    /**
     * Calls AppUtils only on a real change of the tracked state: after a search sets
     * keyboardVisible to false, a second toggleKeyboard(false) does nothing.
     */
    private void toggleKeyboard(boolean show){
        if(show){
            if(!keyboardVisible){
                AppUtils.toggleKeyboard(getActivity(), show);
                keyboardVisible = true;
            }
        }
        else{
            if(keyboardVisible){
                AppUtils.toggleKeyboard(getActivity(), show);
                keyboardVisible = false;
            }
        }
    }
    //endregion

    //region Overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.tab_songs, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();

        // Setup autocomplete text view
        searchInput = (AutoCompleteTextView) getActivity().findViewById(R.id.actv_search_track);
        // Tints the field's background drawable to the toolbar color.
        searchInput.getBackground().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.colorToolbar),
                PorterDuff.Mode.SRC_IN);
        // A threshold of 1 lets suggestions filter from the first typed character.
        searchInput.setThreshold(1);
        // Starts empty; history is loaded only when the field is clicked or the clear button is
        // pressed.
        suggestions = new ArrayList<>();
        suggestionAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, suggestions);
        searchInput.setAdapter(suggestionAdapter);

        ImageButton btnClear = (ImageButton) getActivity().findViewById(R.id.ib_clear_search_text);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the screen: empties the text and results, reloads and opens the history,
                // shows the placeholder, forgets the last query and brings up the keyboard.
                searchInput.setText(null);
                clearResults();
                updateSuggestions();
                searchInput.showDropDown();

                showResults(false);
                lastSearchQuery = null;
                toggleKeyboard(true);
            }
        });

        rootInitImage = (ImageView) getActivity().findViewById(R.id.iv_search_root_init);
        rootEmptyText = (TextView) getActivity().findViewById(R.id.tv_search_root_init);

        resultsLayout = (LinearLayout) getActivity().findViewById(R.id.ll_search_result);

        // Setup view pager
        viewPager = (ViewPager) getActivity().findViewById(R.id.viewpager_search);
        // With four pages, a limit of 3 keeps every page alive: from page 0, pages 1 to 3 all stay
        // within range.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new SearchPagerAdapter(getChildFragmentManager(), getActivity()));

        tabLayout = (TabLayout) getActivity().findViewById(R.id.sliding_tabs_search);
        // Creates one tab per adapter page; addTabs below relies on those tabs existing.
        tabLayout.setupWithViewPager(viewPager);

        addTabs(inflater);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every tab is restyled, and the one whose index equals the callback argument is
                // marked selected. Then refreshList and refreshAds run for the current item, in
                // that order.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    View root = tabLayout.getTabAt(i).getCustomView();
                    styleTab(inflater, root, i, position == i);
                }
                refreshCurrentList();
                refreshCurrentAds();
            }
        });

        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSuggestions();
                searchInput.showDropDown();
                // Records the keyboard as shown without calling AppUtils, so a later
                // toggleKeyboard(false) after a search will hide it.
                keyboardVisible = true;
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any of these five action ids submits the query, so the usual IME action keys all
                // trigger a search.
                if( actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_SEARCH){
                    String query = searchInput.getText().toString();
                    // Empty text is ignored: no search, no history entry, and the keyboard state
                    // is left alone.
                    if(!query.isEmpty()) {
                        lastSearchQuery = query;
                        search(query);
                        MusicDatabase.getInstance(getActivity()).addSearchHistoryAsync(query);

                        toggleKeyboard(false);
                    }
                }
                // Returning false leaves the action unconsumed, so the IME's default handling
                // still runs.
                return false;
            }
        });
        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When this runs the field already holds the chosen suggestion's text, so the
                // query is read from the field rather than from the adapter.
                String query = searchInput.getText().toString();
                search(query);
                lastSearchQuery = query;
                if(!query.isEmpty()) {
                    MusicDatabase.getInstance(getActivity()).addSearchHistoryAsync(query);
                }
                toggleKeyboard(false);
            }
        });
    }
    //endregion


    //region Public methods

    public void refreshCurrentAds(){
        // Both refresh methods forward the ViewPager's current page index to the adapter.
        SearchPagerAdapter adapter = (SearchPagerAdapter)viewPager.getAdapter();
        adapter.refreshAds(viewPager.getCurrentItem());
    }

    public void refreshCurrentList(){
        SearchPagerAdapter adapter = (SearchPagerAdapter)viewPager.getAdapter();
        adapter.refreshList(viewPager.getCurrentItem());
    }

    /**
     * Reruns the stored static query through search, which also makes the results area visible.
     */
    public void repeatLastSearch(){
        search(lastSearchQuery);
    }


    //endregion
}
