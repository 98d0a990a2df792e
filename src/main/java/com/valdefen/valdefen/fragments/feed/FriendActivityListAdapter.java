/*
 * Adapter that feeds a ListView with a mixed list of friend trips and friend events, using a
 * different row layout and view holder for each item type. getView builds a holder only for a row
 * that is not being recycled, stores it as the row's tag, and then always binds the item at the
 * requested position through that tag. The friend and avatar lookups are static, so every adapter
 * instance and holder reads the pair last set by the constructor or setItems. Network availability
 * is read at construction and on every notifyDataSetChanged, then passed to each bind so image
 * loads use only Picasso's cache when communication is off.
 */
package com.valdefen.valdefen.fragments.feed;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.enums.DistanceUnit;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.Friend;
import com.valdefen.valdefen.objects.FriendActivities.FeedItem;
import com.valdefen.valdefen.objects.FriendActivities.FeedItemType;
import com.valdefen.valdefen.objects.FriendActivities.FriendEvent;
import com.valdefen.valdefen.objects.FriendActivities.FriendTrip;
import com.valdefen.valdefen.statics.ImageManager;
import com.valdefen.valdefen.statics.NetworkHelper;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

/**
 * Friend Activity list adapter to display both trips and events
 */
class FriendActivityListAdapter extends BaseAdapter {

    /**
     * Backing list supplied by the constructor; setItems refills this same list in place rather
     * than replacing the reference.
     */
    private List<FeedItem> friendActivityList;
    /**
     * Handed to each trip holder when it is created, so it must be set before the first trip row
     * is built for later holders to report likes.
     */
    private LikeButtonPressListener likeButtonPressListener;
    private Context mContext;

    /**
     * Pixel sizes are computed once from 60dp and 120dp and passed to trip holders for their
     * Picasso resize calls.
     */
    private int avatarPixelSize;
    private int mapPixelSize;

    /**
     * Static so the static holder classes can read the lookups directly; a later adapter instance
     * overwrites them for all holders.
     */
    private static SparseArray<Friend> friendLookUp;
    private static SparseArray<String> avatarLookup;

    private boolean isCommunicationEnabled;

    interface LikeButtonPressListener {
        void onLikeButtonPressed(int tripId);
    }

    FriendActivityListAdapter(Context context, List<FeedItem> list, SparseArray<String> avatarLookup, SparseArray<Friend> friendLookup) {
        mContext = context;
        friendActivityList = list;
        FriendActivityListAdapter.avatarLookup = avatarLookup;
        FriendActivityListAdapter.friendLookUp = friendLookup;

        avatarPixelSize = Globals.dpToPx(60);
        mapPixelSize = Globals.dpToPx(120);
        // Cached flag; rows bound after this use the value from construction or from the latest
        // notifyDataSetChanged.
        isCommunicationEnabled = NetworkHelper.isCommunicationEnabled(false);
    }

    void setLikeButtonPressListener(LikeButtonPressListener listener){
        likeButtonPressListener = listener;
    }

    /**
     * Replaces the lookups and copies items into the existing backing list; the caller must call
     * notifyDataSetChanged afterwards for the ListView to redraw.
     */
    public void setItems(List<FeedItem> items, SparseArray<String> avatarLookup, SparseArray<Friend> friendLookUp){
        FriendActivityListAdapter.avatarLookup = avatarLookup;
        FriendActivityListAdapter.friendLookUp = friendLookUp;
        friendActivityList.clear();
        friendActivityList.addAll(items);
    }

