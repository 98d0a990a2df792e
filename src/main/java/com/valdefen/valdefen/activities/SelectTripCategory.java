/*
 * Lets the user pick at most one campaign category and at most one permanent trip category from a
 * single sectioned list, and returns their IDs. Campaign categories are loaded and shown only when
 * the language is Hungarian. Permanent categories follow under their own header. The adapter keeps
 * every label in one flat list, along with sets of header positions and selected positions. The
 * click listener stores list positions per group, and the OK button turns those positions back
 * into indices into the two category lists before putting the IDs into the result intent. The
 * action bar's back action finishes without setting a result.
 */
package com.valdefen.valdefen.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.enums.SupportedLanguage;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.globals.LanguageManager;
import com.valdefen.valdefen.objects.TripCampaignCategory;
import com.valdefen.valdefen.objects.TripCampaignCategoryList;
import com.valdefen.valdefen.objects.TripCategory;
import com.valdefen.valdefen.objects.TripCategoryList;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.views.actionbar.RetroActionbar;
import com.valdefen.valdefen.views.actionbar.RetroActionbarListener;

import java.util.ArrayList;
import java.util.TreeSet;

public class SelectTripCategory extends AppCompatActivity implements RetroActionbarListener {
    /**
     * These are the extra keys the caller reads; each extra is present only if its group had a
     * selection.
     */
    public static String INTENT_EXTRA_CAMPAIGN_CATEGORY_ID = "campaign_category_id";
    public static String INTENT_EXTRA_CATEGORY_ID = "category_id";

    private TripCategoryAdapter listAdapter;
    private ListView listView;
    private RetroActionbar mActionbar;
    private Button okButton;

    /**
     * Holds an adapter list position, not a category index; null means no permanent category is
     * selected.
     */
    private Integer lastSelectedCategoryIndex = null;
    private TripCategoryList tripCategoryList;

    /**
     * Holds an adapter list position of a campaign item; it stays null when no campaign category
     * is selected.
     */
    private Integer lastSelectedCampaignCategoryIndex = null;

    /**
     * Stays null when the language is not Hungarian, which the click and OK handlers use to tell
     * whether a campaign section exists.
     */
    private TripCampaignCategoryList tripCampaignCategoryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.activateLanguage(getResources());

        Logger.logDebug("ShowTripOnMap onCreate.");

        setContentView(R.layout.select_trip_category_activity);

        mActionbar = findViewById(R.id.actionBar);
        mActionbar.setNavigationIconVisible(true);
        mActionbar.setActionbarTitle(getString(R.string.select_trip_category_title));
        mActionbar.setActionbarSubtitle(getString(R.string.select_trip_category_subtitle));
        mActionbar.setListener(this);

        listView = findViewById(R.id.list_view);
        listAdapter = new TripCategoryAdapter(this);
        listView.setAdapter(listAdapter);

        // The campaign section is added first, so its header is position 0 and its items start at
        // position 1.
        if (LanguageManager.getLanguage() == SupportedLanguage.HUNGARIAN) {

            tripCampaignCategoryList = Globals.dbHelper.mTripCampaignCategoriesDao.getTripCampaignCategories();
            if (tripCampaignCategoryList != null) {
                listAdapter.addSectionHeaderItem(getString(R.string.select_trip_category_list_section_title_campaign));

                for (TripCampaignCategory category : tripCampaignCategoryList.getTripCampaignCategories()) {
                    listAdapter.addItem(category.getName());
                }
            }
        }

        // The permanent header sits right after the campaign items. For example, with 3 campaign
        // items it is at position 4 and its first item is at position 5.
        tripCategoryList = Globals.dbHelper.mTripCategoriesDao.getTripCategories();
        if (tripCategoryList != null) {
            listAdapter.addSectionHeaderItem(getString(R.string.select_trip_category_list_section_title_permanent));

            // The language code picks the localized name of each permanent category.
            String languageCode = LanguageManager.getLanguageCode();

            for (TripCategory category : tripCategoryList.getTripCategories()) {
                listAdapter.addItem(category.getName(languageCode));
            }
        }

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            // Headers are not selectable, which also keeps their positions out of the selected
            // set.
            if (listAdapter.getItemViewType(position) == TripCategoryAdapter.TYPE_SEPARATOR) {
                return;
            }

