/*
 * Shows one of two screens chosen by whether a website user is logged in: a login screen (app
 * login, Facebook login, registration) or a profile screen (avatar, user name, selected bike,
 * friends badge and buttons). initializeView is the one place that switches between them, and it
 * reads the shared static state in Globals, which login, logout and the bike picker change and
 * also persist to SharedPreferences. Facebook login goes from the LoginButton callback to a Graph
 * "me" request and then to RBLoginManager, which reports back through the listener methods that
 * show and dismiss the progress dialog. Results of launched activities, including Facebook's own,
 * arrive in onActivityResult. The static sendMessage lets other code ask the current instance to
 * redraw through a Handler.
 */
package com.valdefen.valdefen.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.valdefen.valdefen.R;
import com.valdefen.valdefen.activities.Login;
import com.valdefen.valdefen.activities.ProfileDetailDialog;
import com.valdefen.valdefen.activities.Registration;
import com.valdefen.valdefen.activities.friends.FriendsActivity;
import com.valdefen.valdefen.analytics.AnalyticsAction;
import com.valdefen.valdefen.analytics.AnalyticsHelper;
import com.valdefen.valdefen.communication.RBLoginManager;
import com.valdefen.valdefen.enums.ActivityRequestCode;
import com.valdefen.valdefen.enums.ActivityResultCode;
import com.valdefen.valdefen.enums.FriendStatus;
import com.valdefen.valdefen.enums.SupportedLanguage;
import com.valdefen.valdefen.facebook.FacebookProfile;
import com.valdefen.valdefen.fragments.feed.MainTabFeedFragment;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.objects.Bike;
import com.valdefen.valdefen.objects.BikeList;
import com.valdefen.valdefen.statics.ImageManager;
import com.valdefen.valdefen.statics.NetworkHelper;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.json.JSONObject;

/**
 * Implements the login listener so that RBLoginManager reports the start, the result and any
 * account-switch warning of a login back to this fragment.
 */
public class MainTabProfileFragment extends Fragment implements RBLoginManager.RBLoginFinishedListener
{
    /**
     * The hosting activity, captured in onCreateView; it is used for intents, dialogs and
     * SharedPreferences, so it is unset if the view was never created.
     */
    private Context mContext;

    private View mFriendBadge;
    private LinearLayout mLoginLayout;
    private LinearLayout mProfileLayout;
    private ImageView mAvatarImageView;
    private TextView mUserNameTextView;
    private LinearLayout mBikeLayout;
    private TextView mBikeValueTextView;

    /**
     * Created once per fragment instance and kept across view recreation because the instance is
     * retained; onDestroy releases it.
     */
    private RBLoginManager rbLoginManager;
    /**
     * Must receive every onActivityResult call, or the Facebook LoginButton callback never fires.
     */
    private CallbackManager mFacebookCallbackManager;
    /**
     * Not cancelable, so the user waits until onRBLoginFinishedWithResult dismisses it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * A single static slot: each onCreateView replaces it with a handler that targets the newest
     * fragment, so sendMessage always reaches the latest instance.
     */
    private static MessageHandler mMessageHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this instance and its fields, such as rbLoginManager, across configuration changes
        // while the view itself is rebuilt.
        setRetainInstance(true);

        // With no container there is nothing to attach to, so no views, listeners or handler are
        // set up and initializeView is not run.
        if (container == null)
        {
            return null;
        }

        View view = inflater.inflate(R.layout.main_tab_profile_fragment, container, false);

        mContext = getActivity();

        // Setup login layout
        mLoginLayout = (LinearLayout)view.findViewById(R.id.login_layout);

        Button loginButton = (Button)view.findViewById(R.id.login_button);
        loginButton.setTypeface(Globals.typeface);
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When the communication check fails the click does nothing, so no activity is
                // started.
                if (NetworkHelper.isCommunicationEnabled(true) == false)
                {
                    return;
                }

