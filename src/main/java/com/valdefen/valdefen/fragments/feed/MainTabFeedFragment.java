/*
 * Fragment showing the friends feed, built from friends, friend trips and friend events stored in
 * the local database. initializeView turns the friends into id lookups, merges and sorts trips and
 * events, and either creates the list adapter or refills it, showing a placeholder when nothing is
 * shown. A FriendActivityLoader refreshes the data on start and on pull-to-refresh, and a true
 * result rebuilds the view. Likes are sent on a worker thread; on success, the static sendMessage
 * posts to a handler that rebuilds the view on the thread that created the handler.
 */
package com.valdefen.valdefen.fragments.feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.analytics.AnalyticsAction;
import com.valdefen.valdefen.analytics.AnalyticsHelper;
import com.valdefen.valdefen.enums.FriendStatus;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.Friend;
import com.valdefen.valdefen.objects.FriendActivities.FeedItem;
import com.valdefen.valdefen.objects.FriendActivities.FeedItemType;
import com.valdefen.valdefen.objects.FriendActivities.FriendEvent;
import com.valdefen.valdefen.objects.FriendActivities.FriendEventList;
import com.valdefen.valdefen.objects.FriendActivities.FriendTrip;
import com.valdefen.valdefen.objects.FriendActivities.FriendTripList;
import com.valdefen.valdefen.objects.FriendList;
import com.valdefen.valdefen.statics.ImageManager;
import com.valdefen.valdefen.statics.NetworkHelper;
import com.valdefen.valdefen.tasks.FriendActivityLoader;
import com.valdefen.valdefen.views.swipetorefresh.SwipeToRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Responsible for displaying the trips of the friends
 */
public class MainTabFeedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Boolean> {

	/**
	 * The same id is used in initLoader and restartLoader so both address one loader in the
	 * activity's loader manager.
	 */
	private static final int FRIEND_LOADER_ID = 888;

	/**
	 * Static so sendMessage can be called without a fragment reference; it is replaced on each
	 * onCreateView and refers to the fragment only weakly.
	 */
	private static MessageHandler mMessageHandler;

	private TextView mPlaceHolderTextView;

	private SwipeToRefreshLayout mSwipeRefreshLayout;
	private ListView mFriendActivityListView;
	private FriendActivityListAdapter mFriendActivityListAdapter;
	private FriendActivityLoader mLoader;

	private Context mContext;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Retaining the instance keeps fields such as the adapter across activity recreation,
		// which is why initializeView checks whether the list view still has an adapter.
		this.setRetainInstance(true);

		if(container == null){
			return null;
		}
		final View view = inflater.inflate(R.layout.main_tab_feed_fragment, container, false);

		mContext = getActivity();

