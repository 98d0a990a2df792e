/*
 * Shows a friend's profile as a list. The header holds the avatar, name, city and two action
 * buttons, the rows are trip previews with a map thumbnail, and a footer, present while more
 * previews exist, asks the presenter for more. Rendering is passive: every click, back press and
 * lifecycle start or stop is forwarded to a ProfileDetailPresenter, which calls back through
 * ProfileDetailView to configure the buttons, fill the list, show dialogs or finish. The presenter
 * lives in a static field, so it survives recreation of the activity and is dropped only when the
 * activity really finishes.
 */
package com.valdefen.valdefen.activities.profiledetail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.DistanceUnit;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.objects.Profile;
import com.valdefen.valdefen.objects.TripPreview;
import com.valdefen.valdefen.objects.TripPreviewList;
import com.valdefen.valdefen.statics.ImageManager;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.statics.ViewHelper;
import com.valdefen.valdefen.views.actionbar.RetroActionbar;
import com.valdefen.valdefen.views.actionbar.RetroActionbarListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class ProfileDetail extends AppCompatActivity implements ProfileDetailView, RetroActionbarListener {
    /**
     * Static, so a recreated activity reuses the same presenter and its state; onDestroy clears it
     * only when the activity is finishing.
     */
    private static ProfileDetailPresenter presenter;
    private ListView listView;
    private TripPreviewAdapter adapter;
    private View footerView;
    private Button positiveButton;
    private Button negativeButton;
    private ProgressDialog progressDialog;

    private Profile profile;

    public static final String EXTRA_PROFILE = "extra_profile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager.activateLanguage(getResources());

        setContentView(R.layout.activity_profile_detail);

        RetroActionbar actionbar = findViewById(R.id.actionBar);
        actionbar.setActionbarTitle(getString(R.string.friend_profile));
        actionbar.setNavigationIconVisible(true);
        actionbar.setListener(this);

        profile = getProfileFromIntent(getIntent());
        if (profile == null) {
            // Without a profile there is nothing to show; finishing inside onCreate makes Android
            // skip onStart, so the presenter is never called.
            finish();
            return;
        }

        // The profile from the first intent builds the presenter; a recreated activity keeps that
        // presenter instead of building a new one.
        if (presenter == null) {
            presenter = new ProfileDetailPresenterImpl(profile);
        }

        // Must run before onStart, because the presenter's configure calls use the header buttons
        // created here.
        setupListView();
    }

    @Override
    protected void onStart() {
        super.onStart();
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
        // Dismissed here so the dialog window does not outlive the activity.
        hideProgressDialog();
        // A configuration change destroys the activity without finishing it, so the presenter is
        // kept for the new instance.
        if (isFinishing()) {
            presenter = null;
        }
    }

    @Override
    public void actionMenuPressed(ActionbarAction action) {
        if (action == ActionbarAction.BACK) {
            presenter.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called; the presenter decides when to leave, through finishWithResult.
        presenter.onBackPressed();
    }

    @Override
    public void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    private Profile getProfileFromIntent(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PROFILE)) {
            return intent.getParcelableExtra(EXTRA_PROFILE);
        }
        return null;
    }

    private View createFooterView() {
        footerView = getLayoutInflater().inflate(R.layout.trip_preview_footer_layout, listView, false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onFooterPressed();
            }
        });
        return footerView;
    }

    /**
     * Keeps the two header buttons in fields so configurePositiveButton and
     * configureNegativeButton can change them later.
     */
    private View createHeaderView(Profile profile) {
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.trip_preview_header_layout, listView, false);
        ImageView avatarImage = header.findViewById(R.id.avatar_image_view);
        TextView nameTextView = header.findViewById(R.id.name_text_view);
        nameTextView.setTypeface(Globals.typeface);
        TextView placeTextView = header.findViewById(R.id.place_text_view);

        positiveButton = header.findViewById(R.id.positive_button);
        positiveButton.setTypeface(Globals.typeface);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onPositiveButtonPressed();
            }
        });
        negativeButton = header.findViewById(R.id.negative_button);
        negativeButton.setTypeface(Globals.typeface);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onNegativeButtonPressed();
            }
        });

        nameTextView.setText(profile.getName());
        placeTextView.setText(profile.getCity());

        // Both the first load and the fallback decode to a 100 dp square with the same round
        // transformation.
        final int imageSize = Globals.dpToPx(100);
        Picasso.get()
                .load(ImageManager.getAvatarImageName(profile.getId()))
                .resize(imageSize, imageSize)
                .transform(ImageManager.getRoundImageViewTransformation())
                .placeholder(R.drawable.default_avatar)
                .centerCrop()
                .into(avatarImage, new Callback() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onError(Exception e) {
                        // Fall back to downloading the avatar when the local image can't be loaded
                        if (profile.hasAvatar()) {
                            // Reached only when the profile reports an avatar; otherwise the
                            // default placeholder stays.
                            Picasso.get()
                                    .load(ImageManager.createAvatarDownloadingLink(profile.getId()))
                                    .resize(imageSize, imageSize)
                                    .placeholder(R.drawable.default_avatar)
                                    .transform(ImageManager.getRoundImageViewTransformation())
                                    .centerCrop()
                                    .into(avatarImage);
                        }
                    }
                });

        return header;
    }

    private void setupListView() {
        listView = findViewById(R.id.list_view);
        // The header goes in before any adapter is set; ListView has long required headers to be
        // added before setAdapter, and the adapter is only set later in showTripPreviews.
        listView.addHeaderView(createHeaderView(profile));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.logWarning("ItemCLicked at " + position);
                // getItemAtPosition maps the raw position, which counts the header, to the adapter
                // item.
                presenter.onListItemClicked((TripPreview)listView.getItemAtPosition(position));
            }
        });
    }

    @Override
    public void configurePositiveButton(int textId, boolean enabled) {
        positiveButton.setText(textId);
        positiveButton.setEnabled(enabled);
        // A disabled button is drawn at 70% opacity.
        ViewHelper.setAlphaForView(positiveButton, (enabled) ? 1.0f : 0.7f);
    }

    @Override
    public void configureNegativeButton(int textId, boolean visible) {
        negativeButton.setText(textId);
        // GONE removes the button from the layout instead of leaving an empty slot.
        negativeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showTripPreviews(TripPreviewList tripPreviewList) {
        // The adapter is bound to the first list it receives; later calls only notify it, so the
        // presenter must keep filling that same list for new items to appear.
        if (adapter == null) {
            adapter = new TripPreviewAdapter(this, tripPreviewList);
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        if (tripPreviewList.isMore()) {
            // The footer is added once while more previews are available and removed as soon as
            // none remain.
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(createFooterView());
            }
        } else {
            listView.removeFooterView(footerView);
        }
    }

    @Override
    public void navigateToFriendTrip(TripPreview tripPreview) {
        // Opens the trip's web page in a browser, passing the trip id together with the stored
        // website user id and token as query parameters.
        String link = "https://www.trips-portal.example/gw_goto.php?item=trip&id=" + tripPreview.getId()+ "&user_id=" + Globals.websiteUserId + "&token=" + Globals.websiteToken;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);
    }

    @Override
    public void showConfirmationDialog(int messageStringId, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileDetail.this);
        builder.setTitle(getString(R.string.dialog_title_warning));
        builder.setMessage(messageStringId);
        builder.setPositiveButton(getString(R.string.dialog_button_text_yes), onClickListener);
        // The No button has no listener, so it only closes the dialog.
        builder.setNegativeButton(getString(R.string.dialog_button_text_no), null);
        builder.show();
    }

    @Override
    public void showProgressDialog() {
        // At most one dialog exists at a time; the user cannot cancel it, so the presenter has to
        // call hideProgressDialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.patience_please));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void showCommunicationResult(boolean success) {
        // Uses the application context, so the toast does not reference this activity.
        Toast.makeText(getApplicationContext(), success ? R.string.operation_success : R.string.operation_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Static, so rows do not hold the activity; it reads previews straight from the
     * TripPreviewList and resolves unit strings and the conversion factor once per adapter.
     */
    private static class TripPreviewAdapter extends ArrayAdapter<TripPreview> {
        TripPreviewList listItems;
        String[] distanceUnitStrings;
        String[] speedUnitStrings;
        String speedUnit;
        float ratio;

        public TripPreviewAdapter(Context context, TripPreviewList listItems) {
            super(context, R.layout.trip_preview_layout, listItems.getTripPreviewList());
            this.listItems = listItems;
            distanceUnitStrings = context.getResources().getStringArray(R.array.distance_unit_abbreviated_lower_case);
            speedUnitStrings = context.getResources().getStringArray(R.array.speed_unit_abbreviated_lower_case);
            // The unit arrays are indexed by the DistanceUnit ordinal, so their entries must
            // follow the enum's order.
            speedUnit = speedUnitStrings[Globals.distanceUnit.ordinal()];
            // Kilometers to miles conversion factor
            ratio = Globals.distanceUnit == DistanceUnit.KILOMETERS ? 1.0f : Globals.KILOMETER_IN_MILES;
        }

        @Override
        public int getCount() {
            // Counts the wrapped list directly, so items added to it show up after
            // notifyDataSetChanged.
            return listItems.getTripPreviewList().size();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder as a tag, so the view lookups run only
            // for newly inflated rows.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.trip_preview_layout, parent, false);
                holder = ViewHolder.createViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            TripPreview item =  listItems.getTripPreview(position);

            holder.name.setText(item.getName());
            holder.date.setText(item.getStartDate());
            // The distance is taken as meters; for example, 12345 with kilometers gives " 12.345 "
            // plus the unit text, and the decimal separator follows the default locale.
            holder.distance.setText(" " +
                    String.format("%.3f", item.getDistance() / 1000f * ratio) +
                    " " + distanceUnitStrings[Globals.distanceUnit.ordinal()]);
            // The average speed is multiplied by the same factor and truncated; for example, 27.9
            // becomes 27.
            holder.avg.setText(" " + (int)(item.getAverageSpeed() * ratio) + " " + speedUnit);

            final int imageSize = Globals.dpToPx(80);
            // Each row gets an 80 dp round map thumbnail, with a placeholder shown until it loads.
            Picasso.get()
                    .load(ImageManager.getMapImageLinkFromTripId(item.getId()))
                    .resize(imageSize, imageSize)
                    .transform(ImageManager.getRoundImageViewTransformation())
                    .placeholder(R.drawable.map_placeholder)
                    .centerCrop()
                    .into(holder.mapImage);

            return view;
        }
    }

    /**
     * Caches a row's child views; only the trip name gets the app typeface.
     */
    private static class ViewHolder {
        TextView name;
        TextView date;
        TextView avg;
        TextView distance;
        ImageView mapImage;

        public static ViewHolder createViewHolder(View v){
            ViewHolder holder = new ViewHolder();
            holder.name = v.findViewById(R.id.trip_name_text_view);
            holder.name.setTypeface(Globals.typeface);
            holder.date = v.findViewById(R.id.date_text_view);
            holder.avg = v.findViewById(R.id.avg_speed_text_view);
            holder.distance = v.findViewById(R.id.distance_text_view);
            holder.mapImage = v.findViewById(R.id.map_image_view);

            return holder;
        }
    }
}
