/*
 * Names the tabs of the tab bar and ties each to a drawable selector resource, which TabIconView
 * reads through getImageResourceId to set its icon image.
 */
package com.valdefen.valdefen.views.tabiconview;

import com.valdefen.valdefen.R;

public enum TabIcon {
    	
	FEED(R.drawable.main_tab_feed_icon_selector), PROFILE(
			R.drawable.main_tab_profile_icon_selector), NEWS(
			R.drawable.main_tab_news_icon_selector), TOUR(
			R.drawable.main_tab_tour_icon_selector),MAP(
			R.drawable.main_tab_map_icon_selector),COMPANY(
					R.drawable.main_tab_company_icon_selector)
			;
	
	int resourceId;
	
	private TabIcon(int resourceId) {
        this.resourceId = resourceId;
    }
	
	public int getImageResourceId(){
		return resourceId;
	}
}
