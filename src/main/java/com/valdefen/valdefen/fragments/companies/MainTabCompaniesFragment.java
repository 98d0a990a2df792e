/*
 * Shows the companies of a chosen category from the local database. It lets the user pick the
 * category, opens a detail dialog per company with navigation and rating, and sorts the list by
 * device location. initializeView is the central refresh: it reads the stored category id, queries
 * the database, sets distances in sortCompanies and feeds the adapter. It runs on creation, after
 * a category pick, after a successful CompanyLoader run and when sendMessage posts to the handler.
 * mLocationListener stores each accepted fix in mLastLocation and re-sorts the adapter's list in
 * place.
 */
package com.valdefen.valdefen.fragments.companies;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.company.Company;
import com.valdefen.valdefen.objects.company.CompanyCategory;
import com.valdefen.valdefen.objects.company.CompanyCategoryList;
import com.valdefen.valdefen.objects.company.CompanyList;
import com.valdefen.valdefen.permission.Permission;
import com.valdefen.valdefen.permission.PermissionManager;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.tasks.CompanyLoader;
import com.valdefen.valdefen.views.swipetorefresh.SwipeToRefreshLayout;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class MainTabCompaniesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Boolean> {

    private static final int ACCEPTED_LOCATION_ACCURACY_IN_METERS = 100; // in meters
    /**
     * 1000 * 60 * 15 = 900000 ms. A fix older than this is treated as no fix, and distances are
     * cleared.
     */
    private static final int ACCEPTED_LOCATION_TIME_DIFF_IN_MSEC = 1000 * 60 * 15; // 15 minutes
    /**
     * This id ties initLoader and restartLoader to the same loader in the activity's
     * LoaderManager.
     */
    private final static int COMPANY_LOADER_ID = 8888;

    /**
     * The field is static so that sendMessage can reach the handler without an instance. The
     * handler created last in onCreateView wins.
     */
    private static MessageHandler mMessageHandler;
    private Context mContext;
    private CompanyLoader mLoader;
    private TextView mCategoryValueTextView;
    private ListView mCompanyListView;
    private CompanyCategory mSelectedCategory;
    private CompanyListAdapter mCompanyListAdapter;
    private Location mLastLocation;
    private LocationManager mLocationManager;
    private SwipeToRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment has nothing to attach to, so no view or listeners are
        // created.
        if (container == null) {
            return null;
        }

        setRetainInstance(true);
        View view = inflater.inflate(R.layout.main_tab_companies_fragment, container, false);

        mContext = getActivity();

        ImageView sortButton = (ImageView) view.findViewById(R.id.sort_button);
        // The button sorts only indirectly: it requests a fresh location, and the listener
        // re-sorts once a fix arrives. It does nothing until a list has been loaded.
        sortButton.setOnClickListener(v -> {
            if (mCompanyListAdapter != null)
                tryToStartLocationUpdate();
        });

        LinearLayout categoryLayout = (LinearLayout) view.findViewById(R.id.category_layout);
        categoryLayout.setOnClickListener(v -> {
            // A null category list means there is nothing to offer, so the click is ignored.
            final CompanyCategoryList companyCategoryList = Globals.dbHelper.mCompanyCategoriesDao.getCompanyCategories();
            List<CompanyCategory> items;
            if (companyCategoryList == null) {
                return;
            } else {
                items = companyCategoryList.getCompanyCategoryList();
            }

            Collections.sort(items);
            final List<String> stringList = new LinkedList<>();
            for (CompanyCategory category:items) {
                stringList.add(category.getName());
            }
            final CharSequence[] itemArray = stringList.toArray(new String[stringList.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(getString(R.string.dialog_title_categories));
            builder.setItems(itemArray, (dialog, which) -> {
                mSelectedCategory = companyCategoryList.getCompanyCategory(which);
                SharedPreferences prefs = mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
                // The id is persisted before initializeView, because initializeView reads the
                // category back from preferences, not from mSelectedCategory.
                prefs.edit()
                        .putInt("selected_category_id", mSelectedCategory.getId())
                        .apply();
                setCategoryValueTextView();
                // reload the list for the new category
                initializeView();
            });
            builder.create().show();
        });

        mCategoryValueTextView = (TextView) view.findViewById(R.id.category_value_text_view);
        mCategoryValueTextView.setTypeface(Globals.typeface);

        mCompanyListView = (ListView) view.findViewById(R.id.company_list_view);
        mCompanyListView.setCacheColorHint(Color.TRANSPARENT);
        mCompanyListView.setOnItemClickListener((parent, itemView, position, id) ->
                showContentDialog(mCompanyListAdapter.getItem(position)));

        mSwipeRefreshLayout = (SwipeToRefreshLayout) view.findViewById(R.id.companies_fragment_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.black, R.color.gray1, R.color.gray2);
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // restartLoader discards any earlier loader with this id. startTask then begins the
            // fetch, and onLoadFinished reports the result.
            mLoader = (CompanyLoader) getActivity().getSupportLoaderManager().restartLoader(COMPANY_LOADER_ID, null, this);
            mLoader.startTask();
        });
        mSwipeRefreshLayout.setListView(mCompanyListView);

        // initLoader reuses an existing loader with this id, so a fetch that is still running
        // survives a recreated view.
        mLoader = (CompanyLoader) getActivity().getSupportLoaderManager().initLoader(COMPANY_LOADER_ID, null, this);

        mMessageHandler = new MessageHandler(this);

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        initializeView();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume asks for a fix again.
        mLocationManager.removeUpdates(mLocationListener);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the spinner when a fetch is still running. Posting delays the call until the
        // layout has been attached.
        if (mLoader != null && mLoader.isTaskStarted()) {
            mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));
        }
        // Location is requested only once a list exists, since the fix is used only to sort it.
        if (mCompanyListAdapter != null) {
            tryToStartLocationUpdate();
        }
    }

    private void initializeView() {
        SharedPreferences pref = mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
        // A missing preference yields 0, which takes the no-category path below.
        int categoryId = pref.getInt("selected_category_id", 0);
        mSelectedCategory = Globals.dbHelper.mCompanyCategoriesDao.getCompanyCategory(categoryId);
        setCategoryValueTextView();

        CompanyList companyList = null;
        if (categoryId == 0) {
            companyList = Globals.dbHelper.mCompaniesDao.getCompanies(false);
        } else {
            companyList = Globals.dbHelper.mCompaniesDao.getCompanies(categoryId);
        }

        // A null result detaches the adapter. The adapter check below then builds a fresh adapter
        // on the next successful load.
        if (companyList == null) {
            mCompanyListView.setAdapter(null);
        } else {
            // Sorting runs before the list reaches the adapter, so the first draw already shows
            // the current distances.
            sortCompanies(companyList.getCompanyList());

            // The existing adapter is kept only while it is still attached to the ListView.
            // Otherwise a new one replaces it.
            if (mCompanyListAdapter == null || mCompanyListView.getAdapter() == null) {
                mCompanyListAdapter = new CompanyListAdapter(mContext, mSelectedCategory, companyList.getCompanyList());
                mCompanyListView.setAdapter(mCompanyListAdapter);
            } else {
                mCompanyListAdapter.setItems(mSelectedCategory, companyList.getCompanyList());
                mCompanyListAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setCategoryValueTextView() {
        String categoryName = null;
        if (mSelectedCategory != null) {
            categoryName = mSelectedCategory.getName();
        } else {
            SharedPreferences prefs = mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putInt("selected_category_id", 0)
                    .apply();
        }
        mCategoryValueTextView.setText( (categoryName == null) ? getString(R.string.category_value_text_view_text) : categoryName );
    }

    private void tryToStartLocationUpdate() {
        PermissionManager.getSharedPermissionManager().checkPermission(getActivity(), Permission.LOCATION,
                (granted) -> {
                    if (granted) {
                        startLocationUpdate();
                    } else {
                        showExplanationDialog(R.string.location_explanation);
                    }
                });
    }

    private void startLocationUpdate() {
        // Zero minimum time and distance ask both providers for every update. The listener
        // unregisters itself at the first precise fix.
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
    }

    private void showExplanationDialog(int explanationResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.dialog_title_warning)
                .setMessage(explanationResId)
                .setPositiveButton(R.string.dialog_button_text_ok, null);

        builder.create().show();
    }

    private void sortCompanies(List<Company> companyList) {
        if (companyList==null)
            return;

        Date currentDate = new Date();
        // Example: a fix taken 20 minutes ago (1200000 ms ≥ 900000) counts as poor, so every
        // distance is set to 0 and the rows hide their distance labels.
        boolean hasPoorLocation = mLastLocation == null || currentDate.getTime() - mLastLocation.getTime() >= ACCEPTED_LOCATION_TIME_DIFF_IN_MSEC;

        for (Company company:companyList) {
            if (hasPoorLocation)
                company.setDistanceTo(0);

            else {
                float[] results = new float[3];
                Location.distanceBetween(company.getLat(), company.getLon(), mLastLocation.getLatitude(), mLastLocation.getLongitude(), results);
                // distanceBetween writes metres into results[0]. Dividing by 1000 stores
                // kilometres, so 1500 m becomes 1.5.
                company.setDistanceTo(results[0] / 1000);
            }
        }
        // Sorting uses Company's natural ordering after all distances have been updated.
        Collections.sort(companyList);
    }

    private void showContentDialog(Company company) {

        ScrollView scrollView = new ScrollView(mContext);
        final LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 10, 10, 10);
        scrollView.addView(layout);

        TextView description = new TextView(mContext);
        // Surrounding whitespace and every tab are removed before web URLs in the text are made
        // clickable.
        description.setText(company.getDescription().trim().replaceAll("\t", ""));
        Linkify.addLinks(description, Linkify.WEB_URLS);
        description.setLinksClickable(true);
        layout.addView(description);

        // The webpage link is added only for a non-empty URL. It is built as an HTML anchor, and
        // LinkMovementMethod makes it open on tap.
        if (company.getUrl().length() > 0) {
            TextView urlTextView = new TextView(mContext);
            urlTextView.setMovementMethod(LinkMovementMethod.getInstance());
            urlTextView.setPadding(0, 10, 0, 10);
            String urlString = "<a href=\"" + company.getUrl() + "\">" + getString(R.string.dialog_message_webpage) + "</a>";
            urlTextView.setText(Html.fromHtml(urlString));

            layout.addView(urlTextView);
        }

        if (company.getAddress() != null && company.getAddress().length() > 0) {
            TextView addressTextView = new TextView(mContext);
            addressTextView.setText(company.getAddress());
            layout.addView(addressTextView);
        }

        // The rating widget appears only for evaluable categories, matching the rating bar shown
        // in the list rows.
        if (mSelectedCategory != null && mSelectedCategory.isEvaluable()) {
            // The theme wrapper applies the CustomRatingBar style to the bar built in code.
            Context contextThemeWrapper = new ContextThemeWrapper(mContext, R.style.CustomRatingBar);
            final RatingBar ratingBar = new RatingBar(contextThemeWrapper, null, 0);
            ratingBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            ratingBar.setPadding(0, 40, 0, 20);
            ratingBar.setNumStars(5);
            ratingBar.setMax(5);
            ratingBar.setStepSize(1f);
            ratingBar.setRating(company.getUserRating());

            layout.addView(ratingBar);

            TextView rateTextView = new TextView(mContext);
            String rateString = "<a href=\"\">" + getString(R.string.dialog_message_rating) + "</a>";
            rateTextView.setText(Html.fromHtml(rateString));
            rateTextView.setClickable(true);
            rateTextView.setOnClickListener(view -> {
                // Tapping without changing the user's stored rating does nothing.
                if (ratingBar.getRating() == company.getUserRating()) {
                    return;
                }

                // A positive website user id is taken as logged in. Otherwise the user is asked to
                // log in before rating.
                if (Globals.websiteUserId > 0) {
                    confirmRating(company, (int) ratingBar.getRating());

                } else {
                    requestLogin();
                }
            });

            layout.addView(rateTextView);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(company.getName())
                .setView(scrollView)
                .setCancelable(true)
                .setPositiveButton( getString(R.string.dialog_button_text_navigate), (dialog, id) -> {
                    // Locale.ENGLISH keeps a dot as the decimal separator. A company at 48.1, 11.5
                    // gives "geo:48.100000,11.500000?q=48.100000,11.500000 (Name)".
                    String geoString = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f (%s)", company.getLat(), company.getLon(), company.getLat(), company.getLon(), company.getName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoString));
                    // NEW_TASK starts the map app in a task of its own.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                })
                .setNegativeButton( getString(R.string.dialog_button_text_back), (dialog, id) -> dialog.cancel());

        builder.create().show();
    }

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            // Less precise fixes are ignored, and listening goes on. A fix accurate to 250 m is
            // dropped, while one accurate to 80 m is used.
            if (newLocation.getAccuracy() <= ACCEPTED_LOCATION_ACCURACY_IN_METERS) {
                // Updates stop after the first precise fix, so the list is re-sorted once per
                // request.
                mLocationManager.removeUpdates(mLocationListener);
                Logger.logDebug("Location found: " + newLocation.getLatitude() + ", " + newLocation.getLongitude() + ", " + newLocation.getAccuracy());
                mLastLocation = newLocation;
                if (mCompanyListAdapter != null) {
                    // The adapter's own list is sorted in place, so notifyDataSetChanged alone
                    // redraws it in the new order.
                    sortCompanies(mCompanyListAdapter.getItems());
                    mCompanyListAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private void confirmRating(Company company, int rating) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setTitle(getString(R.string.dialog_message_rating))
                .setMessage(getString(R.string.dialog_message_rating_confirmation))
                .setCancelable(true)
                .setPositiveButton( getString(R.string.dialog_button_text_yes), (dialog, id) -> {
                    // The rating is saved locally and marked unsynchronized before the upload is
                    // attempted.
                    company.setUserRating(rating);
                    company.setSynchronized(false);
                    Globals.dbHelper.mCompaniesDao.updateCompany(company);

                    // The upload runs off the main thread so the dialog callback does not block
                    // the UI.
                    new Thread() {
                        public void run() {
                            Globals.messageManager.uploadCompanyUserRatings();
                        }
                    }.start();
                })
                .setNegativeButton( getString(R.string.dialog_button_text_no), (dialog, id) -> {
                    dialog.cancel();
                });
        builder.create().show();
    }

    private void requestLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.dialog_message_rating))
                .setMessage(getString(R.string.dialog_message_login_to_rate))
                .setCancelable(true)
                .setNegativeButton( getString(R.string.dialog_button_text_ok),(dialog, id) -> {
                    dialog.cancel();
                });

        builder.create().show();
    }

    /**
     * Any code can call this to make a live fragment reload from the database. The reload runs on
     * the handler's thread, which is the thread of onCreateView.
     */
    public static void sendMessage() {
        if (mMessageHandler != null) {
            mMessageHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        return new CompanyLoader(getActivity().getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
        // The loader can finish after the fragment has been detached, and then its views must not
        // be touched.
        if (this.isAdded()) {
            mSwipeRefreshLayout.setRefreshing(false);
            // A failed fetch only stops the spinner and keeps the list already shown.
            if (success) {
                initializeView();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {

    }

    private static class MessageHandler extends Handler {
        /**
         * A weak reference stops the static handler from keeping a destroyed fragment alive.
         */
        private final WeakReference<MainTabCompaniesFragment> mTarget;

        public MessageHandler(MainTabCompaniesFragment target) {
            this.mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            MainTabCompaniesFragment target = mTarget.get();
            if (target == null) {
                return;
            }
            // A fragment that is alive but no longer added has no usable views, so it is skipped.
            if (target.isAdded()) {
                target.initializeView();
            }
        }
    }
}
