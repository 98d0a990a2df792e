/*
 * Feeds a mixed list of news messages and banners to a ListView, choosing one of two row layouts
 * by each item's NewsItemType. When no recycled view is given, getView creates a row through the
 * matching holder and stores the holder as the view's tag; otherwise it reuses the holder from the
 * tag. bind then fills the row from the item at that position. News rows load their image with
 * Picasso and banner rows with Glide, and both kinds hide their separator on the last row.
 */
package com.valdefen.valdefen.fragments.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valdefen.valdefen.R;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.rss.Banner;
import com.valdefen.valdefen.objects.rss.NewsItem;
import com.valdefen.valdefen.objects.rss.NewsItemType;
import com.valdefen.valdefen.objects.rss.NewsMessage;
import com.valdefen.valdefen.statics.ImageManager;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NewsListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds the caller's list by reference; setItems edits this same list object.
     */
    private List<NewsItem> newsItemList;

    private interface ViewHolder {
        View getItemView();

        void bind(Context context, List<NewsItem> newsItemList, int position);
    }

    public NewsListAdapter(Context context, List<NewsItem> newsItemList) {
        this.newsItemList = newsItemList;
        this.context = context;
    }

    /**
     * Empties and refills the list object given to the constructor, so every other holder of that
     * list sees the change too.
     */
    public void setItems(List<NewsItem> newsItemList) {
        this.newsItemList.clear();
        this.newsItemList.addAll(newsItemList);
    }

    public NewsItem getItem(int position) {
        return newsItemList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * The enum ordinal serves as the view type, so it always falls in the range 0 to
     * getViewTypeCount() - 1 that ListView requires.
     */
    public int getItemViewType(int position) {
        return newsItemList.get(position).getNewsItemType().ordinal();
    }

    public int getViewTypeCount() {
        // There is one view type per NewsItemType constant, so ListView only hands back a recycled
        // row of the same type as the requested position, and the tag cast below matches.
        return NewsItemType.values().length;
    }

    public int getCount() {
        return newsItemList.size();
    }

    @Override
    public View getView(int position, View itemView, ViewGroup container) {

        final ViewHolder holder;
        if(itemView == null) {
            // Only NEWS items get the news layout; every other item type gets the banner layout.
            if(getItemViewType(position) == NewsItemType.NEWS.ordinal()) {
                holder = NewsViewHolder.makeViewHolder(container);
            } else {
                holder = BannerViewHolder.makeViewHolder(container);
            }

            itemView = holder.getItemView();
            // Keeping the holder in the tag avoids repeating the findViewById lookups when the row
            // is recycled.
            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }

        holder.bind(this.context, this.newsItemList, position);

        return itemView;
    }


    private static class NewsViewHolder implements ViewHolder {
        View itemView;
        ImageView imageView;
        TextView titleTextView;
        TextView descriptionTextView;
        TextView moreTextView;
        View separatorView;

        static NewsViewHolder makeViewHolder(ViewGroup parent)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Passing the parent with attachToRoot false gives the row its layout params but
            // leaves adding it to the ListView.
            View itemView = inflater.inflate(R.layout.main_news_item, parent, false);
            return new NewsViewHolder(itemView);
        }

        private NewsViewHolder(View itemView) {
            this.itemView = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            titleTextView = (TextView) itemView.findViewById(R.id.title_text_view);
            descriptionTextView = (TextView) itemView.findViewById(R.id.description_text_view);
            moreTextView = (TextView) itemView.findViewById(R.id.more_text_view);
            separatorView = itemView.findViewById(R.id.separator_view);
        }

        public View getItemView() {
            return itemView;
        }

        public void bind(Context context, List<NewsItem> newsItemList, int position) {
            // The cast relies on getView choosing this holder only for NEWS items.
            NewsMessage newsMessage = (NewsMessage) newsItemList.get(position);

            // A recycled row may have shown an image before, so visibility is set in both cases
            // instead of only being hidden.
            if (newsMessage.getImageLink() != null) {
                // Load image into ImageView
                imageView.setVisibility(View.VISIBLE);
                Picasso.get().load(newsMessage.getImageLink()).transform(ImageManager.getRoundImageViewTransformation()).into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
            }

            // Title TextView

            titleTextView.setTypeface(Globals.typeface);
            // Globals.typeface, applied on the line above, must have been loaded at startup before
            // any row binds.
            titleTextView.setText(newsMessage.getTitle());

            // Description TextView

            descriptionTextView.setText(newsMessage.getDescription().trim());

            // More TextView

            moreTextView.setTypeface(Globals.typeface);

            // Separator

            separatorView.setVisibility(position != newsItemList.size() - 1 ? View.VISIBLE : View.GONE);
        }
    }


    private static class BannerViewHolder implements ViewHolder {
        View itemView;
        ImageView imageView;
        View separatorView;

        static BannerViewHolder makeViewHolder(ViewGroup parent)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.main_banner_item, parent, false);
            return new BannerViewHolder(itemView);
        }

        private BannerViewHolder(View itemView) {
            this.itemView = itemView;
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            separatorView = itemView.findViewById(R.id.separator_view);
        }

        public View getItemView() {
            return itemView;
        }

        public void bind(Context context, List<NewsItem> newsItemList, int position) {
            // The cast relies on getView giving this holder every item type other than NEWS.
            Banner banner = (Banner) newsItemList.get(position);

            // Loads the image using the adapter's context, not the parent view's.
            Glide.with(context).load(banner.getImage()).into(imageView);

            // The separator is hidden only at the last position of the whole list; with 4 items,
            // positions 0 to 2 keep it and position 3 has none.
            separatorView.setVisibility(position != newsItemList.size() - 1 ? View.VISIBLE : View.GONE);
        }
    }
}
