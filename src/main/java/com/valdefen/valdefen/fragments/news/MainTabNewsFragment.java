/*
 * Shows stored news messages with banners mixed in, in a pull-to-refresh list, and rebuilds that
 * list when the shared RefreshNewsAndTripsTask reports a finished refresh or some other code calls
 * the static sendMessage. Pulling down starts the shared task. The fragment listens to it from
 * onResume until onDestroyView and turns the loading animation on and off from the task's
 * callbacks. initializeView reads both lists from Globals.dbHelper and hands the merged list to a
 * new NewsListAdapter. The click listener then asks that adapter for a row's type to decide
 * whether to open a news link or a banner URL.
 */
package com.valdefen.valdefen.fragments.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.analytics.AnalyticsAction;
import com.valdefen.valdefen.analytics.AnalyticsHelper;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.rss.Banner;
import com.valdefen.valdefen.objects.rss.BannerList;
import com.valdefen.valdefen.objects.rss.NewsItem;
import com.valdefen.valdefen.objects.rss.NewsItemType;
import com.valdefen.valdefen.objects.rss.NewsMessage;
import com.valdefen.valdefen.objects.rss.NewsMessageList;
import com.valdefen.valdefen.statics.NetworkHelper;
import com.valdefen.valdefen.tasks.RefreshNewsAndTripsTask;
import com.valdefen.valdefen.views.swipetorefresh.SwipeToRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * A News fragment containing a list view of the news messages and the ads.
 */
public class MainTabNewsFragment extends Fragment implements RefreshNewsAndTripsTask.RefreshTaskListener {

    private SwipeToRefreshLayout mSwipeRefreshLayout;
    private ListView mNewsListView;
    private NewsListAdapter mNewsListAdapter;
    private Context mContext;

    /**
     * Static so that sendMessage can reach the fragment without holding a reference to it. Each
     * onCreateView replaces it, so messages go to the handler of the most recently created view.
     */
    private static MessageHandler mMessageHandler;

    public MainTabNewsFragment() { }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container nothing is inflated and the handler is not created, so
        // sendMessage does nothing until a view exists.
        if (container == null) return null;

        // Keeps this fragment instance across configuration changes, so the listener registration
        // and the handler target stay the same object.
        setRetainInstance(true);

        View fragmentRootView = inflater.inflate(R.layout.main_tab_rss_fragment, container, false);

        mContext = getActivity();

        mNewsListView = (ListView) fragmentRootView.findViewById(R.id.rss_list_view);
        // A transparent cache colour hint keeps the list background from being painted over
        // while scrolling.
        mNewsListView.setCacheColorHint(Color.TRANSPARENT);
        mNewsListView.setOnItemClickListener(
            (adapterView, view, index, id) -> {
                // The row type decides the cast: only NEWS rows hold a NewsMessage and only BANNER
                // rows hold a Banner, matching what initializeView put into the list.
                if(mNewsListAdapter.getItemViewType(index) == NewsItemType.NEWS.ordinal()) {
                    AnalyticsHelper.sendAction(AnalyticsAction.NEWS_IS_READ);
                    NewsMessage newsMessage = (NewsMessage) mNewsListAdapter.getItem(index);

                    // A news message without a link is still counted as read but opens nothing.
                    if(newsMessage.getLink() != null) {
                        startLink(newsMessage.getLink());
                    }
                } else if(mNewsListAdapter.getItemViewType(index) == NewsItemType.BANNER.ordinal()) {
                    Banner banner = (Banner) mNewsListAdapter.getItem(index);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getUrl())));
                }
            }
        );

        mSwipeRefreshLayout = (SwipeToRefreshLayout) fragmentRootView.findViewById(R.id.rss_fragment_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.black, R.color.gray1, R.color.gray2);
        mSwipeRefreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Only starts the shared task; the spinner and the list update come back
                    // through onRefreshNewsAndTripsStarted and onRefreshNewsAndTripsEnded.
                    RefreshNewsAndTripsTask.getSharedInstance().start();
                }
            }
        );
        mSwipeRefreshLayout.setListView(mNewsListView);

        // initialize view
        initializeView();

        // Created here on the main thread, so its messages are handled on the UI thread, where
        // initializeView can touch the list view.
        mMessageHandler = new MessageHandler(this);

        return fragmentRootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The registration lasts until onDestroyView, so a refresh that ends while the view exists
        // redraws the list.
        RefreshNewsAndTripsTask.getSharedInstance().addListener(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSwipeRefreshLayout.stopLoadingAnimation();
        // Stops the spinner and unregisters, so task callbacks no longer reach a view that has
        // been torn down.
        RefreshNewsAndTripsTask.getSharedInstance().removeListener(this);
    }


    // Private methods


    private static class MessageHandler extends Handler {

        private final WeakReference<MainTabNewsFragment> mTarget;

        public MessageHandler(MainTabNewsFragment target) {
            mTarget = new WeakReference<MainTabNewsFragment>(target);
        }


        @Override
        public void handleMessage(Message msg)  {
            // The fragment is held only weakly, so it can be garbage collected while messages are
            // still queued; a cleared reference drops the message.
            final MainTabNewsFragment target = mTarget.get();

            if(target == null) {
                return;
            }

            target.initializeView();
        }
    }


    /**
     * Pairs each message with the banner of the same index, so a banner follows each message while
     * both lists last. For example, three messages and one banner give message 0, banner 0,
     * message 1, message 2. Banners beyond the message count are never shown, and a null message
     * list clears the adapter even when banners exist.
     */
    private void initializeView() {
        NewsMessageList newsMessageList = Globals.dbHelper.mNewsMessagesDao.getNewsMessages();
        BannerList bannerList = Globals.dbHelper.mBannersDao.getBanners();

        if(newsMessageList != null) {
            final List<NewsItem> newsList = new LinkedList<>();

            for(int i = 0; i < newsMessageList.size(); i++) {
                newsList.add(newsMessageList.getMessage(i));
                if(bannerList != null && i < bannerList.size()) {
                    newsList.add(bannerList.getBanner(i));
                }
            }

            // A new adapter is built on every call and replaces the previous adapter and its list.
            mNewsListAdapter = new NewsListAdapter(mContext, newsList);
            mNewsListView.setAdapter(mNewsListAdapter);

        } else {
            mNewsListView.setAdapter(null);
        }
    }


    private void startLink(String link) {
        // The link opens only when NetworkHelper allows communication; otherwise the tap does
        // nothing.
        if(NetworkHelper.isCommunicationEnabled(true)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
    }


    // RefreshNewsAndTripsTask.RefreshTaskListener


    @Override
    public void onRefreshNewsAndTripsStarted() {
        mSwipeRefreshLayout.startLoadingAnimation();
    }


    @Override
    public void onRefreshNewsAndTripsEnded() {
        mSwipeRefreshLayout.stopLoadingAnimation();
        // Reloads from the database after the task ends, which picks up whatever the task stored.
        initializeView();
    }


    // Static methods


    public static void sendMessage() {
        // Does nothing before the first onCreateView. The message content is ignored: any message
        // triggers a full reload.
        if(mMessageHandler != null) {
            mMessageHandler.sendEmptyMessage(0);
        }
    }
}
