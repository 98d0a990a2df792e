/*
 * Signs a user in with email and password through a login manager kept in a static field, so one
 * manager is shared across instances of this activity. onCreate builds the form, enables the login
 * button only while both fields hold text, binds this activity as the manager's listener and
 * prefills credentials from shared preferences. onResume can also take credentials from the
 * launching intent and start a login at once. The manager reports back through the three listener
 * callbacks: a progress dialog on start, a finish or failure toast on result, and a confirmation
 * before running a continuation. onDestroy detaches the listener and drops the manager only when
 * the activity is really finishing.
 */
package com.valdefen.valdefen.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.analytics.AnalyticsAction;
import com.valdefen.valdefen.analytics.AnalyticsHelper;
import com.valdefen.valdefen.communication.RBLoginManager;
import com.valdefen.valdefen.enums.ActivityResultCode;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.statics.NetworkHelper;

public class Login extends AppCompatActivity implements RBLoginManager.RBLoginFinishedListener{
    /**
     * Intent extra keys read in onResume; when both extras are present, a login starts without any
     * user input.
     */
    public static final String INTENT_EXTRA_USERNAME = "username";
    public static final String INTENT_EXTRA_PASSWORD = "password";
    /**
     * onDestroy clears this only when the activity is finishing, so an instance recreated after a
     * configuration change reuses the same manager and re-binds itself as listener in onCreate.
     */
    private static RBLoginManager rbLoginManager;

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;
    /**
     * Replaced by each showProgressDialog call; dismissed when a result arrives or in onDestroy.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.activateLanguage(getResources());

        setContentView(R.layout.login_activity);

        mEmailEditText = (EditText) findViewById(R.id.email_edit_text);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit_text);

        // One watcher serves both fields, so a change in either re-checks both lengths and the
        // button is enabled only while neither field is empty.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // mLoginButton is looked up after the watcher is attached, but the first text
                // change comes from fillEmailAndPassword at the end of onCreate, by which time the
                // button is set.
                if (mEmailEditText.getText().length() > 0 && mPasswordEditText.getText().length() > 0) {
                    mLoginButton.setEnabled(true);
                } else {
                    mLoginButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        mEmailEditText.addTextChangedListener(textWatcher);
        mPasswordEditText.addTextChangedListener(textWatcher);

        mLoginButton = (Button) findViewById(R.id.login_button);

        mLoginButton.setTypeface(Globals.typeface);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Field contents are read at click time, so edits made after prefilling are used.
                loginButtonPressed(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString());
            }
        });

        // Created only when no manager is left from an earlier instance, and built on the
        // application context rather than this activity.
        if (rbLoginManager == null) {
            rbLoginManager = new RBLoginManager(getApplicationContext());
        }

        // Re-binding on every create points callbacks at the current instance instead of a
        // destroyed one.
        rbLoginManager.setListener(this);

        fillEmailAndPassword();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (getIntent() != null && getIntent().getExtras() != null) {
            String username = getIntent().getStringExtra(INTENT_EXTRA_USERNAME);
            String password = getIntent().getStringExtra(INTENT_EXTRA_PASSWORD);

            if (username != null && password != null) {
                // The extras are removed before logging in, so a later onResume on the same intent
                // does not start a second login.
                getIntent().removeExtra(INTENT_EXTRA_USERNAME);
                getIntent().removeExtra(INTENT_EXTRA_PASSWORD);

                // Setting the text fires the watcher, which enables the login button.
                mEmailEditText.setText(username);
                mPasswordEditText.setText(password);

                loginButtonPressed(username, password);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (rbLoginManager != null) {
            // The listener is cleared on every destroy so callbacks stop reaching this instance;
            // the manager itself is dropped only when finishing, so a recreation keeps it.
            rbLoginManager.setListener(null);

            if (isFinishing()) {
                rbLoginManager = null;
            }
        }

        if (mProgressDialog != null) {
            // Dismissing here keeps an open dialog from outliving its window.
            mProgressDialog.dismiss();
        }
    }

    private void loginButtonPressed(String username, String password) {
        // The offline check comes first: a toast is shown and no login starts.
        if (!NetworkHelper.isDeviceOnline(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_message_check_internet), Toast.LENGTH_LONG).show();

            return;
        }

        // Rebuilds the manager when a finishing instance has already cleared the static field.
        if (rbLoginManager == null) {
            rbLoginManager = new RBLoginManager(getApplicationContext());
        }

        rbLoginManager.startLogin(username, password);
    }

    public void showProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.progress_dialog_message_login));
        // Not cancelable, so the dialog stays until the result callback or onDestroy dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void fillEmailAndPassword() {
        SharedPreferences sharedPreferences = getSharedPreferences(Globals.PREFS_NAME, MODE_PRIVATE);

        // A missing preference key leaves its field untouched; an empty stored value still fires
        // the watcher but keeps the button disabled.
        if (sharedPreferences.contains("website_email")) {
            mEmailEditText.setText(sharedPreferences.getString("website_email", ""));
        }

        if (sharedPreferences.contains("website_password")) {
            mPasswordEditText.setText(sharedPreferences.getString("website_password", ""));
            // Puts the cursor after the prefilled password and moves focus to that field, so
            // typing continues there.
            mPasswordEditText.setSelection(mPasswordEditText.getText().length());

            mPasswordEditText.setFocusableInTouchMode(true);
            mPasswordEditText.requestFocus();
        }
    }

    @Override
    public void onRBLoginStarted() {
        showProgressDialog();
    }

    @Override
    public void onRBLoginFinishedWithResult(boolean loggedIn) {
        // On success the SUCCESS ordinal becomes the result code and the activity finishes; on
        // failure the form stays open for another try.
        if (loggedIn) {
            Toast.makeText(getApplicationContext(), getString(R.string.dialog_message_login_success), Toast.LENGTH_LONG).show();
            setResult(ActivityResultCode.SUCCESS.ordinal());
            finish();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.dialog_message_login_failure), Toast.LENGTH_LONG).show();
        }

        // The progress dialog is dismissed on both outcomes.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onRBLoginShowAnotherAccountWarning(final Runnable positiveButtonAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_warning)
                .setMessage(R.string.dialog_message_login_another_user)
                .setNegativeButton(R.string.dialog_button_text_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.dialog_button_text_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsHelper.sendAction(AnalyticsAction.ACCOUNT_SWITCH);

                        dialog.dismiss();
                        positiveButtonAction.run();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
