/*
 * Acts as the passive view of the friends screen: it forwards lifecycle, action bar search and
 * back events to a FriendsPresenter and carries out the presenter's FriendsView calls. The friend
 * list lives in a FriendListFragment inside content_layout, while search results appear in a
 * separate overlay ListView whose visibility the presenter toggles. The presenter is held in a
 * static field so it and its search state outlive activity recreation, and it is attached in
 * onStart and detached in onStop. When a detail screen returns OK, both the search results and the
 * friend fragment are refreshed.
 */
package com.valdefen.valdefen.activities.friends;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.activities.profiledetail.ProfileDetail;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.ActivityResultCode;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.objects.Profile;
import com.valdefen.valdefen.objects.ProfileList;
import com.valdefen.valdefen.views.actionbar.RetroActionbar;
import com.valdefen.valdefen.views.actionbar.RetroActionbarListener;
import com.valdefen.valdefen.views.actionbar.RetroActionbarSearchListener;

public class FriendsActivity extends AppCompatActivity implements FriendsView, RetroActionbarListener, RetroActionbarSearchListener {

    /**
     * Shared by showFriendListFragment, which adds the fragment, and notifyFriendsFragment, which
     * looks it up.
     */
    private static final String FRIEND_LIST_FRAGMENT_TAG = "listFriend";
    private static final int DETAIL_VIEW_REQUEST = 1;

    /**
     * Static so the same presenter, with its results and running search task, survives recreation;
     * onDestroy drops it only when the activity is really finishing.
     */
    private static FriendsPresenter presenter;

    RetroActionbar actionbar;
    ProgressBar progressBar;

    FrameLayout searchResultsLayout;
    ListView searchResultListView;
    private ProfileListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager.activateLanguage(getResources());
        setContentView(R.layout.friend_view_pager);

        actionbar = (RetroActionbar) findViewById(R.id.actionBar);
        actionbar.setActions(ActionbarAction.SEARCH);
        actionbar.setNavigationIconVisible(true);
        actionbar.setSearchListener(this);
        actionbar.setListener(this);
        actionbar.setActionbarTitle(getString(R.string.friends_title));

        progressBar = (ProgressBar) findViewById(R.id.progress_indicator);

        searchResultsLayout = (FrameLayout) findViewById(R.id.search_result_layout);
        searchResultListView = (ListView) findViewById(R.id.search_listView);
        searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // listAdapter is set before any row can be clicked, because the ListView only
                // receives an adapter inside showSearchResultItems.
                presenter.onProfileSelected(listAdapter.getItem(position));
            }
        });

        // After a configuration change the existing presenter is reused; a new one is created only
        // on first start or after a finishing destroy.
        if (presenter == null) {
            presenter = new FriendsPresenterImpl();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The presenter stores this view here and replays its state: it adds the fragment once,
        // re-shows stored results and shows progress if a search is still running.
        presenter.onViewStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        presenter.onViewStopped();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A recreation for configuration change keeps the presenter; a real finish clears it so
        // the next launch starts with empty search state.
        if (isFinishing()) {
            presenter = null;
        }        
    }

    @Override
    public void showFriendListFragment() {
        // The presenter calls this only once per presenter instance, guarded by its
        // isFragmentAdded flag.
        FriendListFragment.newInstance()
                .show(getSupportFragmentManager(), R.id.content_layout, FRIEND_LIST_FRAGMENT_TAG);
    }

    private void notifyFriendsFragment() {
        Fragment listFragment = getSupportFragmentManager().findFragmentByTag(FRIEND_LIST_FRAGMENT_TAG);

        // instanceof is already false for null, so this check alone guards the cast.
        if (listFragment != null && listFragment instanceof FriendListFragment) {
            ((FriendListFragment) listFragment).reload();
        }        
    }

    @Override
    public void setSearchResultViewVisibility(boolean visible) {
        searchResultsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSearchWidgetVisibilityChanged(boolean visible) {
        presenter.onSearchWidgetVisibilityChanged(visible);
    }

    @Override
    public void onSearchWidgetTextChanged(String text) {
        presenter.onSearchWidgetTextChanged(text);
    }

    @Override
    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void hideSearchWidget() {
        actionbar.closeSearchLayout();
    }

    @Override
    public void showSearchResultItems(ProfileList searchResultList) {
        // The first result list creates the adapter with friend status shown; later calls swap the
        // list into the same adapter and notify it, since setItems does not refresh the ListView
        // itself.
        if (listAdapter == null){
            listAdapter = new ProfileListAdapter(this, R.layout.profile_list_item, searchResultList);
            listAdapter.setFriendStatusVisible(true);
            searchResultListView.setAdapter(listAdapter);            
        } else {
            listAdapter.setItems(searchResultList);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void actionMenuPressed(ActionbarAction action) {
        // Only BACK is handled here; the SEARCH action reaches the presenter through the search
        // listener callbacks.
        if (action == ActionbarAction.BACK) {
            presenter.onBackPressed();
        }
    }

    @Override
    public void startDetailView(Profile profile) {
        Intent intent = new Intent(this, ProfileDetail.class);
        intent.putExtra(ProfileDetail.EXTRA_PROFILE, profile);
        startActivityForResult(intent, DETAIL_VIEW_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On an OK result the presenter reruns the current search if it has results, and the
        // friend fragment rebuilds its list from the DAO.
        if (requestCode == DETAIL_VIEW_REQUEST && resultCode == RESULT_OK){
            presenter.onDataSetInvalidated();
            notifyFriendsFragment();
        }    
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The presenter decides whether back closes the open search widget or finishes the screen.
        presenter.onBackPressed();
    }

    @Override
    public void finishWithResult() {
        // The result code is the ordinal of ActivityResultCode.SUCCESS rather than RESULT_OK.
        setResult(ActivityResultCode.SUCCESS.ordinal());
        finish();
    }
}
