/*
 * Builds a tab bar icon from an inflated layout that holds an image and a badge view, and keeps
 * the badge's visibility across instance-state saves by wrapping the parent state in a Bundle.
 * Only the three-argument constructor inflates the layout and finds the child views. The setters
 * use those views, so they need an instance built by that constructor.
 */
package com.valdefen.valdefen.views.tabiconview;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valdefen.valdefen.R;

// This is a class which represents Tab icon image on the tab bar
public class TabIconView extends RelativeLayout {

	private static final String BADGE_VISIBILITY_KEY = "isBadgeVisible";
	private static final String SUPERSTATE_KEY = "superStateKey";

	private ImageView iconView;
	private View badge;
	private boolean isBadgeVisible = false;
	private TabIcon tabIcon;
	

	public TabIconView(Context context) {
		super(context);
	}

	public TabIconView(Context context, TabIcon tabIcon, boolean isBadgeVisible) {
		super(context);
		this.isBadgeVisible = isBadgeVisible;
		this.tabIcon = tabIcon;

		// init must run before the setters below, because they use the views it finds.
		init();
		setTabIcon(tabIcon);
		setBadgeVisible(isBadgeVisible);
	}

	public TabIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabIconView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void init() {
		inflate(getContext(), R.layout.tab_icon_layout, this);
		iconView = (ImageView) findViewById(R.id.icon_view);
		badge = findViewById(R.id.badge_view);
	}

	@Override
	public Parcelable onSaveInstanceState() {

		Bundle bundle = new Bundle();
		Parcelable superState = super.onSaveInstanceState();
		bundle.putParcelable(SUPERSTATE_KEY, superState);

		// Only a true value is stored, so a missing key means the badge is hidden, which
		// onRestoreInstanceState relies on.
		if (isBadgeVisible) {
			bundle.putBoolean(BADGE_VISIBILITY_KEY, true);
		} else {
			bundle.remove(BADGE_VISIBILITY_KEY);
		}

		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {

		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// A missing key leaves the badge as it is rather than hiding it.
			if (bundle.containsKey(BADGE_VISIBILITY_KEY)) {
				setBadgeVisible(true);
			}
			// Unwraps the parent's own state so the superclass gets back exactly what it saved.
			state = bundle.getParcelable(SUPERSTATE_KEY);
		}
		super.onRestoreInstanceState(state);
	}

	public void setBadgeVisible(boolean isBadgeVisible) {
		this.isBadgeVisible = isBadgeVisible;
		// GONE rather than INVISIBLE, so a hidden badge takes no space in the layout.
		badge.setVisibility(isBadgeVisible ? View.VISIBLE : View.GONE);
	}

	public void setTabIcon(TabIcon tabIcon) {
		this.tabIcon = tabIcon;
		iconView.setImageResource(tabIcon.getImageResourceId());
	}
	
	public TabIcon getTabIcon(){
		return tabIcon;
	}

}
