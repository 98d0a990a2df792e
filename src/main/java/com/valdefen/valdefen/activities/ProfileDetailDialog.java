/*
 * Shows the signed-in user's profile from static Globals fields: a round avatar loaded with
 * Picasso, plus name, place, country, birth year and email, with null values shown as empty text.
 * The edit button, when communication is allowed, opens a profile URL built from the user id and
 * token through a view intent. The logout button asks for confirmation and, on yes, finishes with
 * the SUCCESS ordinal as result code; the activity changes no stored state itself.
 */
package com.valdefen.valdefen.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.enums.ActivityResultCode;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.statics.ImageManager;
import com.valdefen.valdefen.statics.NetworkHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ProfileDetailDialog extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.activateLanguage(getResources());

        setContentView(R.layout.activity_profile_detail_dialog);

        ImageView avatarImageView = (ImageView) findViewById(R.id.avatar_image_view);

        // 120 dp converted to pixels and used for both sides, so resize and centerCrop give a
        // square image before the round transformation is applied.
        int avatarSize = Globals.dpToPx(120);

        RequestCreator request = Picasso.get()
                .load(ImageManager.getAvatarImageName(Globals.websiteUserId))
                .resize(avatarSize, avatarSize)
                .transform(ImageManager.getRoundImageViewTransformation())
                .placeholder(R.drawable.default_avatar).centerCrop();

        request.into(avatarImageView);

        TextView nameTextView = (TextView) findViewById(R.id.name_text_view);
        nameTextView.setTypeface(Globals.typeface);
        // Each text field falls back to an empty string when its Globals value is null.
        nameTextView.setText(Globals.websiteUserName == null ? "" : Globals.websiteUserName);

        TextView placeTextView = (TextView) findViewById(R.id.place_text_view);
        placeTextView.setText(Globals.websiteCity == null ? "" : Globals.websiteCity);

        TextView countryTextView = (TextView) findViewById(R.id.country_text_view);
        countryTextView.setText(Globals.websiteCountry == null ? "" : Globals.websiteCountry);

        TextView birthTextView = (TextView) findViewById(R.id.birth_text_view);
        birthTextView.setText(Globals.websiteBirthYear == null ? "" : Globals.websiteBirthYear);

        TextView emailTextView = (TextView) findViewById(R.id.email_text_view);
        emailTextView.setText(Globals.websiteEmail == null ? "" : Globals.websiteEmail);

        Button editProfileButton = (Button) findViewById(R.id.edit_profile_button);
        editProfileButton.setTypeface(Globals.typeface);
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isCommunicationEnabled(true) returns false, nothing opens.
                if (!NetworkHelper.isCommunicationEnabled(true)) {
                    return;
                }

                // The same user id fills both the id and user_id parameters, and the stored token
                // is appended last.
                String url = "https://www.site.example/gw_goto.php?item=profile&id=" + Globals.websiteUserId
                        + "&user_id=" + Globals.websiteUserId
                        + "&token=" + Globals.websiteToken;

                // ACTION_VIEW hands the URL to whatever app the system picks to show it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ProfileDetailDialog.this.startActivity(intent);
            }
        });

        Button logoutButton = (Button) findViewById(R.id.logout_button);
        logoutButton.setTypeface(Globals.typeface);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutConfirmationDialog();
            }
        });
    }

    private void showLogoutConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_title_warning));
        builder.setMessage(R.string.dialog_message_logout_confirmation);
        builder.setPositiveButton(getString(R.string.dialog_button_text_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only "Yes" sets the SUCCESS ordinal as result code before finishing.
                ProfileDetailDialog.this.setResult(ActivityResultCode.SUCCESS.ordinal());
                ProfileDetailDialog.this.finish();
            }
        });
        // A null listener means "No" just closes the dialog and the screen stays open.
        builder.setNegativeButton(getString(R.string.dialog_button_text_no), null);
        builder.show();
    }
}
