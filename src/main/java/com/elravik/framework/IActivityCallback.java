/*
 * Activity lifecycle, new-intent and activity-result hooks of the object that
 * PluginWrapper.setActivityCallback stores.
 */
package com.elravik.framework;

import android.content.Intent;

public interface IActivityCallback {
	public void onPause();
	public void onResume();
	public void onRestart();
	public void onStop();
	public void onDestroy();
	public void onNewIntent(Intent intent);
	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
