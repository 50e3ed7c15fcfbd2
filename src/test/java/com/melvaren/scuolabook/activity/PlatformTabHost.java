package com.melvaren.scuolabook.activity;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the platform's TabHost run, as on a device. Robolectric's own TabHost shadow keeps the tabs
 * out of the TabWidget and the tab contents out of the view tree, finds the TabWidget only through
 * an attached Activity, and calls the tab listener on every setCurrentTabByTag.
 * Installed for every test in robolectric.properties (one sandbox: the native stand-ins load in one class loader).
 */
@Implements(TabHost.class)
public class PlatformTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
