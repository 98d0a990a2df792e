// Stand-in for MPAndroidChart (v3.0.x API) Description: the real library can't be had here; it only stores
// the enabled flag (the stand-in LineChart does not draw it).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
