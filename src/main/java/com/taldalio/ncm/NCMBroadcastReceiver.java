/*
 * Handles broadcasts from the NCM push channel once ClientApp is initialized. Registration events
 * save the regID as the push token, and message events pass every string extra to
 * NotificationService; both count only when appID matches this app's package name. SMS events take
 * the five characters after " code: " and pass them to SMSEnterCode.
 */
package com.taldalio.ncm;

import app.network.NotificationService;
import app.push.PushAppInfo;
import app.session.NuboParams;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldalio.api.ClientApp;
import com.taldalio.login.SMSEnterCode;
import com.taldalio.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class NCMBroadcastReceiver
  extends BroadcastReceiver {
 private static final String TAG = "NCMBroadcastReceiver";



 @Override
 public void onReceive(Context context, Intent intent) {
  Log.i(TAG, "onReceive: " + intent);

  if (intent != null) {
   PushAppInfo appInfo = PushAppInfo.getInstance(context);

   String msg = "Action: " + intent.getAction() + "\n";
   msg += "URI: " + intent.toUri(Intent.URI_INTENT_SCHEME) + "\n";
   String appID = intent.getStringExtra("appID");
   msg += "appID: " + appID + "\n";
   String regID = intent.getStringExtra("regID");
   msg += "regID: " + regID + "\n";
   Log.e(TAG, msg);

   if (!ClientApp.isInitialized()) {
    ClientApp.init(context);
   }

   if (intent.getAction().equals("com.taldalio.ncm.REG_EVENT") && appID.equals(appInfo.packageName)) {
    if (regID != null) {
     // Stored with an "ncm:" prefix, then saved.
     NuboParams.getInstance().pushToken = "ncm:" + regID;
     NuboParams.getInstance().saveSettings();
    }
   } else if (intent.getAction().equals("com.taldalio.ncm.MSG_EVENT") && appID.equals(appInfo.packageName)) {
    if (intent.getExtras() != null) {
     Iterator<String> keys = intent.getExtras().keySet().iterator();
     HashMap<String, String> params = new HashMap<>();
     while (keys.hasNext()) {
      String key = keys.next();
      // getString yields null for extras that are not strings, so those are left out.
      String value = intent.getExtras().getString(key);
      if (value != null) {
       params.put(key, value);
       Log.e(TAG, "Param: " + key + ", value: " + value);
      }
     }
     NotificationService.getInstance(context).handleNotification(params);
    }
   } else if (intent.getAction()
     .equals("com.taldalio.ncm.SMS_EVENT")) {

    String text = intent.getExtras().getString("com.taldalio.ncm.SMS_TEXT");
    Log.e(TAG, "SMS_EVENT. text: " + text);
    if (PushAppInfo.getInstance(context).smsCodeListener != null) {
     SMSEnterCode.SmsCodeListener listener = (SMSEnterCode.SmsCodeListener) PushAppInfo.getInstance(context).smsCodeListener;
     int idx = text.indexOf(" code: ");
     if (idx > 0) {
      // 7 is the length of " code: "; for "Your code: 12345", idx is 4, codeStart is 11 and the
      // length must be 16.
      int codeStart = idx + 7;
      // the message must end with exactly five code characters
      if (text.length() == codeStart + 5) {
       SMSEnterCode.verifyCode(listener.screen, text.substring(codeStart));
       return;
      }
     }
     // Reached when the marker is missing or at index 0, or when the code is not exactly five
     // characters.
     Log.e("SMSEnterCode", "Cdoe not found. idx: " + idx + ", len: " + text.length());
    }
   }
  }
 }
}
