/*
 * Declares start and stop callbacks that ClientApp.setLifecycleListener hands to NuboActivity.
 */
package com.taldalio.api;

public interface NuboLifecycleListener {
	void onNuboStart();
	void onNuboStop();
}
