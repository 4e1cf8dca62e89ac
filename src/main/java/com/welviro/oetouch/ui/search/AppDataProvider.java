/*
 * Supplies the bundle launchSearch attaches as app data; returning null blocks the launch.
 */
package com.welviro.oetouch.ui.search;

import android.os.Bundle;

@SuppressWarnings("WeakerAccess")
public interface AppDataProvider {
	Bundle getAppData();
}
