/*
 * Searches users by a free-text query and lists them with ad rows mixed in. search stores the
 * query, wraps a users request in an encoded service URL and queues it on the shared
 * RequestManager. The answer returns through the RequestLogger callbacks, each of which ends in
 * showResults, which either fills the list or shows the empty state. Tapping a non-ad row replaces
 * the container with a detail fragment for that user. The static pendingSearch flag asks for the
 * stored query to be re-run the next time the view is created, and pull-to-refresh re-runs it as
 * well.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.adapters.PeopleAdapter;
import com.obralix.musicforsoundcloud.model.User;
import com.obralix.musicforsoundcloud.network2.JsonParser;
import com.obralix.musicforsoundcloud.network2.JsonRequest;
import com.obralix.musicforsoundcloud.network2.RequestLogger;
import com.obralix.musicforsoundcloud.network2.RequestManager;
import com.obralix.musicforsoundcloud.network2.RequestType;
import com.obralix.musicforsoundcloud.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PeopleSearchFragment extends Fragment implements RequestLogger {

    /**
     * Static, so one flag serves every instance; onViewCreated clears it right after the search it
     * triggers.
     */
    private static boolean pendingSearch = false;
    private TextView emptyText;
    private ProgressBar progressBar;
    private ImageView emptyIcon;
    private ViewGroup emptyContainer;
    /**
     * Holds User objects with ad entries inserted among them, hence the Object type and the isAdAt
     * check before any cast.
     */
    private List<Object> people;
    private PeopleAdapter adapter;
    /**
     * Kept even when no request was sent, so a refresh or a pending search repeats it; resetSearch
     * sets it to null.
     */
    private String query;
    private SwipeRefreshLayout refreshLayout;

    public static void markPendingSearch() {
        pendingSearch = true;
    }

    private void refreshSearch() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                search(query);
                // Hides the bar that search has just shown, so during a pull-to-refresh only the
                // swipe spinner remains until showResults stops it.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public static PeopleSearchFragment newInstance() {
        PeopleSearchFragment fragment = new PeopleSearchFragment();
        return fragment;
    }

    private void openPersonDetail(int position) {
        SearchPeopleDetailFragment nextFrag = new SearchPeopleDetailFragment();
        Bundle args = new Bundle();
        // position counts ad rows too; the click listener calls this only when isAdAt gives 0 for
        // it, so the cast meets a User.
        args.putString("SELECTED_PEOPLE_ID", ((User) people.get(position)).getUserId());
        nextFrag.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.search_people_container, nextFrag, "FRAG_SEARCH_PEOPLE_DETAIL");
        transaction.addToBackStack("FRAG_SEARCH_PEOPLE_DETAIL");
        transaction.commit();
    }

    private void showResults(boolean success, List<User> users) {
        // When success is true, users must be non-null; when success is false, && stops before
        // users is read, so resetSearch and the error callbacks can pass null.
        if (success && users.size() > 0) {
            people.clear();
            people.addAll(users);
            AppUtils.insertListAds(people);
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.GONE);
            emptyIcon.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            // Only a real empty list sets the no-people text; the offline path, an empty query and
            // the error callbacks pass null and leave the text as it was.
            if (users != null && users.size() == 0) {
                emptyText.setText(R.string.toolbar_no_people_found);
            }
            people.clear();
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.VISIBLE);
            emptyIcon.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.VISIBLE);
            // The icon is shown two lines above but hidden here last, so in this branch it ends
            // hidden while the text and container show.
            emptyIcon.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    public void resetSearch() {
        // With query null, a later refresh or pending search goes straight to showResults(false,
        // null).
        query = null;
        showResults(false, null);
    }

    public void refreshAdView() {
        AppUtils.attachNativeAd(emptyContainer);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_search_people_preview, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lookups go through the activity, not view, so these ids must exist in the activity's
        // hierarchy once this layout is attached.
        progressBar = (ProgressBar) getActivity().findViewById(R.id.pb_search_people);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);
        emptyIcon = (ImageView) getActivity().findViewById(R.id.iv_search_people_no);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_search_people_no);
        emptyContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_3);

        // The adapter keeps this same instance, so showResults changes it in place and never
        // replaces it.
        people = new ArrayList<>();

        ListView listView = (ListView) getActivity().findViewById(R.id.lv_search_people);
        adapter = new PeopleAdapter(getActivity(), people);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(AppUtils.isAdAt(people, position) == 0) {
                    openPersonDetail(position);
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_search_people);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSearch();
            }
        });

        // Placed last because showResults, reached at once when offline or with no query, uses
        // refreshLayout and the other views assigned above.
        if (pendingSearch) {
            search(query);
            pendingSearch = false;
        }
    }

    public void search(String fullQuery) {
        this.query = fullQuery;
        if (AppUtils.isOnline(getActivity()) && fullQuery != null && !fullQuery.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            String searchUrl = "https://api.soundcloud.com/users?limit=100&q=" + fullQuery;
            String serviceUrl = "https://webservice.example/sapi.php?param="
                    + AppUtils.encode(
                    "version=1&type=0&request="
                            + searchUrl
            );
            JsonRequest<String> stringRequest = new JsonRequest<>(
                    serviceUrl, this, RequestType.SEARCH_PEOPLE, null
            );
            // cancelAll runs before add, so the request queued next is not among those it cancels.
            RequestManager.
                    getInstance(getContext()).
                    cancelAll();
            RequestManager.
                    getInstance(getContext()).
                    add(stringRequest);
        } else {
            showResults(false, null);
        }
    }

    @Override
    public void logSuccess(RequestType requestType, String feature, String response) {
        // Each callback checks the type, so only the people search answer changes this list.
        if (requestType == RequestType.SEARCH_PEOPLE) {
            response = AppUtils.decode(response);
            List<User> users = JsonParser.parseUsers(response);
            // A null parse counts as zero results: showResults receives an empty list and shows
            // the no-people text.
            if (users != null) {
                showResults(true, users);
            } else {
                showResults(false, new ArrayList<User>());
            }
        }
    }

    @Override
    public void logParseFailure(RequestType requestType, String feature, String response) {
        if (requestType == RequestType.SEARCH_PEOPLE) {
            showResults(false, null);
        }
    }

    @Override
    public void logErrorResponse(RequestType requestType, String feature, String response) {
        if (requestType == RequestType.SEARCH_PEOPLE) {
            showResults(false, null);
        }
    }
}