    @Override
    public FeedItem getItem(int position) {
        return friendActivityList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return friendActivityList.get(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal always lies in the range 0 to getViewTypeCount() minus one, as
        // BaseAdapter requires for view-type based recycling.
        return friendActivityList.get(position).getFeedItemType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return FeedItemType.values().length;
    }

    @Override
    public int getCount() {
        return friendActivityList.size();
    }

    @Override
    public void notifyDataSetChanged() {
        // Refreshes the network flag before the redraw so that rebound rows pick up the current
        // state.
        isCommunicationEnabled = NetworkHelper.isCommunicationEnabled(false);
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled convertView already carries a holder of the matching type, because the
        // ListView only recycles rows within the same view type.
        if(convertView == null){
            if(getItemViewType(position) == FeedItemType.TRIP.ordinal()){
                holder = FriendTripViewHolder.makeViewHolder(parent, mapPixelSize, avatarPixelSize, likeButtonPressListener);
            }else{
                holder = FriendEventViewHolder.makeViewHolder(parent);
            }
            convertView = holder.getItemView();
            convertView.setTag(holder);
        }
        // The tag is read back for both new and recycled rows, so every row goes through this
        // single bind path.
        holder = (ViewHolder) convertView.getTag();
        holder.bind(mContext, friendActivityList, position, isCommunicationEnabled);
        return convertView;
    }

    private interface ViewHolder{
        View getItemView();
        void bind(Context context, List<FeedItem> list, int position, boolean isCommunicationEnabled);
    }

    private static class FriendTripViewHolder implements ViewHolder {
        View itemView;

        ImageView avatarImageView;
        TextView messageTextView;
        TextView informationTextView;
        ImageView mapImageView;
        ImageButton likeButton;
        View separatorView;
        int mapPixelSize;
        int avatarPixelSize;

        static FriendTripViewHolder makeViewHolder(ViewGroup parent, int mapPixelSize, int avatarPixelSize, LikeButtonPressListener likeListener){
            return new FriendTripViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.main_friend_trip_item, parent, false), mapPixelSize, avatarPixelSize, likeListener);
        }

        /**
         * Looks up the child views once per row, so binding does not repeat findViewById calls.
         */
        private FriendTripViewHolder(View itemView, int mapPixelSize, int avatarPixelSize, final LikeButtonPressListener likeListener) {
            this.itemView = itemView;
            this.mapPixelSize = mapPixelSize;
            this.avatarPixelSize = avatarPixelSize;

            avatarImageView = itemView.findViewById(R.id.avatar_image_view);
            messageTextView = itemView.findViewById(R.id.message_text_view);
            informationTextView = itemView.findViewById(R.id.information_text_view);
            mapImageView = itemView.findViewById(R.id.map_image_view);
            likeButton = itemView.findViewById(R.id.like_button);
            separatorView = itemView.findViewById(R.id.separator_view);

            // The trip is read from the button's tag, which bind sets on every bind, so a recycled
            // row reports its current trip; trips that are already liked are ignored.
            likeButton.setOnClickListener(v -> {
                FriendTrip trip = (FriendTrip) v.getTag();
                if (!trip.isLiked()) {
                    likeListener.onLikeButtonPressed(trip.getId());
                }
            });
        }

        @Override
        public View getItemView() {
            return itemView;
        }

