/*
 * Hosts the speed and altitude charts in a two-page view pager, with two labels that switch pages
 * and show their units. The host activity must supply the location items through
 * ChartDataProvider, and if it also implements ChartListener, chart selections reach it. Once the
 * activity is created, the fragment fetches the list once and builds a new ChartPagerAdapter.
 * Outside calls then move all charts to one position or switch pages. The fragment is retained, so
 * the fetched list survives recreation.
 */
package com.valdefen.valdefen.activities.playtrip;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valdefen.valdefen.R;
import com.valdefen.valdefen.enums.ActionbarAction;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.LocationItem;

import java.util.List;

public class ChartPagerFragment extends Fragment {

	ViewPager viewPager;

	/**
	 * Set in onAttach, which throws if the host does not implement the interface.
	 */
	ChartDataProvider dataProvider;
	/**
	 * Stays null when the host does not listen for selections; the adapter checks for null before
	 * forwarding.
	 */
	ChartFragment.ChartListener chartListener;

	/**
	 * Fetched only while null; since the fragment is retained, a recreated view reuses it without
	 * asking the provider again.
	 */
	List<LocationItem> locationItemList;

	TextView speedButton;
	TextView altitudeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRetainInstance(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (!(context instanceof ChartDataProvider)) {
			throw new RuntimeException("Caller must implement ChartDataProvider!");
		}

		dataProvider = (ChartDataProvider) context;

		if (context instanceof ChartFragment.ChartListener) {
			chartListener = (ChartFragment.ChartListener) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_pager, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getView() != null) {
			viewPager = (ViewPager) getView().findViewById(R.id.chart_viewpager);
			viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					setupButtons(position);
				}
			});

			speedButton = (TextView) getView().findViewById(R.id.speedtext);
			altitudeButton = (TextView) getView().findViewById(R.id.altitudetext);

			// The unit abbreviation is picked by the distanceUnit ordinal, so both string arrays
			// need one item per unit, in enum order.
			speedButton.setText(String.format("%s (%s)", getString(R.string.speed), getResources().getStringArray(R.array.speed_unit_abbreviated_lower_case)[Globals.distanceUnit.ordinal()]));
			altitudeButton.setText(String.format("%s (%s)", getString(R.string.altitude), getResources().getStringArray(R.array.altitude_unit_abbreviated_lower_case)[Globals.distanceUnit.ordinal()]));

			speedButton.setOnClickListener(view -> viewPager.setCurrentItem(0));
			altitudeButton.setOnClickListener(view -> viewPager.setCurrentItem(1));

			if (locationItemList == null) {
				locationItemList = dataProvider.provideChartData();
			}

			// A new adapter is built each time; chart pages retained from before are repointed to
			// it in instantiateItem.
			viewPager.setAdapter(new ChartPagerAdapter(getFragmentManager(), locationItemList, chartListener));
			// A limit of 2 keeps both pages created, so the adapter can move both charts and not
			// just the visible one.
			viewPager.setOffscreenPageLimit(2);
		}
	}

	private void setupButtons(int position) {
		// The shown page's label is fully opaque and the other is at 0.4; this runs only on page
		// changes.
		ViewCompat.setAlpha(speedButton, position == 0 ? 1f : 0.4f);
		ViewCompat.setAlpha(altitudeButton, position == 1 ? 1f : 0.4f);
	}

	/**
	 * Needs the pager and its adapter, which exist only after onActivityCreated.
	 */
	public void animateChartsToPosition(int position, long duration) {
		((ChartPagerAdapter) viewPager.getAdapter()).animateChartsToPosition(position, duration);
	}

	public void showSpeedChart() {
		viewPager.setCurrentItem(0);
	}

	public void showAltitudeChart() {
		viewPager.setCurrentItem(1);
	}

	public ActionbarAction getPagingAction() {
		// Returns the action for the chart not shown: altitude while on page 0 or before the pager
		// exists, speed otherwise.
		return viewPager != null && viewPager.getCurrentItem() != 0 ? ActionbarAction.SHOW_SPEED_CHART : ActionbarAction.SHOW_ALTITUDE_CHART;
	}

	interface ChartDataProvider {
		List<LocationItem> provideChartData();
	}
}
