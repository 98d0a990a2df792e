/*
 * Feeds a ListView with one row per Company and recycles inflated rows through a ViewHolder kept
 * in each row's tag. The adapter holds the caller's list by reference, so a caller that sorts that
 * list in place or swaps it in through setItems must then call notifyDataSetChanged to redraw.
 * Each bind shows a rating bar instead of the address when the selected category is evaluable, and
 * it shows a distance label only when the company's distance is positive.
 */
package com.valdefen.valdefen.fragments.companies;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.enums.DistanceUnit;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.company.Company;
import com.valdefen.valdefen.objects.company.CompanyCategory;

import java.util.List;

public class CompanyListAdapter extends BaseAdapter {

    Context context;
    CompanyCategory category;
    List<Company> companyList;

    public CompanyListAdapter(Context context, CompanyCategory selectedCategory, List<Company> companyList){
        this.context = context;
        this.category = selectedCategory;
        this.companyList = companyList;
    }

    /**
     * Replaces the category and list without redrawing. The caller must follow with
     * notifyDataSetChanged, as the fragment's initializeView does.
     */
    public void setItems(CompanyCategory selectedCategory, List<Company> companyList){
        this.category = selectedCategory;
        this.companyList = companyList;
    }

    @Override
    public Company getItem(int position) {
        return companyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id comes from the company's own id, not from its position.
        return companyList.get(position).getId();
    }

    public List<Company> getItems() {
        return companyList;
    }

    @Override
    public int getCount() {
        return companyList.size();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        // A null view means there is no recycled row, so one is inflated and its holder is stored
        // in the tag. Recycled rows reuse that holder and are only rebound to the new position.
        if (view == null) {
            ViewHolder viewHolder = ViewHolder.makeViewHolder(parent);
            view = viewHolder.getItemView();
            view.setTag(viewHolder);
        }
        ((ViewHolder) view.getTag()).bind(context, category, companyList, position);
        return view;
    }

    private static class ViewHolder {
        View itemView;
        TextView nameTextView;
        RatingBar ratingBar;
        TextView addressTextView;
        TextView distanceTextView;
        View separatorView;

        public static ViewHolder makeViewHolder(ViewGroup parent) {
            // Inflating with the parent but attachToRoot false applies the parent's layout params
            // without adding the row. The ListView adds the row itself.
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate( R.layout.main_company_item , parent, false));
        }

        private ViewHolder(View itemView) {
            this.itemView = itemView;
            this.nameTextView = (TextView) itemView.findViewById(R.id.name_text_view);
            this.nameTextView.setTypeface(Globals.typeface);
            this.ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);
            this.addressTextView = (TextView) itemView.findViewById(R.id.address_text_view);
            this.distanceTextView = (TextView) itemView.findViewById(R.id.distance_text_view);
            this.distanceTextView.setTypeface(Globals.typeface);
            this.separatorView = itemView.findViewById(R.id.separator_view);
        }

        public View getItemView() {
            return itemView;
        }

        public void bind(Context context, CompanyCategory category, List<Company> companyList, int position) {
            Company company =  companyList.get(position);
            this.nameTextView.setText(company.getName());
            // A null category takes the address branch.
            if (category != null && category.isEvaluable()) {
                this.ratingBar.setVisibility(View.VISIBLE);
                this.ratingBar.setRating(company.getRating());
                this.addressTextView.setVisibility(View.GONE);
            } else {
                this.ratingBar.setVisibility(View.GONE);
                this.addressTextView.setVisibility(View.VISIBLE);
                this.addressTextView.setText(company.getAddress());
            }
            if (company.getDistanceTo() > 0) {
                this.distanceTextView.setVisibility(View.VISIBLE);
                // Distances are held in kilometres. For any other unit the value is multiplied by
                // Globals.KILOMETER_IN_MILES.
                float distanceFactor = (Globals.distanceUnit == DistanceUnit.KILOMETERS) ? 1f : Globals.KILOMETER_IN_MILES;
                String[] resArray = context.getResources().getStringArray(R.array.distance_unit_abbreviated_lower_case);
                // The abbreviation is picked by the unit enum's ordinal, so the string array must
                // list the units in the enum's declaration order.
                String distanceUnit = resArray[Globals.distanceUnit.ordinal()];
                // Formatted to one decimal: a distance of 2.36 in kilometre mode shows as "2.4"
                // followed by the abbreviation.
                this.distanceTextView.setText(String.format("%1$.1f %2$s", company.getDistanceTo() * distanceFactor,  distanceUnit));
            } else {
                // INVISIBLE rather than GONE keeps the label's space, so rows without a distance
                // keep the same layout.
                this.distanceTextView.setVisibility(View.INVISIBLE);
            }

            // Hides the separator under the last row. With 3 companies, position 2 gets GONE and
            // positions 0 and 1 show it.
            this.separatorView.setVisibility( (position != (companyList.size() - 1)) ? View.VISIBLE : View.GONE );
        }
    }
}
