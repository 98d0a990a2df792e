// Stand-in for MPAndroidChart (v3.0.x API) Legend: the real library can't be had here; it only stores
// the enabled flag (the stand-in LineChart does not draw it).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
