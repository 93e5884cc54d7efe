/*
 * Stand-in for the host app's screen settings (the host app is not part of this project): the
 * screen width in pixels, which the host sets at start.
 */
package com.alvilin.base.setting;

import android.content.res.Resources;

public class ApplicationInfo {
    public static int sWidthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
}
