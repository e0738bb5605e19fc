package com.milelio.fenghuangting.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Replaces Robolectric's TabHost stand-in with nothing, so the real TabHost starts its tabs. */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
