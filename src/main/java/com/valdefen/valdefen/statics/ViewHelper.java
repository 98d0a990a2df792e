/*
 * Applies a view's transparency and background drawable through whichever calls the running
 * Android version offers.
 */
package com.valdefen.valdefen.statics;

import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ViewHelper {


    @SuppressWarnings("deprecation")
    public static void setAlphaForView(View view, float value){

        // Before Honeycomb, View.setAlpha does not exist, so the 0..1 fraction is scaled to 0..255
        // and applied by view type; 0.5 becomes 127.5 and is cast to 127. Views that are neither
        // ImageView nor TextView are left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            value = 255.0f * value;
            if(view instanceof ImageView) {
                ((ImageView)view).setAlpha((int)value);
            }
            else if (view instanceof TextView) {
                ColorStateList textColors = ((TextView) view).getTextColors();
                ((TextView) view).setTextColor(textColors.withAlpha((int)value));
                if (view.getBackground() != null) {
                    view.getBackground().setAlpha((int)value);
                }
            }
        }
        else{
            view.setAlpha(value);
        }
    }


    public static void setBackground(View view, int resource){
        // setBackground exists from Jelly Bean on; older versions use the deprecated
        // setBackgroundDrawable. resource is a drawable id resolved against the view's own
        // context.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            view.setBackground(ContextCompat.getDrawable(view.getContext(), resource));
        }
        else{
            //noinspection deprecation
            view.setBackgroundDrawable(ContextCompat.getDrawable(view.getContext(), resource));
        }
    }

}
