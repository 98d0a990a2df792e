/*
 * Shows one trip series as a line chart and keeps one highlighted entry in step with the other
 * charts. newInstance stores the entries, a starting position and a listener, and onCreateView
 * then builds and styles the chart. It draws the line only when entries is non-null and centers
 * the view on the stored position. A tap on an entry reports its index to the listener, while
 * animateChartToPosition lets outside code move the highlight and the viewport. The instance is
 * retained, so entries and position outlive each view without going through arguments.
 */
package com.valdefen.valdefen.activities.playtrip;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.valdefen.valdefen.R;
import com.valdefen.valdefen.statics.Logger;
import com.valdefen.valdefen.views.chart.BalloonMarkerView;

import java.util.List;

public class ChartFragment extends Fragment implements OnChartValueSelectedListener {

	/**
	 * Recreated with each view and null until onCreateView runs, which is why
	 * animateChartToPosition checks it.
	 */
	private LineChart chart;
	/**
	 * Index of the highlighted entry; entries use their list index as x, so the same number serves
	 * as x value and list index.
	 */
	private int position;
	/**
	 * Null leaves the chart empty, so it shows its no-data text instead of a line.
	 */
	private List<Entry> entries;
	private ChartListener listener;

	public interface ChartListener {
		void onChartEntrySelected(ChartFragment sender, int position);
	}


	public static ChartFragment newInstance(List<Entry> entries, int position, ChartFragment.ChartListener listener) {
		ChartFragment chartFragment = new ChartFragment();
		chartFragment.entries = entries;
		chartFragment.listener = listener;
		chartFragment.position = position;

		return chartFragment;
	}

	/**
	 * A retained page reused by a new pager reports to that pager's adapter.
	 */
	void setListener(ChartListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// newInstance sets the fields directly instead of through arguments, so retaining the
		// instance is what keeps them across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.chart_fragment_layout, container, false);
		chart = (LineChart) view.findViewById(R.id.chart);

		setupChart();
		return view;
	}

	private void setupChart() {

		chart.getDescription().setEnabled(false);
		chart.setTouchEnabled(true);

		chart.setDragEnabled(true);
		chart.setScaleXEnabled(true);
		chart.setScaleYEnabled(false);
		chart.setPinchZoom(true);

		chart.setDrawGridBackground(false);

		chart.setOnChartValueSelectedListener(this);

		chart.getAxisRight().setDrawLimitLinesBehindData(false);
		chart.getAxisRight().setEnabled(false);

		chart.getAxisLeft().setDrawLimitLinesBehindData(false);
		chart.getAxisLeft().setEnabled(false);

		chart.getLegend().setEnabled(false);

		chart.setDescription(null);

		chart.getXAxis().setEnabled(false);

		chart.setNoDataTextColor(ContextCompat.getColor(getContext(), R.color.white));
		chart.setNoDataText(getString(R.string.no_chart_data));

		BalloonMarkerView mv = new BalloonMarkerView(getContext(), R.layout.balloon_chart_marker);
		chart.setMarker(mv);

		if (entries != null) {
			LineDataSet dataSet = new LineDataSet(entries, "");
			dataSet.setColor(ContextCompat.getColor(getContext(), R.color.white));
			dataSet.setLineWidth(2);
			dataSet.setDrawCircles(false);
			dataSet.setDrawValues(false);
			dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
			dataSet.setHighLightColor(ContextCompat.getColor(getContext(), R.color.gray1));

			dataSet.setDrawFilled(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				dataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.chart_gradient_background));
			} else {
				dataSet.setFillColor(ContextCompat.getColor(getContext(), R.color.brighter_white_glass));
			}

			chart.setData(new LineData(dataSet));
			chart.setViewPortOffsets(15, 15, 15, 0);
			// Shows half the entries at most and never more than 200 at once: 100 entries give 50
			// visible, 1000 give 200.
			chart.setVisibleXRangeMaximum(Math.min(200, entries.size() / 2));
			chart.animateY(2000, Easing.EasingOption.EaseOutBack);

			// Zero duration centers at once on the position given to newInstance or picked
			// earlier.
			animateChartToPosition(position, 0);
		}
	}

	@Override
	public void onValueSelected(Entry e, Highlight h) {
		if (listener != null) {
			// Entries carry their list index as x, so the cast yields the index that the other
			// charts and the listener expect.
			position = (int) e.getX();
			listener.onChartEntrySelected(this, position);
		}
	}

	@Override
	public void onNothingSelected() {

	}

	public void animateChartToPosition(int position, long duration) {
		if (chart != null && entries != null) {
			// short animations are skipped and the chart jumps directly
			duration = duration < 200 ? 0 : duration;

			// An out-of-range position makes entries.get throw; the error is logged with the list
			// size and the chart is left as it was.
			try {
				this.position = position;
				float y = entries.get(position).getY();
				float x = position;
				// Data set 0 is the only one the chart holds.
				chart.highlightValue(new Highlight(x, y, 0));
				chart.centerViewToAnimated(x, y, YAxis.AxisDependency.LEFT, duration);
			} catch (Exception e) {
				Logger.logError("AnimateChartToPosition error ->" + position + " -- entries size: " + entries.size());
			}
		}
	}
}