                Intent intent = new Intent(mContext, Login.class);
                // The ordinal is the request code that onActivityResult compares against to pick
                // the LOGIN branch.
                startActivityForResult(intent, ActivityRequestCode.LOGIN.ordinal());
            }
        });

        // Setup facebook login
        mFacebookCallbackManager = CallbackManager.Factory.create();
        LoginButton facebookLoginButton = (LoginButton)view.findViewById(R.id.facebook_login_button);
        // Ties the Facebook login flow to this fragment, so its activity result comes back to this
        // fragment's onActivityResult.
        facebookLoginButton.setFragment(MainTabProfileFragment.this);
        // The email permission matches the email field requested later in onFacebookLoginSuccess.
        facebookLoginButton.setReadPermissions("email");

        // Callback registration
        facebookLoginButton.registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // Only a successful Facebook login continues. Cancel and error do nothing and
                // leave the login layout showing.
                onFacebookLoginSuccess(loginResult);
            }

            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError (FacebookException exception)
            {
            }
        });

        Button registrateButton = (Button)view.findViewById(R.id.registrate_button);
        registrateButton.setTypeface(Globals.typeface);
        registrateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (NetworkHelper.isCommunicationEnabled(true) == false)
                {
                    return;
                }

                Intent intent = new Intent(getActivity(), Registration.class);
                startActivityForResult(intent, ActivityRequestCode.REGISTRATION.ordinal());
            }
        });

        // Setup profile layout
        mProfileLayout = (LinearLayout)view.findViewById(R.id.profile_layout);

        mAvatarImageView = (ImageView)view.findViewById(R.id.avatar_image_view);
        // A SUCCESS result from the profile dialog is handled in onActivityResult as a logout.
        view.findViewById(R.id.avatar_layout).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), ProfileDetailDialog.class);
                startActivityForResult(intent, ActivityRequestCode.PROFILE_DIALOG.ordinal());
            }
        });

        mUserNameTextView = (TextView)view.findViewById(R.id.user_name_text_view);
        mUserNameTextView.setTypeface(Globals.typeface);

        // Bike layout
        mBikeLayout = (LinearLayout)view.findViewById(R.id.bike_layout);

        mBikeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Get the bike list
                final BikeList bikeList = Globals.dbHelper.mBikesDao.getBikes();
                // With no bike list, no picker dialog is shown.
                if (bikeList == null)
                {
                    return;
                }

                // Create a string array for the items
                final LinkedList<String> bikeDescriptions = new LinkedList<>();
                // Descriptions are added in list order, because the chosen index "which" is later
                // passed to bikeList.getBike, and the picker relies on both following the same
                // order.
                for (final Bike bike : bikeList.getBikeList())
                {
                    bikeDescriptions.add(getBikeDescription(bike));
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(getString(R.string.bike_name_text_view_text));
                builder.setItems(bikeDescriptions.toArray(new String[bikeDescriptions.size()]),
                                  new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Updates the global selection first, so that setBikeValueTextView below
                        // reads the new id.
                        Globals.selectedBikeId = bikeList.getBike(which).getId();

                        // Save selected bike id to the preferences
                        SharedPreferences preferences = mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                        preferencesEditor.putInt("selected_bike_id", Globals.selectedBikeId);
                        // apply writes the preference in the background, so the click handler does
                        // not wait for the disk.
                        preferencesEditor.apply();

                        setBikeValueTextView();
                    }
                });
                builder.create().show();
            }
        });

        TextView bikeNameTextView = (TextView)view.findViewById(R.id.bike_name_text_view);
        bikeNameTextView.setTypeface(Globals.typeface);

        mBikeValueTextView = (TextView)view.findViewById(R.id.bike_value_text_view);

        Button friendsButton = (Button)view.findViewById(R.id.friends_button);
        friendsButton.setTypeface(Globals.typeface);
        friendsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (NetworkHelper.isCommunicationEnabled(true) == false)
                {
                    return;
                }

                Intent intent = new Intent(mContext, FriendsActivity.class);
                startActivityForResult(intent, ActivityRequestCode.FRIEND_REQUESTS.ordinal());
            }
        });

        Button createTripButton = (Button)view.findViewById(R.id.create_trip_button);
        createTripButton.setTypeface(Globals.typeface);
        createTripButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (NetworkHelper.isCommunicationEnabled(true) == false)
                {
                    return;
                }

                // Create link to the website
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bike-site.example/hu/user-trips/"));
                startActivity(browserIntent);
            }
        });

        // Show Create Trip button only on Hungarian language
        createTripButton.setVisibility((LanguageManager.getLanguage() == SupportedLanguage.HUNGARIAN ? View.VISIBLE : View.GONE));

        mFriendBadge = view.findViewById(R.id.badge_view);

        // Setup progress dialog
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.progress_dialog_message_login));
        mProgressDialog.setCancelable(false);

        // Replaces any handler from an earlier view, so queued refreshes target this instance.
        mMessageHandler = new MessageHandler(this);

        // Setup RBLogin
        if (rbLoginManager == null)
        {
            rbLoginManager = new RBLoginManager(getActivity().getApplicationContext());
        }
        rbLoginManager.setListener(this);

        // Must run after all views are found, because it sets their visibility and contents.
        initializeView();

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Detaching the listener stops a late login result from calling back into a destroyed
        // fragment.
        if (rbLoginManager != null)
        {
            rbLoginManager.setListener(null);
            rbLoginManager = null;
        }
    }

    private boolean isFriendRequestPending()
    {
        // The badge shows when at least one friend has the REQUESTING status.
        return (Globals.dbHelper.mFriendsDao.getFriendCountByStatus(FriendStatus.REQUESTING) > 0);
    }

    private void initializeView()
    {
        // Check if user is logged in
        if (Globals.websiteUserId == -1)
        {
            mLoginLayout.setVisibility(View.VISIBLE);
            mProfileLayout.setVisibility(View.GONE);

            // Logout from facebook if needed
            LoginManager.getInstance().logOut();
        }
        else
        {
            mProfileLayout.setVisibility(View.VISIBLE);
            mLoginLayout.setVisibility(View.GONE);

            // Update the views
            mFriendBadge.setVisibility((isFriendRequestPending() ? View.VISIBLE : View.GONE));

            // Load the user's avatar image
            final int pixelSize = Globals.dpToPx(120);
            // First tries the image named by getAvatarImageName. On failure, onError loads from
            // the download link instead and starts a download of the avatar.
            Picasso.get()
                   .load(ImageManager.getAvatarImageName(Globals.websiteUserId))
                   .resize(pixelSize, pixelSize)
                   .transform(ImageManager.getRoundImageViewTransformation())
                   .placeholder(R.drawable.default_avatar)
                   .centerCrop()
                   .into(mAvatarImageView, new Callback()
                   {
                        @Override
                        public void onSuccess()
                        {
                        }

                        @Override
                        public void onError(Exception e)
                        {
                            Picasso.get()
                                   .load(ImageManager.createAvatarDownloadingLink(Globals.websiteUserId))
                                   .resize(pixelSize,  pixelSize)
                                   .placeholder(R.drawable.default_avatar)
                                   .transform(ImageManager.getRoundImageViewTransformation())
                                   .centerCrop()
                                   .into(mAvatarImageView);

                            // Try to download the avatar from the website if not exists
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ImageManager.downloadAvatarImage(Globals.websiteUserId);
                                }
                            }).start();
                        }
                   });

            // Falls back to the default label string when no user name is known.
            if (Globals.websiteUserName != null)
            {
                mUserNameTextView.setText(Globals.websiteUserName);
            }
            else
            {
                mUserNameTextView.setText(getString(R.string.user_name_text_view_text));
            }

            // Update selected bike value
            if (Globals.selectedBikeId > 0)
            {
                mBikeLayout.setVisibility(View.VISIBLE);

                setBikeValueTextView();
            }
            else
            {
                mBikeLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setBikeValueTextView()
    {
        // Reads the bike by the global selected id, so Globals.selectedBikeId must be set before
        // this runs.
        final Bike bike = Globals.dbHelper.mBikesDao.getBike(Globals.selectedBikeId);
        final String bikeDescription = getBikeDescription(bike);
        mBikeValueTextView.setText(bikeDescription);
    }

    /**
     * Builds "manufacturer model (style)", leaving the model out when it is null. For example,
     * manufacturer "Alpha", model "Sport 2" and style "City" give "Alpha Sport 2 (City)"; with no
     * model the result is "Alpha (City)".
     */
    private String getBikeDescription(final Bike bike)
    {
        String bikeDescription = bike.getManufacturer();
        if (bike.getModel() != null)
        {
            bikeDescription += " " + bike.getModel();
        }

        bikeDescription += " (" + bike.getStyle() + ")";

        return bikeDescription;
    }

    private void onFacebookLoginSuccess(LoginResult loginResult)
    {
        // Requests the logged-in Facebook user's own profile with the token from the login result;
        // the callback runs once the request completes.
        GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()
        {
            @Override
            public void onCompleted (JSONObject jsonObject, GraphResponse response)
            {
                // Analyze response
                if (jsonObject == null)
                {
                    // Cancel facebook login
                    LoginManager.getInstance().logOut();
                }
                else
                {
                    // Hands the profile to the app login. Progress and the result come back
                    // through onRBLoginStarted and onRBLoginFinishedWithResult.
                    rbLoginManager.startLogin(new FacebookProfile(jsonObject));
                }
            }
        });

        Bundle graphParameters = new Bundle();
        // Limits the response to these fields, which FacebookProfile is built from.
        graphParameters.putString("fields", "id, name, email, gender");
        graphRequest.setParameters(graphParameters);
        // Returns at once; onCompleted above runs when the response arrives.
        graphRequest.executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // Facebook login result
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, intent);

        // Each branch needs both its request code and a SUCCESS result; any other combination is
        // ignored.
        if (requestCode == ActivityRequestCode.LOGIN.ordinal()
            && resultCode == ActivityResultCode.SUCCESS.ordinal())
        {
            initializeView();

            // Update feed fragment
            MainTabFeedFragment.sendMessage();
        }
        else if (requestCode == ActivityRequestCode.FRIEND_REQUESTS.ordinal()
                && resultCode == ActivityResultCode.SUCCESS.ordinal())
        {
            mFriendBadge.setVisibility((isFriendRequestPending() ? View.VISIBLE : View.GONE));
        }
        else if (requestCode == ActivityRequestCode.REGISTRATION.ordinal()
                && resultCode == ActivityResultCode.SUCCESS.ordinal())
        {
            // Start login after successful registration
            if (intent != null && intent.getExtras() != null)
            {
                final String userName = intent.getStringExtra("username");
                final String password = intent.getStringExtra("password");
                if (userName != null && password != null)
                {
                    Intent loginIntent = new Intent(mContext, Login.class);
                    loginIntent.putExtra("username", userName);
                    loginIntent.putExtra("password", password);
                    startActivityForResult(loginIntent, ActivityRequestCode.LOGIN.ordinal());
                }
            }
        }
        else if (requestCode == ActivityRequestCode.PROFILE_DIALOG.ordinal()
                && resultCode == ActivityResultCode.SUCCESS.ordinal())
        {
            // A SUCCESS from the profile dialog means the user chose to log out.
            logout();
        }
    }

    @Override
    public void onRBLoginStarted()
    {
        // Blocks the screen until the finished callback dismisses the dialog.
        mProgressDialog.show();
    }

    @Override
    public void onRBLoginFinishedWithResult(boolean success)
    {
        if (success)
        {
            Toast.makeText(getActivity().getApplicationContext(),
                           getString(R.string.dialog_message_login_success),
                           Toast.LENGTH_LONG).show();

            // Switches to the profile layout now that the login has updated the global user state.
            initializeView();

            // Update feed fragment
            MainTabFeedFragment.sendMessage();
        }
        else
        {
            Toast.makeText(getActivity().getApplicationContext(),
                           getString(R.string.dialog_message_login_failure),
                           Toast.LENGTH_LONG).show();
        }

        // The dialog is dismissed whether the login succeeded or failed.
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onRBLoginShowAnotherAccountWarning(final Runnable positiveAction)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_title_warning)
               .setMessage(R.string.dialog_message_login_another_user)
               .setOnCancelListener(new DialogInterface.OnCancelListener()
               {
                   @Override
                   public void onCancel(DialogInterface dialogInterface)
                   {
                       LoginManager.getInstance().logOut();
                   }
               })
               .setNegativeButton(R.string.dialog_button_text_no, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int i)
                   {
                       LoginManager.getInstance().logOut();
                   }
               })
               .setPositiveButton(R.string.dialog_button_text_yes, new DialogInterface.OnClickListener()
               {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int i)
                   {
                       AnalyticsHelper.sendAction(AnalyticsAction.ACCOUNT_SWITCH);

                       dialogInterface.dismiss();
                       // The dialog is dismissed before the action runs, so the login's progress
                       // dialog is not shown underneath it.
                       positiveAction.run();
                   }
               });

        builder.create().show();
    }

    private void logout()
    {
        // The order matters: first the globals are reset, then they are persisted, then local data
        // is deleted, and only then is the UI refreshed and the crash-report user updated, so each
        // step reads the logged-out state.
        AnalyticsHelper.sendAction(AnalyticsAction.LOGOUT);

        // Reset global values. Clear membership details
        Globals.websiteUserId = -1;
        Globals.websiteToken = null;
        Globals.websiteUserName = null;
        Globals.websiteBirthYear = null;
        Globals.websiteCountry = null;
        Globals.websiteCity = null;
        Globals.websiteHasAvatar = false;
        Globals.lastTripSyncTime = null;
        Globals.lastFriendActivitySyncTime = null;
        Globals.selectedBikeId = -1;

        // Save shared preferences
        SharedPreferences preferences = mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = preferences.edit();

        // Email and password are written back with their current values, so they are kept, unlike
        // the membership fields below.
        preferencesEditor.putString("website_email", Globals.websiteEmail);
        preferencesEditor.putString("website_password", Globals.websitePassword);

        // Clear membership details in the shared preferences
        preferencesEditor.putInt("website_user_id", Globals.websiteUserId);
        preferencesEditor.putString("website_token", Globals.websiteToken);
        preferencesEditor.putString("website_user_name", Globals.websiteUserName);
        preferencesEditor.putString("website_birth_year", Globals.websiteBirthYear);
        preferencesEditor.putString("website_country", Globals.websiteCountry);
        preferencesEditor.putString("website_city", Globals.websiteCity);
        preferencesEditor.putBoolean("has_avatar", Globals.websiteHasAvatar);
        // The sync times are removed rather than stored as null.
        preferencesEditor.remove("last_trip_sync_time");
        preferencesEditor.remove("last_friend_activity_sync_time");
        // Storing -1 keeps the bike row hidden when the selection is read back from preferences.
        preferencesEditor.putInt("selected_bike_id", Globals.selectedBikeId);

        preferencesEditor.apply();

        // Remove bikes and friends from the database
        Globals.dbHelper.mBikesDao.deleteBikes();
        Globals.dbHelper.mFriendsDao.deleteFriends();

        // Remove friend trips and events
        Globals.dbHelper.mFriendTripsDao.deleteFriendTrips();
        Globals.dbHelper.mFriendEventsDao.deleteFriendEvents();

        // Logout from facebook if needed
        LoginManager.getInstance().logOut();

        // Update profile fragment
        initializeView();

        // Update feed fragment
        MainTabFeedFragment.sendMessage();

        // Update the user for Crashlytics
        Globals.setCrashlyticsUser();
    }

    // Handler class to be able to update view from another thread
    private static class MessageHandler extends Handler
    {
        private final WeakReference<MainTabProfileFragment> mTarget;

        public MessageHandler(MainTabProfileFragment profileFragment){ mTarget = new WeakReference<>(profileFragment); }

        @Override
        public void handleMessage(Message message)
        {
            final MainTabProfileFragment profileFragment = mTarget.get();
            // If the fragment has already been collected, the message is dropped.
            if (profileFragment == null)
            {
                return;
            }

            profileFragment.initializeView();
        }
    }

    /**
     * Can be called from any thread to request a redraw. The message "what" value is ignored, and
     * nothing happens before the first onCreateView has created the handler.
     */
    public static void sendMessage()
    {
        if (mMessageHandler != null)
        {
            mMessageHandler.sendEmptyMessage(0);
        }
    }
}
