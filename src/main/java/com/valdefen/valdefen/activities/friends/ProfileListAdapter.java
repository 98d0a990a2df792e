/*
 * Binds Profile entries from a ProfileList to list rows showing avatar, name, birth year, city,
 * friend status and a separator. The count and items come from the profileList field rather than
 * from ArrayAdapter's own storage, so setItems swaps the data shown and the caller must then call
 * notifyDataSetChanged. Avatars load through Picasso, rounded and resized to a 60 dp square, with
 * a default drawable when a profile has none. Friend status text is hidden by default and turned
 * on with setFriendStatusVisible, as the search results list does.
 */
package com.valdefen.valdefen.activities.friends;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.enums.ProfileStatus;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.Profile;
import com.valdefen.valdefen.objects.ProfileList;
import com.valdefen.valdefen.statics.ImageManager;
import com.squareup.picasso.Picasso;

public class ProfileListAdapter extends ArrayAdapter<Profile> {

    private ProfileList profileList;
    private boolean isFriendStatusVisible;

    private int avatarPixelSize;

    public ProfileListAdapter(Context context, int resource, ProfileList profileList) {
        // The base class gets the initial backing list, but getCount and getItem are overridden to
        // read profileList, so after setItems the displayed data no longer matches the base class
        // list.
        super(context, resource, profileList.getProfileList());
        this.isFriendStatusVisible = false;
        this.profileList = profileList;
        // Converted once per adapter; used as both width and height so every avatar is square.
        avatarPixelSize = Globals.dpToPx(60);
    }

    public void setFriendStatusVisible(boolean friendStatusVisible) {
        this.isFriendStatusVisible = friendStatusVisible;
    }

    /**
     * Does not refresh the ListView; FriendsActivity calls notifyDataSetChanged right after this.
     */
    public void setItems(ProfileList items) {
        this.profileList = items;
    }

    @Override
    public int getCount() {
        return profileList.getProfileList().size();
    }

    @Override
    public Profile getItem(int position) {
        return profileList.getProfile(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every field below is set on both branches to clear state
        // left from the row previously bound to this view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.profile_list_item, parent, false);
        }

        Profile profile = getItem(position);

        ImageView avatarImage = (ImageView) convertView.findViewById(R.id.edit_friend_requests_item_avatar_image_view);
        if (profile.hasAvatar()){
            Uri avatarUri;
            // Friends load their avatar from the name ImageManager.getAvatarImageName gives; any
            // other status loads from the download link ImageManager.createAvatarDownloadingLink
            // builds.
            if (profile.getStatus() == ProfileStatus.FRIENDSHIP){
                avatarUri = Uri.parse(ImageManager.getAvatarImageName(profile.getId()));
            } else {
                avatarUri = Uri.parse(ImageManager.createAvatarDownloadingLink(profile.getId()));
            }

            // The default avatar is the placeholder until the load finishes; both branches apply
            // the same transform and size so every row looks alike.
            Picasso.get()
                    .load(avatarUri)
                    .placeholder(R.drawable.default_avatar)
                    .transform(ImageManager.getRoundImageViewTransformation())
                    .resize(avatarPixelSize, avatarPixelSize)
                    .centerCrop()
                    .into(avatarImage);
        } else {
            Picasso.get()
                    .load(R.drawable.default_avatar)
                    .transform(ImageManager.getRoundImageViewTransformation())
                    .resize(avatarPixelSize, avatarPixelSize)
                    .centerCrop()
                    .into(avatarImage);
        }

        TextView nameTextView = (TextView) convertView.findViewById(R.id.edit_friend_requests_item_name_text_view);
        nameTextView.setTypeface(Globals.typeface );
        String name = profile.getName();
        // A missing name collapses its view with GONE, while missing birth year and city use
        // INVISIBLE and keep their space in the row.
        if (name != null){
            nameTextView.setVisibility(View.VISIBLE);
            nameTextView.setText(name);
        } else {
            nameTextView.setVisibility(View.GONE);
        }

        TextView birthYearTextView = (TextView) convertView.findViewById(R.id.edit_friend_requests_item_birth_year_text_view);
        String birth = profile.getBirthYear();
        if (birth != null){
            birthYearTextView.setVisibility(View.VISIBLE);
            birthYearTextView.setText(birth);
        } else {
            birthYearTextView.setVisibility(View.INVISIBLE);
        }

        TextView cityTextView = (TextView) convertView.findViewById(R.id.edit_friend_requests_item_city_text_view);
        String city = profile.getCity();
        if (city != null){
            cityTextView.setVisibility(View.VISIBLE);
            cityTextView.setText(city);
        } else {
            cityTextView.setVisibility(View.INVISIBLE);
        }

        TextView friendStatusText = (TextView) convertView.findViewById(R.id.friend_status_text);

        // Strangers never show status text, and friends show it only when isFriendStatusVisible is
        // true; any other status always shows its text, for example a friend's status appears in
        // search results but not in the friend list.
        if ((!isFriendStatusVisible && profile.getStatus() == ProfileStatus.FRIENDSHIP) || profile.getStatus() == ProfileStatus.STRANGER) {
            friendStatusText.setVisibility(View.GONE);
        } else {
            friendStatusText.setVisibility(View.VISIBLE);
            friendStatusText.setText(profile.getStatus().getStatusTextId());
        }

        View separatorView = convertView.findViewById(R.id.edit_friend_requests_item_separator_view);
        // Hides the separator under the last row: with three profiles, position 2 hides it and
        // positions 0 and 1 show it.
        separatorView.setVisibility(position == profileList.size() - 1 ? View.GONE : View.VISIBLE);

        return convertView;
    }
}