		mPlaceHolderTextView = view.findViewById(R.id.feed_placeholder_text_view);
		mFriendActivityListView = view.findViewById(R.id.friend_activity_list_view);
		mFriendActivityListView.setCacheColorHint(Color.TRANSPARENT);
		// Rows open a web page: trips use a link built from the trip id plus the website user id
		// and token, and events use their own URL; any other type leaves the string empty.
		mFriendActivityListView.setOnItemClickListener((parent, itemView, position, id) -> {
			AnalyticsHelper.sendAction(AnalyticsAction.EVENT_VIEWED);

			String websiteItemUrl = "";

			if(mFriendActivityListAdapter.getItemViewType(position) == FeedItemType.TRIP.ordinal()){
				final FriendTrip friendTrip = (FriendTrip) mFriendActivityListAdapter.getItem(position);
				websiteItemUrl = "https://www.feed-site.example/gw_goto.php?item=trip&id="
						+ friendTrip.getId() + "&user_id=" + Globals.websiteUserId + "&token=" + Globals.websiteToken;

			}else if(mFriendActivityListAdapter.getItemViewType(position) == FeedItemType.EVENT.ordinal()){
				final FriendEvent friendEvent = (FriendEvent) mFriendActivityListAdapter.getItem(position);
				websiteItemUrl = friendEvent.getUrl();
			}

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(websiteItemUrl)));
		});

		/**
		 * {@link SwipeToRefreshLayout} for pulling down logic
		 **/
		mSwipeRefreshLayout = view.findViewById(R.id.feed_fragment_swipe_refresh_layout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.black, R.color.gray1, R.color.gray2);
		mSwipeRefreshLayout.setOnRefreshListener(() -> {
			AnalyticsHelper.sendAction(AnalyticsAction.EVENTS_SYNCED);
			// restartLoader discards the previous loader with this id and builds a new one through
			// onCreateLoader, then startTask begins the refresh.
			mLoader = (FriendActivityLoader) getActivity().getSupportLoaderManager()
					.restartLoader(FRIEND_LOADER_ID, null, this);
			mLoader.startTask();
		});
		mSwipeRefreshLayout.setListView(mFriendActivityListView);

		// initLoader reuses an existing loader with this id if the activity already has one, so a
		// recreated view can reattach to a running refresh.
		mLoader = (FriendActivityLoader) getActivity().getSupportLoaderManager().initLoader(FRIEND_LOADER_ID, null, this);

		// The handler binds to the looper of the thread running onCreateView, the main thread, so
		// rebuilds requested from the like thread run on the UI thread.
		mMessageHandler = new MessageHandler(this);

		initializeView();

		return view;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();

		if(mSwipeRefreshLayout != null){
			mSwipeRefreshLayout.setRefreshing(false);
			mSwipeRefreshLayout.destroyDrawingCache();
			mSwipeRefreshLayout.clearAnimation();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();

		// if the task is running, set the refreshing to true
		if (mLoader != null && mLoader.isTaskStarted()) {
			// Posting defers the call until the layout is attached and can show the spinner.
			mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));
		}
	}

	/**
	 * Initializes the UI of the feed page, sets the information of all the feed
	 */
	private void initializeView(){
		// need these to show friend's photos and names
		FriendList friendList = Globals.dbHelper.mFriendsDao.getFriendsByStatus(FriendStatus.FRIENDSHIP);
		final SparseArray<Friend> friendLookUp = new SparseArray<>();
		final SparseArray<String> avatarLookUp = new SparseArray<>();
		int friendId;
		if(friendList != null) {
			// Every friend gets an avatar entry: the friend's own image name when hasAvatar is
			// true, otherwise the default file name.
			for(Friend friend: friendList.getFriendList()) {
				friendId = friend.getId();
				friendLookUp.put(friendId, friend);
				if(friend.hasAvatar()) {
					avatarLookUp.put(friendId, ImageManager.getAvatarImageName(friendId));
				}else{
					avatarLookUp.put(friendId, ImageManager.getDefaultAvatarImageFileName());
				}
			}
		}

		FriendTripList friendTripList = Globals.dbHelper.mFriendTripsDao.getFriendTripsOfExistingFriends();
		FriendEventList friendEventList = Globals.dbHelper.mFriendEventsDao.getFriendEventsOfExistingFriends();
		final List<FeedItem> items = new LinkedList<>();

		// add all trips and events
		if(friendTripList != null){
			items.addAll(friendTripList.getFriendTripList());
		}
		if(friendEventList != null){
			items.addAll(friendEventList.getFriendEvents());
		}

		// if some entries are added
		if(items.size() > 0){
			// The order comes from FeedItem's natural ordering, which trips and events share.
			Collections.sort(items);

			// initialize the adapter
			if (mFriendActivityListAdapter == null || mFriendActivityListView.getAdapter() == null) {
				mFriendActivityListAdapter = new FriendActivityListAdapter(mContext, items, avatarLookUp, friendLookUp);
				mFriendActivityListAdapter.setLikeButtonPressListener(this::likeButtonPressed);
				mFriendActivityListView.setAdapter(mFriendActivityListAdapter);

			} else {// simply update the list and notifyDataSetChanged
				mFriendActivityListAdapter.setItems(items, avatarLookUp, friendLookUp);
				mFriendActivityListAdapter.notifyDataSetChanged();
			}
		}else{ // if no friend last activity is added
			// An empty feed removes the adapter, so the next non-empty load takes the create
			// branch above.
			mFriendActivityListView.setAdapter(null);
		}

		// check the adapter state
		if (mFriendActivityListView.getAdapter() == null || mFriendActivityListView.getAdapter().getCount() == 0) {
			mPlaceHolderTextView.setVisibility(View.VISIBLE);
		} else {
			mPlaceHolderTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Likes the trip in the background and refreshes the feed on success
	 *
	 * @param tripId the trip id
	 */
	private void likeButtonPressed(final int tripId){
		if(NetworkHelper.isCommunicationEnabled(true)){
			// The like request runs off the main thread, and only a successful result triggers a
			// rebuild through the handler.
			new Thread( () -> {
				boolean result = Globals.messageManager.likeTrip(tripId);
				if(result){ // we should update the list
					sendMessage();
				}
			}).start();
		}
	}

	/**
	 * The handler that reinitializes the feed view
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<MainTabFeedFragment> mTarget;

		public MessageHandler(MainTabFeedFragment target) {
			mTarget = new WeakReference<>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			MainTabFeedFragment target = mTarget.get();
			// A cleared weak reference means the fragment is gone, so the message is dropped.
			if(target == null){
				return;
			}

			target.initializeView();
		}
	}

	public static void sendMessage(){
		if(mMessageHandler != null){
			mMessageHandler.sendEmptyMessage(0);
		}
	}

	@NonNull
	@Override
	public Loader<Boolean> onCreateLoader(int id,Bundle args) {
		return new FriendActivityLoader(getActivity().getApplicationContext());
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Boolean> loader, Boolean data) {
		// The spinner stops on every result, but the view is rebuilt only when the loader reports
		// true.
		mSwipeRefreshLayout.setRefreshing(false);
		if(data) {
			initializeView();
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Boolean> loader) {}
}
