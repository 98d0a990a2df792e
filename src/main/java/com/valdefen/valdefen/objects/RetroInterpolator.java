/*
 * Eases motion in and out like its parent; when built with false it runs backwards, giving 1 at
 * input 0 and 0 at input 1.
 */
package com.valdefen.valdefen.objects;

import android.view.animation.AccelerateDecelerateInterpolator;

public class RetroInterpolator extends AccelerateDecelerateInterpolator {
	boolean isForward;

	public RetroInterpolator(boolean isForward) {
		this.isForward = isForward;
	}

	@Override
	public float getInterpolation(float input) {
		if (!isForward) {
			return Math.abs(super.getInterpolation(input)-1);
		}
		return super.getInterpolation(input);
	}

}
