/*
 * Builds speed and altitude entry lists from one list of location items and serves them as two
 * chart pages. Page 0 is speed. Page 1 is altitude, or an empty chart when every altitude is zero.
 * Live pages are kept in registeredFragments, so a position set from outside or picked on one
 * chart moves all of them. chartPosition seeds pages created later.
 */
package com.valdefen.valdefen.activities.playtrip;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.github.mikephil.charting.data.Entry;
import com.valdefen.valdefen.enums.DistanceUnit;
import com.valdefen.valdefen.globals.Globals;
import com.valdefen.valdefen.objects.LocationItem;

import java.util.LinkedList;
import java.util.List;

public class ChartPagerAdapter extends FragmentPagerAdapter implements ChartFragment.ChartListener {

	private List<Entry> speedEntries;
	private List<Entry> altEntries;
	private ChartFragment.ChartListener chartListener;
	/**
	 * Becomes true once any converted altitude is non-zero; otherwise the altitude page gets null
	 * entries.
	 */
	private boolean altValuesExists;
	private SparseArray<ChartFragment> registeredFragments = new SparseArray<>();
	/**
	 * Last position passed to animateChartsToPosition, used as the starting position of pages
	 * created afterwards.
	 */
	private int chartPosition;

	public ChartPagerAdapter(FragmentManager fm, List<LocationItem> itemList, ChartFragment.ChartListener listener) {
		super(fm);
		chartListener = listener;
		createEntries(itemList);
	}

	private void createEntries(List<LocationItem> itemList) {
		speedEntries = new LinkedList<>();
		altEntries = new LinkedList<>();

		// Values pass through unchanged for kilometers; otherwise speed is scaled by
		// Globals.KILOMETER_IN_MILES and altitude by 3.28.
		float multiplierSpeed = Globals.distanceUnit == DistanceUnit.KILOMETERS ? 1f : Globals.KILOMETER_IN_MILES;
		float multiplierAlt = Globals.distanceUnit == DistanceUnit.KILOMETERS ? 1f : 3.28f;

		// x is the item index, so entry i on either chart matches location item i.
		for (int i = 0; i < itemList.size(); i++) {
			speedEntries.add(new Entry(i, itemList.get(i).getSpeed() * multiplierSpeed));

			float altitude = itemList.get(i).getAltitude() * multiplierAlt;

			altEntries.add(new Entry(i, altitude));

			if (!altValuesExists) {
				if (altitude != 0) {
					altValuesExists = true;
				}
			}
		}
	}

	@Override
	public Fragment getItem(int position) {

		if (position == 0) {
			return ChartFragment.newInstance(speedEntries, chartPosition, this);
		} else {
			return ChartFragment.newInstance(altValuesExists ? altEntries : null, chartPosition, this);
		}
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		// Live pages are kept by page index so they can be moved together. A page retained from an
		// earlier pager is pointed at this adapter.
		registeredFragments.put(position, (ChartFragment) fragment);
		((ChartFragment) fragment).setListener(this);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	public void animateChartsToPosition(int position, long duration) {
		this.chartPosition = position;

		for (int i = 0; i < registeredFragments.size(); i++) {
			registeredFragments.get(i).animateChartToPosition(position, duration);
		}
	}

	@Override
	public void onChartEntrySelected(ChartFragment sender, int position) {
		// The outer listener hears every selection first, then the other charts follow.
		if (chartListener != null)
			chartListener.onChartEntrySelected(sender, position);

		// The sender already shows the selection; the others move over 300 ms, above the 200 ms
		// below which ChartFragment jumps without animating.
		for (int i = 0; i < registeredFragments.size(); i++) {
			if (registeredFragments.get(i) != sender) {
				registeredFragments.get(i).animateChartToPosition(position, 300);
			}
		}
	}
}