        @Override
        public void bind(Context context, List<FeedItem> list, int position, boolean isCommunicationEnabled) {
            FriendTrip trip = (FriendTrip) list.get(position);
            int friendId = trip.getFriendId();
            // Both name and avatar come from the static lookups keyed by the trip's friend id.
            Friend friend = friendLookUp.get(friendId);

            // friend avatar
            Picasso.get()
                    .load(avatarLookup.get(friendId))
                    .placeholder(R.drawable.default_avatar)
                    .transform(ImageManager.getRoundImageViewTransformation())
                    .resize(avatarPixelSize, avatarPixelSize)
                    .centerCrop()
                    .into(avatarImageView);

            // trip information
            float ratio = Globals.distanceUnit == DistanceUnit.KILOMETERS ? 1.0f : Globals.KILOMETER_IN_MILES;
            // The unit label is picked by the distanceUnit ordinal, so the string array's order
            // must match the enum order; the same applies to the speed array.
            String[] distanceUnitArray = context.getResources().getStringArray(R.array.distance_unit_abbreviated_lower_case);
            // The distance is divided by 1000 and scaled by the unit ratio, then truncated to an
            // int; for example, 12500 in kilometers shows as 12.
            String messageText = String.format(
                    context.getString(R.string.trip_information_message_format),
                    friend.getName(),
                    (int) ((trip.getDistance() / 1000) * ratio),
                    distanceUnitArray[Globals.distanceUnit.ordinal()],
                    trip.getStartDate());
            messageTextView.setText(messageText);

            // The text opens with a newline and holds one line each for name, duration, average
            // speed and max speed, using format entries 0 to 3; a bike line is appended only when
            // a bike is set.
            String tripInformationText = "";
            String[] tripInfoArray = context.getResources().getStringArray(R.array.dialog_items_trip_information);
            tripInformationText += "\n" + String.format(tripInfoArray[0], trip.getName()) + "\n";
            tripInformationText += String.format(tripInfoArray[1], Globals.getClockFormat(trip.getDuration())) + "\n";
            String speedUnit = (context.getResources().getStringArray(R.array.speed_unit_abbreviated_lower_case))[Globals.distanceUnit.ordinal()];
            tripInformationText += String.format(tripInfoArray[2], (int) (trip.getAverageSpeed() * ratio), speedUnit) + "\n";
            tripInformationText += String.format(tripInfoArray[3], (int) (trip.getMaxSpeed() * ratio), speedUnit);
            if (trip.getBike() != null) {
                tripInformationText += "\n" + context.getString(R.string.bike_name_text_view_text) + ": " + trip.getBike();
            }
            informationTextView.setText(tripInformationText);

            // trip map
            RequestCreator mapImageRequestCreator = Picasso.get()
                    .load(ImageManager.getMapImageLinkFromTripId(trip.getId()))
                    .transform(ImageManager.getRoundImageViewTransformation())
                    .placeholder(R.drawable.map_placeholder)
                    .resize(mapPixelSize, mapPixelSize)
                    .centerCrop();
            // With communication off, the OFFLINE policy makes Picasso load only from its cache,
            // so the placeholder stays when nothing is cached.
            if (!isCommunicationEnabled) {
                mapImageRequestCreator.networkPolicy(NetworkPolicy.OFFLINE);
            }
            mapImageRequestCreator.into(mapImageView);

            // like button
            if (trip.isLiked()) {
                likeButton.setBackgroundResource(R.drawable.like_icon_background_selected);
            } else {
                likeButton.setBackgroundResource(R.drawable.like_icon_background);
            }
            // The tag links the button to the trip that the click listener reads.
            likeButton.setTag(trip);

            // The separator is hidden only on the last row of the list.
            separatorView.setVisibility(position == list.size() - 1 ? View.GONE : View.VISIBLE);
        }
    }

    private static class FriendEventViewHolder implements ViewHolder{
        View itemView;

        TextView dateTextView;
        TextView titleTextView;
        TextView fromTo;
        ImageView contentImageView;
        View separatorView;

        static FriendEventViewHolder makeViewHolder(ViewGroup parent){
            return new FriendEventViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.main_friend_event_item, parent, false));
        }

        private FriendEventViewHolder(View itemView) {
            this.itemView = itemView;
            dateTextView = itemView.findViewById(R.id.date_text_view);
            titleTextView = itemView.findViewById(R.id.title_text_view);
            // The typeface is set once when the holder is created, not on each bind.
            titleTextView.setTypeface(Globals.typeface);
            fromTo = itemView.findViewById(R.id.from_to_text_view);
            contentImageView = itemView.findViewById(R.id.content_image_view);
            separatorView = itemView.findViewById(R.id.separator_view);
        }

        @Override
        public View getItemView() {
            return itemView;
        }

        @Override
        public void bind(Context context, List<FeedItem> list, int position, boolean isCommunicationEnabled) {
            FriendEvent event = (FriendEvent) list.get(position);

            dateTextView.setText(event.getStartDate());
            titleTextView.setText(event.getName());
            fromTo.setText(event.getFromToLabelText());

            separatorView.setVisibility(position == list.size() - 1 ? View.GONE : View.VISIBLE);

            RequestCreator requestCreator = Picasso.get().load(event.getImage())
                    .transform(ImageManager.getRoundImageViewTransformation())
                    .placeholder(R.drawable.loading_logo);
            // The same cache-only rule as trip maps applies to event images.
            if(!isCommunicationEnabled){
                requestCreator.networkPolicy(NetworkPolicy.OFFLINE);
            }
            requestCreator.into(contentImageView);
        }
    }
}
