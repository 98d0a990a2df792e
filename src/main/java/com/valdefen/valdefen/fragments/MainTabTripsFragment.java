/*
 * Shows the trip messages stored in the local database in a pull-to-refresh list, and opens a
 * dialog with the text, an optional link and a navigation button when a row is tapped. While it
 * has a view, the fragment listens to the shared RefreshNewsAndTripsTask: a refresh start shows
 * the loading animation, and a refresh end stops it and reloads the list from the database. A
 * static handler lets other code ask for the same reload through sendMessage. The handler holds
 * the fragment weakly, so a collected fragment is skipped. Each reload builds a new adapter
 * instead of updating the old one.
 */
package com.valdefen.valdefen.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.rss.TripMessage;
import com.valdefen.valdefen.objects.rss.TripMessageList;
import com.valdefen.valdefen.tasks.RefreshNewsAndTripsTask;
import com.valdefen.valdefen.views.swipetorefresh.SwipeToRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.List;

public class MainTabTripsFragment extends Fragment implements RefreshNewsAndTripsTask.RefreshTaskListener {
	private Context mContext;
	private TripMessageList mTripMessageList;
	private ListView mRssListView;
	private SwipeToRefreshLayout mSwipeRefreshLayout;

	/**
	 * Static so that sendMessage can reach it without a fragment reference; each onCreateView
	 * replaces it with a handler for the newest fragment.
	 */
	private static MainTabTripsFragment.MessageHandler mMessageHandler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container there is nothing to attach to, so no view is inflated and none of the
		// view fields below is set.
		if(container == null) {
			return null;
		}

		// Set retain this fragment
		setRetainInstance(true);

		// Inflate layout
		View rootView = inflater.inflate(R.layout.main_tab_rss_fragment, container, false);

		mContext = getActivity();

		// Set up UI
		mRssListView = (ListView) rootView.findViewById(R.id.rss_list_view);
		mRssListView.setCacheColorHint(Color.TRANSPARENT);
		// The click position indexes mTripMessageList directly, so it must be the same list the
		// adapter was built from; initializeView assigns both together.
		mRssListView.setOnItemClickListener((parent, itemView, position, id) -> showContentDialog(mTripMessageList.getMessage(position)));

