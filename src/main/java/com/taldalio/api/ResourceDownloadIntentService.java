/*
 * Queues intents on the IntentService worker thread, but handling each one only writes a debug log
 * entry; nothing is downloaded.
 */
package com.taldalio.api;

import android.app.IntentService;
import android.content.Intent;

import com.taldalio.util.Log;

public class ResourceDownloadIntentService extends IntentService {
	
	public ResourceDownloadIntentService() {
		super("ResourceDownloadService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Log.d("nubo.ResourceDownloadIS", "Disabled download resources...");
	}
}
