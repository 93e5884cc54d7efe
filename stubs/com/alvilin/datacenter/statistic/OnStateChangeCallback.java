/*
 * Stand-in for the host app's statistics callback (the host app is not part of this project): the
 * host receives the players' event maps through it.
 */
package com.alvilin.datacenter.statistic;

import java.util.HashMap;

public interface OnStateChangeCallback {
    void onStateChange(HashMap<String, Object> data);
}