		mSwipeRefreshLayout=(SwipeToRefreshLayout)rootView.findViewById(R.id.rss_fragment_swipe_refresh_layout);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.black,R.color.gray1,R.color.gray2);
		// A pull only starts the shared task; the animation and the reload come back through the
		// listener callbacks below.
		mSwipeRefreshLayout.setOnRefreshListener(() -> RefreshNewsAndTripsTask.getSharedInstance().start());
		mSwipeRefreshLayout.setListView(mRssListView);

		// Initialize view
		initializeView();

		mMessageHandler = new MainTabTripsFragment.MessageHandler(this);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is removed again in onDestroyView rather than in onPause, so refresh events
		// also reach a paused fragment that still has its view.
		RefreshNewsAndTripsTask.getSharedInstance().addListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Properly finish
		mSwipeRefreshLayout.stopLoadingAnimation();
		// Stopping the animation first means no spinner is left running if a refresh is still in
		// progress when the view goes away.
		RefreshNewsAndTripsTask.getSharedInstance().removeListener(this);
	}

	/**
	 * Reads the current list from the DAO and installs a fresh adapter; a null list sets a null
	 * adapter, so the list shows no rows. Called on view creation, after each refresh and from the
	 * handler.
	 */
	private void initializeView() {
		// Get message list form DB
		mTripMessageList=Globals.dbHelper.mTripMessagesDao.getTripMessages();

		// Set adapter
		if(mTripMessageList!=null) {
			RssListAdapter adapter = new RssListAdapter(mContext, R.layout.main_rss_item, mTripMessageList.getMessageList());
			mRssListView.setAdapter(adapter);
		} else {
			mRssListView.setAdapter(null);
		}
	}

	private void showContentDialog(TripMessage message) {
		LinearLayout contentDialogLayout = new LinearLayout(mContext);
		contentDialogLayout.setOrientation(LinearLayout.VERTICAL);
		contentDialogLayout.setPadding(10,10,10,10);

		// Message text
		TextView mainTextView = new TextView(mContext);
		// Surrounding whitespace and every tab character are removed from the content before it is
		// shown.
		mainTextView.setText(message.getContent().trim().replaceAll("\t",""));
		contentDialogLayout.addView(mainTextView);

		// Link
		if(message.getLink()!=null) {
			TextView linkTextView = new TextView(mContext);
			linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
			// Wrapping the link in an anchor and setting LinkMovementMethod above makes the text
			// open the link when tapped; the link is inserted into the HTML as it is.
			linkTextView.setText(Html.fromHtml("<a href=\""+message.getLink()+"\">"+getString(R.string.dialog_message_more_information)+"</a>"));
			contentDialogLayout.addView(linkTextView);
		}

		// Build and show dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(message.getTitle())
				.setView(contentDialogLayout)
				.setCancelable(true)
				.setPositiveButton(getString(R.string.dialog_button_text_navigate), (dialog, which) -> {
					// The message coordinates become the destination of a maps URL, for example
					// lat 47.5 and lon 19.04 give daddr=47.5,19.04, and the ACTION_VIEW intent
					// lets the system pick an app for it.
					Intent navigation=new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?daddr="+message.getLat()+","+message.getLon()));
					startActivity(navigation);
				})
				.setNegativeButton(getString(R.string.dialog_button_text_back), (dialog, which) -> dialog.cancel());
		builder.create().show();
	}

	// Subclass for list view adapter
	private class RssListAdapter extends ArrayAdapter<TripMessage> {
		private int mViewResourceId;
		/**
		 * Keeps its own reference to the list passed to ArrayAdapter, so getItem and getView read
		 * the same entries the adapter counts.
		 */
		private List<TripMessage> tripMessageList;


		RssListAdapter(Context context, int layoutResourceId, List<TripMessage> localItems) {
			super(context, layoutResourceId,localItems);
			this.tripMessageList = localItems;
			this.mViewResourceId = layoutResourceId;
		}

		public TripMessage getItem(int position) {
			return tripMessageList.get(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is, and only a missing one is inflated; every field
			// is set again below, so stale content from the old row does not remain.
			if(convertView==null)
				convertView=((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(mViewResourceId,parent,false);

			TripMessage message=tripMessageList.get(position);

			// Main item view
			TextView titleTextView = (TextView) convertView.findViewById(R.id.title_text_view);
			titleTextView.setTypeface(Globals.typeface);
			titleTextView.setText(message.getTitle());

			boolean hasEndDate=false;
			// The value "0000.00.00." counts as no end date, like null. A real end date shows as
			// "start - end", otherwise only the start date is shown, followed by the description
			// on a new line.
			if(message.getEndDate()!=null && !message.getEndDate().equals("0000.00.00."))
				hasEndDate=true;

			String desc=message.getDate()+(hasEndDate?" - "+message.getEndDate():"")+"\n"+message.getDescription().trim();
			TextView descTextView = (TextView) convertView.findViewById(R.id.description_text_view);
			descTextView.setText(desc);

			View separatorView = convertView.findViewById(R.id.separator_view);
			// Only the last row hides its separator, so no line is drawn below the end of the
			// list.
			if(position==tripMessageList.size()-1)
				separatorView.setVisibility(View.GONE);
			else
				separatorView.setVisibility(View.VISIBLE);

			return convertView;
		}
	}

	@Override
	public void onRefreshNewsAndTripsStarted() {
		mSwipeRefreshLayout.startLoadingAnimation();
	}

	@Override
	public void onRefreshNewsAndTripsEnded() {
		mSwipeRefreshLayout.stopLoadingAnimation();
		// The database now holds the refreshed trips, so the list is rebuilt from it.
		initializeView();
	}

	/**
	 * No-op until the first onCreateView has created the handler; the reload then runs later on
	 * the thread that created the handler.
	 */
	public static void sendMessage() {
		if(mMessageHandler!=null)
			mMessageHandler.sendEmptyMessage(0);
	}

	/**
	 * This handler is used to reload the trip list
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<MainTabTripsFragment> mTarget;

		public MessageHandler(MainTabTripsFragment target) {
			mTarget = new WeakReference<>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			MainTabTripsFragment target = mTarget.get();

			// The fragment has been collected, so there is no view to reload.
			if (target == null) return;

			target.initializeView();
		}
	}
}
