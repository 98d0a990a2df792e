/*
 * Base activity that opens its root view with a growing circle and closes with a shrinking one.
 * Subclasses supply the root view. After creation the view is hidden, and its first layout starts
 * the reveal. finish is overridden so the real finish runs only when the hide animation ends.
 */
package com.valdefen.valdefen.activities.playtrip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.app.AppCompatActivity;

public abstract class CircularRevealActivity extends AppCompatActivity {

	private boolean hasEffect;
	private View rootView;

	public CircularRevealActivity() {
		// Circular reveal needs Lollipop; below that the activity appears and finishes without
		// animation.
		hasEffect = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	protected abstract View getRootView();

	@Override
	public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onPostCreate(savedInstanceState, persistentState);
		onCreated(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onCreated(savedInstanceState);
	}

	private void onCreated(Bundle savedInstanceState) {
		rootView = getRootView();
		if(rootView != null) {
			// Only on a fresh start: a restored activity appears at once. The view stays invisible
			// until layout so it does not flash before the reveal.
			if (savedInstanceState == null && hasEffect) {
				rootView.setVisibility(View.INVISIBLE);
				addViewTreeObserver(rootView);
			}
		}
	}

	private void addViewTreeObserver(final View view) {
		ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Runs at the first layout, when width and height are known; removing the
					// listener keeps it to a single run.
					circularRevealActivity(view);
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
	}

	private void circularRevealActivity(View rootView) {
		// The circle is centered on the bottom-right corner and grows to the diagonal, so it
		// covers the whole view: a 300 by 400 view gives radius 500.
		int cx = rootView.getWidth();
		int cy = rootView.getHeight();

		float finalRadius = (float) Math.sqrt(cx * cx + cy * cy);
		Animator circularReveal = ViewAnimationUtils.createCircularReveal(rootView, cx, cy, 0, finalRadius);

		circularReveal.setInterpolator(new DecelerateInterpolator());
		circularReveal.setDuration(400);

		rootView.setVisibility(View.VISIBLE);
		circularReveal.start();
	}

	private void circularHideActivity(final View root) {
		int cx = root.getWidth();
		int cy = root.getHeight();

		float initialRadius = (float) Math.sqrt(cx * cx + cy * cy);

		Animator circularReveal = ViewAnimationUtils.createCircularReveal(root, cx, cy, initialRadius, 0);

		circularReveal.setInterpolator(new DecelerateInterpolator());
		circularReveal.setDuration(400);

		// The real finish waits for the end of the hide, after the view is made invisible.
		circularReveal.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				root.setVisibility(View.INVISIBLE);
				CircularRevealActivity.super.finish();
			}
		});

		circularReveal.start();
	}

	@Override
	public void finish() {
		// Without the effect or a root view, the activity finishes at once.
		if (hasEffect && rootView != null) {
			circularHideActivity(rootView);
		} else {
			super.finish();
		}
	}
}