            // With 3 campaign items, positions 1 to 3 satisfy position - 1 < 3 and belong to the
            // campaign group, while 5 and later fall to the permanent group. Header 4 never
            // reaches this check because of the return above.
            if (tripCampaignCategoryList != null && position - 1 < tripCampaignCategoryList.size()) {
                // Clearing the previous mark first keeps at most one selection per group.
                if (lastSelectedCampaignCategoryIndex != null) {
                    listAdapter.removeSelectedItemIndex(lastSelectedCampaignCategoryIndex);
                }

                listAdapter.addSelectedItemIndex(position);
                lastSelectedCampaignCategoryIndex = position;
            } else {
                if (lastSelectedCategoryIndex != null) {
                    listAdapter.removeSelectedItemIndex(lastSelectedCategoryIndex);
                }

                listAdapter.addSelectedItemIndex(position);
                lastSelectedCategoryIndex = position;
            }
        });

        okButton = findViewById(R.id.ok_button);
        okButton.setTypeface(Globals.typeface);
        okButton.setOnClickListener(view -> {
            Intent intent = new Intent();

            if (lastSelectedCampaignCategoryIndex != null) {
                // Subtracting 1 skips the campaign header, so position 1 maps to campaign index 0.
                int selectedCampaignCategoryId = tripCampaignCategoryList.getTripCampaignCategory(lastSelectedCampaignCategoryIndex - 1).getId();
                intent.putExtra(INTENT_EXTRA_CAMPAIGN_CATEGORY_ID, selectedCampaignCategoryId);
            }

            if (lastSelectedCategoryIndex != null) {
                // This skips the campaign header, its items and the permanent header. With 3
                // campaign items, position 5 gives 5 - 4 - 1 = 0. With no campaign section,
                // position 1 gives 1 - 0 - 1 = 0.
                int selectedCategoryId = tripCategoryList.getTripCategory(lastSelectedCategoryIndex - (tripCampaignCategoryList != null ? (tripCampaignCategoryList.size() + 1) : 0) - 1).getId();
                intent.putExtra(INTENT_EXTRA_CATEGORY_ID, selectedCategoryId);
            }

            // RESULT_OK is sent even when nothing was selected, in which case the intent carries
            // no extras.
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    @Override
    public void actionMenuPressed(ActionbarAction actionbarAction) {
        // Only BACK is handled; other actions are ignored.
        switch (actionbarAction) {
            case BACK:
                this.finish();
                break;
        }
    }

    /**
     * Caches the row's views in the row tag so that recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView textView;
        public ImageView imageView;
    }

    class TripCategoryAdapter extends BaseAdapter {
        public final static int TYPE_ITEM = 0;
        public final static int TYPE_SEPARATOR = 1;

        /**
         * Header and item labels are interleaved in display order, so an index here is the
         * ListView position.
         */
        private ArrayList<String> mData = new ArrayList<>();
        /**
         * These are the positions of header rows, filled by addSectionHeaderItem and checked by
         * getItemViewType.
         */
        private TreeSet<Integer> sectionHeader = new TreeSet<>();
        /**
         * These are the positions whose check image is shown; the click listener keeps at most one
         * per group.
         */
        private TreeSet<Integer> selectedItemIndices = new TreeSet<>();

        private LayoutInflater mInflater;

        public TripCategoryAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSectionHeaderItem(final String item) {
            mData.add(item);
            // The header index is taken right after the add, so it equals the new row's position.
            sectionHeader.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        public void addSelectedItemIndex(final int selectedItemIndex) {
            selectedItemIndices.add(selectedItemIndex);
            notifyDataSetChanged();
        }

        public void removeSelectedItemIndex(final int selectedItemIndex) {
            selectedItemIndices.remove(selectedItemIndex);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // There are two view types, so the ListView recycles header and item rows separately.
            // A recycled convertView therefore always has the layout matching its position's type.
            return 2;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row ID because rows are only ever appended.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int type = getItemViewType(position);
            if (convertView == null) {
                holder = new ViewHolder();

                switch (type) {
                    case TYPE_ITEM: {
                        convertView = mInflater.inflate(R.layout.select_trip_category_list_item, null);
                        holder.textView = convertView.findViewById(R.id.text_view);
                        holder.imageView = convertView.findViewById(R.id.image_view);
                    }
                    break;
                    case TYPE_SEPARATOR: {
                        convertView = mInflater.inflate(R.layout.select_trip_category_list_separator, null);
                        holder.textView = convertView.findViewById(R.id.text_view);
                        holder.imageView = convertView.findViewById(R.id.image_view);
                    }
                    break;
                }
                convertView.setTag(holder);
            } else {
                // The holder is reused from a recycled row of the same type, as guaranteed by
                // getViewTypeCount.
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setText(mData.get(position));
            // INVISIBLE rather than GONE keeps the image's space, so the text does not shift when
            // the selection changes.
            holder.imageView.setVisibility(selectedItemIndices.contains(position) ? View.VISIBLE : View.INVISIBLE);
            return convertView;
        }
    }
}
