/*
 * Lists the action bar actions, each bound to the drawable selector used as its icon. getIconId
 * returns that resource id, so the bar can draw a button for any action.
 */
package com.valdefen.valdefen.enums;

import com.valdefen.valdefen.R;

public enum ActionbarAction
{
	/**
	 * Each constant passes its icon selector to the constructor, so adding an action also requires
	 * a matching drawable.
	 */
	SYNC(R.drawable.header_reload_selector), OPTIONS(R.drawable.header_settings_selector), DELETE(R.drawable.header_delete_selector), OK(
			R.drawable.header_ok_selector), BACK(R.drawable.header_back_selector), AVG_SPEED(
					R.drawable.header_avg_speed_selector), DISTANCE(R.drawable.header_distance_selector), MAX_SPEED(
							R.drawable.header_max_speed_selector), DATE(R.drawable.header_date_selector), TIME(
									R.drawable.header_time_selector), SORT_DOWN(R.drawable.header_sort_down_selector), SORT_UP(
											R.drawable.header_sort_up_selector), GALLERY(R.drawable.header_gallery_selector), ADD_PICTURE(
													R.drawable.header_add_photos_selector), SHARE(
															R.drawable.header_share_selector), UPLOAD(
																	R.drawable.header_upload_selector), ADD_DESCRIPTION(
																			R.drawable.header_edit_selector), SEARCH(
																					R.drawable.header_search_selector), SHOW_SPEED_CHART(
																							R.drawable.speed_icon_selector), SHOW_ALTITUDE_CHART(
																									R.drawable.alt_icon_selector);

	/**
	 * Drawable resource id fixed by the constructor for each constant.
	 */
	int iconId;

	ActionbarAction(int iconId)
	{
		this.iconId = iconId;
	}

	public int getIconId()
	{
		return iconId;
	}

}
