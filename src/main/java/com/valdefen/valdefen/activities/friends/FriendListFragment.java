/*
 * Shows the user's friends in a ListView, built from the list that
 * Globals.dbHelper.mFriendsDao.getFriendsToShow() returns and wrapped in a ProfileListAdapter.
 * Tapping a row opens ProfileDetail for a result, and an OK result rebuilds the adapter from the
 * DAO. The host activity adds this fragment through show() under a tag and later finds it by that
 * tag to call reload() after its own detail screens report changes.
 */
package com.valdefen.valdefen.activities.friends;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.activities.profiledetail.ProfileDetail;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.FriendList;
import com.valdefen.valdefen.objects.ProfileList;

public class FriendListFragment extends Fragment {

    private ListView mListView;
    private ProfileListAdapter mListAdapter;

    /**
     * Request code for the detail screen; onActivityResult rebuilds the list only for this code
     * together with RESULT_OK.
     */
    private static final int DETAIL_VIEW_REQUEST = 1;

    public static FriendListFragment newInstance() {
        return new FriendListFragment();
    }

    /**
     * The tag passed here is what the host uses with findFragmentByTag to reach reload(), so both
     * sides must use the same string.
     */
    public void show(FragmentManager fragmentManager, int container, String tag) {
        fragmentManager.beginTransaction()
                .add(container, this, tag)
                .commit();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Keeps this fragment instance across configuration changes instead of recreating it.
        setRetainInstance(true);

        // Without a container no view is inflated and initializeView is not run, so the list and
        // adapter are not built.
        if (container == null){
            return null;
        }
        View contentView = inflater.inflate(R.layout.friend_list_fragment, container, false);
        mListView = (ListView) contentView.findViewById(R.id.list_view);
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ProfileDetail.class);
                // The profile comes from the current adapter at the tapped position, so it matches
                // what the row displays.
                intent.putExtra(ProfileDetail.EXTRA_PROFILE, mListAdapter.getItem(position));
                startActivityForResult(intent, DETAIL_VIEW_REQUEST);
            }
        });

        initializeView();
        return contentView;
    }

    /**
     * Must run after mListView is assigned. If the DAO returns null, the list is shown empty.
     */
    private void initializeView() {
        FriendList friendList = Globals.dbHelper.mFriendsDao.getFriendsToShow();
        if (friendList == null) {
            friendList = new FriendList();
        }
        mListAdapter = new ProfileListAdapter(getActivity(), R.layout.profile_list_item, new ProfileList(friendList));
        mListView.setAdapter(mListAdapter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DETAIL_VIEW_REQUEST && resultCode == Activity.RESULT_OK) {
            // A new adapter is built from a fresh DAO read, which replaces the old one on the
            // ListView.
            initializeView();
        }
    }

    /**
     * Public entry for the host activity, which calls it after a detail screen opened from the
     * search results returns OK.
     */
    public void reload() {
        initializeView();
    }
}
