/*
 * Handles push-service intents delivered to a concrete subclass of this started service, acting
 * only on events whose appID extra equals this app's package name from PushAppInfo. A registration
 * event stores the regID as the session push token and calls saveSettings; a message event turns
 * the string extras into a map and hands it to NotificationService. Each intent is handled on its
 * own, and onBind returns null so the service is only started.
 */
package app.push;

import app.network.NotificationService;
import app.session.NuboParams;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.taldalio.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public abstract class NcmReceiverService extends Service {


	@Override
	public void onCreate() {
		Log.v("NCMReceiverService", "onCreate. class: " + getClass().getCanonicalName());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("NCMReceiverService", "Received start id " + startId + ": " + intent);
		if (intent != null) {

			PushAppInfo appInfo = PushAppInfo.getInstance(this);
			
			String action = "Action: " + intent.getAction() + "\n";
			String uri = "URI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + "\n";
			String appID =  intent.getStringExtra("appID") ;
			String appIDmsg =  "appID: " + appID + "\n" ;
			String regID =  intent.getStringExtra("regID") ;
			String regIDmsg =  "regID: " + regID + "\n" ;
			
			Log.d("NCMReceiverService", action + uri + appIDmsg + regIDmsg);
			
			// A registration with a null regID is ignored, so an existing token is kept; otherwise
			// regID abc is stored as ncm:abc.
			if(intent.getAction().equals("com.taldalio.ncm.REG_EVENT") && appID.equals(appInfo.packageName) && regID!=null) {
				NuboParams.getInstance().pushToken = "ncm:" + regID;
				NuboParams.getInstance().saveSettings();
			}
			else if(intent.getAction().equals("com.taldalio.ncm.MSG_EVENT") && appID.equals(appInfo.packageName) && intent.getExtras()!=null) {

        Iterator<String> keys = intent.getExtras().keySet().iterator();
        HashMap<String,String> map = new HashMap<String,String>();
        while(keys.hasNext()) {
          String key = keys.next();
          // getString yields null for extras that are not strings, so only string-valued extras
          // reach the notification map.
          String value = intent.getExtras().getString(key);
          if (value != null) {
            map.put(key, value);
          }
        }

        NotificationService.getInstance(getApplicationContext()).handleNotification(map);
        
			}
			
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless new intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	@Nullable
	public IBinder onBind(Intent intent) {
		return null;
	}
}
