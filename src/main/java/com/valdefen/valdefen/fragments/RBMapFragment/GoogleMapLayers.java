/*
 * Stores the user's chosen map layer index in private shared preferences and turns it into a
 * GoogleMap map type. When NetworkHelper reports that communication is disabled, it uses no base
 * map at all. Each enum value's index places its label in getSupportedLayers at the same position
 * that selectLayer stores, so a dialog item position can be saved directly.
 */
package com.valdefen.valdefen.fragments.RBMapFragment;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.GoogleMap;
import com.valdefen.valdefen.R;
import com.valdefen.valdefen.globals.ValdeFenApplication;
import com.valdefen.valdefen.statics.NetworkHelper;

class GoogleMapLayers {
	private static final String GOOGLE_LAYERS_PREFS = "GoogleLayersPrefs";
	private static final String GOOGLE_LAYERS_KEY = "GoogleLayersKey";

	private enum GoogleMapLayerType {
		NORMAL(R.string.normal, 0),
		SATELLITE(R.string.satellite, 1),
		HYBRID(R.string.hybrid, 2);

		int stringRes;
		int index;

		GoogleMapLayerType(int stringRes, int index) {
			this.stringRes = stringRes;
			this.index = index;
		}
	}

	static void selectLayer(int index) {
		SharedPreferences sharedPref = ValdeFenApplication.getAppContext().getSharedPreferences(GOOGLE_LAYERS_PREFS,Context.MODE_PRIVATE);
		sharedPref.edit().putInt(GOOGLE_LAYERS_KEY,index).apply();
	}

	private static int getSelectedLayerIndex() {
		SharedPreferences sharedPref = ValdeFenApplication.getAppContext().getSharedPreferences(GOOGLE_LAYERS_PREFS,Context.MODE_PRIVATE);
		// Nothing stored yet gives index 0, which getCurrentLayer maps to the normal map.
		return sharedPref.getInt(GOOGLE_LAYERS_KEY,0);
	}

	static int getCurrentLayer() {
		// Return proper map type
		if(NetworkHelper.isCommunicationEnabled(false)) {
			// Unknown indexes fall through to the normal map, like 0.
			switch(getSelectedLayerIndex()) {
				case 1:
					return GoogleMap.MAP_TYPE_SATELLITE;
				case 2:
					return GoogleMap.MAP_TYPE_HYBRID;
				default:
					return GoogleMap.MAP_TYPE_NORMAL;
			}
		} else {
			return GoogleMap.MAP_TYPE_NONE;
		}
	}

	static String[] getSupportedLayers(Context context) {
		String[] types=new String[GoogleMapLayerType.values().length];
		for(GoogleMapLayerType type:GoogleMapLayerType.values()) {
			// Each label goes to the slot given by its index, so the indexes must be 0 to n-1 with
			// no gaps or repeats; for example, HYBRID's label lands at position 2, and storing 2
			// selects MAP_TYPE_HYBRID.
			types[type.index]=context.getString(type.stringRes);
		}
		return types;
	}
}
