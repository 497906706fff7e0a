/*
 * Turns incoming push data maps into system notifications. handleNotification reads the type, ids
 * and sound and vibrate flags. It then does one of three things: posts a ringing call notification
 * with answer and decline actions, cancels earlier notifications, or fills in per-type text and
 * icon and hands off to buildNotification. buildNotification keeps a rolling count and the two
 * latest senders for e-mail notifications in the shared NuboParams settings. Before each post,
 * createChannel makes sure the channel named after the sound and vibrate settings exists, and on
 * Android 6.0+ a group summary goes under id 0 once more than one notification is showing.
 * getInstance hands out one lazily created instance, whose fields keep the launch intent and
 * message suffix between calls.
 */
package app.network;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorRes;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

import com.taldalio.api.ClientApp;
import com.taldalio.client.NuboClientActivity;
import com.taldalio.login.R;
import com.taldalio.util.Log;
import com.taldalio.util.NotifDeleteReceiver;

import app.session.NuboParams;

import java.util.Map;

public class NotificationService {

    /**
     * Shared instance from getInstance, built from the first context passed to it.
     */
    public static NotificationService instance = null;

    /**
     * Used for system services, resources and PendingIntents for the life of the instance.
     */
    public Context context;

    public NotificationManager notificationManager;
    /**
     * Template launch intent, built lazily by getLaunchIntent and only ever handed out as a copy.
     */
    public Intent launchIntent = null;
    /**
     * Appended to the e-mail count in the collapsed title, e.g. 3 plus this suffix.
     * handleNotification switches it for e-mail pushes, and the new value stays for all later
     * calls.
     */
    public String messageSuffix = " messages";


    /**
     * Fetches the notification manager once; all posts and cancels in this class go through it.
     */
    public NotificationService(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates the shared instance on the first call; the context passed on later calls is not
     * used.
     */
    public static NotificationService getInstance(Context ctx) {
        if (instance == null) {
            instance = new NotificationService(ctx);
        }
        return instance;
    }

    /**
     * Cancels each showing notification whose category is CATEGORY_CALL, such as the ringing
     * notification posted for type 5. It runs only on Android 6.0+, where getActiveNotifications
     * exists; on older versions it does nothing.
     */
    public void cancelCallNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            for (int i = 0; i < activeNotifications.length; i++) {
                StatusBarNotification sbn = activeNotifications[i];
                String category = sbn.getNotification().category;
                if (Notification.CATEGORY_CALL.equals(category)) {
                    Log.i("NotificationService", "Delete call notifcation with id " + sbn.getId());
                    notificationManager.cancel(sbn.getId());
                }

            }
        }

    }

    /**
     * Creates the channel only if no channel with this id exists. An existing channel is left as
     * it is, so the sound, vibrate and soundUri arguments matter only the first time an id is
     * seen. Callers therefore encode those settings in the id (e.g. nubo_true_false) to get a
     * different channel when they change. Does nothing below Android 8.0, which has no channels.
     */
    public final void createChannel(String channelId, boolean soundEnabled, boolean vibrateEnabled, Uri soundUri) {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = notificationManager.getNotificationChannel(channelId);
            if (mChannel == null) {
                Log.d("nubo.Debugger", "Creating nottification channel for: " + channelId);
                // High importance plays sound and can show heads-up; low importance is silent.
                int importance = soundEnabled ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_LOW;
                mChannel = new NotificationChannel(channelId, "Cirrus", importance);
                mChannel.setDescription("Cirrus Notifications");
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(vibrateEnabled);
                // Alternating off and on durations in milliseconds, starting with a 100 ms wait;
                // used only when vibration is enabled.
                long[] pattern = new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400};
                mChannel.setVibrationPattern(pattern);
                // Only the ring path passes a sound; channels created with null keep the channel's
                // default sound.
                if (soundUri != null) {
                    // Alarm usage tells the system which volume stream and Do Not Disturb rules
                    // apply to the ring sound.
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build();
                    mChannel.setSound(soundUri, audioAttributes);
                }

                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }


    /**
     * Loads a string resource and, on Android 7.1+, colors its whole length with the color
     * resource. Older versions get the plain text. It is used for the Answer and Decline action
     * labels.
     */
    public final Spannable styledText(Context context, @StringRes int id, @ColorRes int color) {
        Spannable styledText = new SpannableString(context.getText(id));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            styledText.setSpan(
                    new ForegroundColorSpan(context.getColor(color)),
                    0,
                    styledText.length(),
                    0
            );
        }
        return styledText;
    }

    /**
     * Builds a notification in group nubo_group with the given tap and delete intents, category
     * and ticker, and sets the channel on Android 8.0+. For type 0 (e-mail) the title and inbox
     * lines come from a running count kept in NuboParams. Other types keep contentTitle as the
     * title and get no style.
     */
    public final Notification buildNotification(Context context, int iconId, PendingIntent contentIntent, PendingIntent deleteIntent, long when, int notificationType, String contentTitle, String contentText, String tickerText, String category, String channelId) {
        CharSequence finalText = contentTitle;

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        NuboParams params = NuboParams.getInstance();

        // E-mail trace: the first mail from A shows Email from A and stores A. The second, from B,
        // stores B, sets the count to 2 and lists B, A. The third, from C, gives 3 and lists C, B,
        // A, then shifts the stored pair to B, C. The inbox thus shows the three newest senders at
        // most.
        if (notificationType == 0) {
            int notifCount = params.notificationCount;
            if (notifCount == 0) {
                if (notificationType != -2) {
                    finalText = "Email from " +  contentTitle;
                    params.firstNotif = contentTitle;
                    notifCount++;
                    params.notificationCount = notifCount;
                }
            } else if (notifCount == 1) {
                params.secondNotif = contentTitle;
                notifCount++;
                finalText = notifCount + messageSuffix;
                params.notificationCount = notifCount;
                inboxStyle.addLine("Email from " + contentTitle);
                inboxStyle.addLine("Email from " + params.firstNotif);
            } else {
                //default emails
                notifCount++;
                inboxStyle.addLine("Email from " + contentTitle);
                inboxStyle.addLine("Email from " + params.secondNotif);
                inboxStyle.addLine("Email from " + params.firstNotif);
                params.notificationCount = notifCount;
                // Shifts the remembered pair so the next e-mail lists this sender and the one
                // before it.
                params.firstNotif = params.secondNotif;
                params.secondNotif = contentTitle.toString();
                finalText = notifCount + messageSuffix;
            }
            // Saves the updated count and senders through NuboParams after every e-mail.
            params.saveSettings();
        }
        Notification.Builder mNotifBuilder = new Notification.Builder(context)
                .setContentTitle(finalText)
                .setContentText(contentText)
                .setSmallIcon(iconId)
                .setTicker(tickerText)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .setShowWhen(true).setWhen(when);
        int sdkInt = Build.VERSION.SDK_INT;

        // The category is how later cleanup finds notifications: type 6 posts under platform,
        // which the type 7 ALL branch cancels.
        mNotifBuilder.setCategory(category);
        mNotifBuilder.setGroup("nubo_group");

        // Only e-mail gets the inbox style; for other types the InboxStyle built above is dropped.
        if (notificationType == 0) {
            mNotifBuilder.setStyle(inboxStyle);
        }

        if (sdkInt >= Build.VERSION_CODES.O) {
            mNotifBuilder.setChannelId(channelId);
        }


        return mNotifBuilder.build();
    }

    /**
     * Builds the template once from the package's launcher intent, with action
     * ACTION_NUBO_NOTIFICATION and without the launcher category. Each call returns a fresh copy,
     * so extras, categories and data that callers add never reach the template.
     */
    public final Intent getLaunchIntent() {
        if (launchIntent == null) {
            synchronized (this) {
                String packageName = context.getPackageName();
                launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                launchIntent.setAction("ACTION_NUBO_NOTIFICATION");
                launchIntent.removeCategory(Intent.CATEGORY_LAUNCHER);
            }
        }
        return new Intent(launchIntent);
    }

    /**
     * Entry point for one push message. It reads the keys type, nuboPackageID, title,
     * notifyLocation, notifyTime, enableSound and enableVibrate. The switch either returns early
     * (call ring and end, a single delete, some session-end cases) or falls through to the common
     * path. That path sets extras, posts through buildNotification and may add the group summary.
     * Any exception from the switch onward is logged and the push is dropped.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void handleNotification(Map<String, String> data) {
        final int sdkVersion = Build.VERSION.SDK_INT;
        // ClientApp must be set up before the common path, which builds the notification with
        // ClientApp.getAppContext().
        if (!ClientApp.isInitialized()) ClientApp.init(this.context);

        long mWhen = System.currentTimeMillis();

        // Stays -1 when type is missing or not a number; Integer.parseInt throws
        // NumberFormatException for null as well.
        int notificationType = -1;
        try {
            notificationType = Integer.parseInt(data.get("type"));
        } catch (NumberFormatException ignored) {

        }

        String mContentTitle;

        int notificationId;
        String nuboPackageID = data.get("nuboPackageID");
        // Used when nuboPackageID carries no key part.
        String keyHash = "0";
        mContentTitle = data.get("title");

        com.taldalio.util.Log.e(NotificationService.class.getSimpleName(), "handleNotification. notificationType: " + notificationType + ", nuboPackageID: " + nuboPackageID + ", mContentTitle: " + mContentTitle);


        // nuboPackageID may carry package,keyHash. With exactly two parts, the id is
        // keyHash.hashCode(), so each key gets its own slot that a later push with the same key
        // replaces or cancels. Otherwise the id is the type, so all pushes of one type share a
        // slot. E.g. pkg,k1 gives package pkg and keyHash k1; pkg alone with type 2 gives id 2.
        if (nuboPackageID != null) {
            final String[] parts = nuboPackageID.split(",");
            if (parts != null && parts.length == 2) {
                nuboPackageID = parts[0];
                keyHash = parts[1];
                notificationId = keyHash.hashCode();
            } else {
                notificationId = notificationType;
            }
        } else {
            notificationId = notificationType;
        }
        // Id 0 is the group summary's (posted below; tapping it clears all), so the e-mails' shared
        // slot (type 0) takes another id instead of being overwritten by the summary.
        if (notificationId == 0) {
            notificationId = Integer.MAX_VALUE;
        }

        // A copy of the launch template; per-type categories and extras are added to it.
        Intent intent = getLaunchIntent();

        intent.putExtra("notificationType", notificationType);

        // Only the exact string 1 turns sound on; a missing, empty or other value leaves it off.
        // Vibrate below follows the same rule.
        String enableSound = data.get("enableSound");
        boolean isSoundEnabled = false;
        if (!TextUtils.isEmpty(enableSound)) {
            isSoundEnabled = enableSound.equals("1");
        }

        boolean isVibrateEnabled = false;
        String enableVibrate = data.get("enableVibrate");
        if (!TextUtils.isEmpty(enableVibrate)) {
            isVibrateEnabled = enableVibrate.equals("1");
        }


        // Defaults for the common path, which each case overrides as needed; defaultMessage
        // becomes the ticker text.
        String defaultMessage = "New message from Cirrus";
        int iconId = R.drawable.app_icon;
        String mContentText = "";
        String category = "nubo";
        PendingIntent pendingDeleteIntent = null;
        try {
            switch (notificationType) {
                // Title and text are taken as given, with no category added to the intent.
                case -2: // app install
                    defaultMessage = "Cirrus Player Activation";
                    iconId = R.drawable.app_icon;
                    mContentTitle = data.get("title");
                    mContentText = data.get("notifyLocation");
                    break;
                case 0: // email
                    intent.addCategory("email");
                    iconId = R.drawable.email;
                    mContentTitle = data.get("title");
                    mContentText = data.get("notifyLocation");
                    messageSuffix = " Email messages"; // "2 Email messages", not one more " Email" per mail
                    break;
                // The text is the event time. When the time is non-empty, the location is appended
                // to the title, e.g. title Meeting with location Room 1 gives Meeting at Room 1.
                case 1: // calendar
                    intent.addCategory("calendar");
                    iconId = R.drawable.calendar;
                    mContentTitle = data.get("title");
                    String eventLoc = data.get("notifyLocation");
                    String eventTime = data.get("notifyTime");
                    mContentText = eventTime;
                    if (!eventTime.equals("")) {
                        mContentTitle = mContentTitle.concat(" at " + eventLoc);
                    }
                    break;
                // Type 5 never reaches the common path, and both branches return. RING posts a
                // call-style notification under notificationId; any other title cancels it and
                // clears the pending-call flag. Nothing happens while NuboClientActivity reports
                // it is running.
                case 5: // voice call

                    String event = data.get("title");

                    com.taldalio.util.Log.i("NotificationService", "Called VOICE_CALL_TYPE. Event: " + event);

                    if (NuboClientActivity.isRunning()) {
                        com.taldalio.util.Log.i("NotificationService", "Cirrus is running, ignore call notfication");
                        return;
                    }

                    NuboParams params = NuboParams.getInstance();

                    if (event.equalsIgnoreCase("RING")) {

                        // Screen and keyguard state are only logged; the notification is posted
                        // either way.
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        boolean isScreenOn = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                            isScreenOn = pm.isInteractive();
                        else
                            isScreenOn = pm.isScreenOn();


                        if (!isScreenOn) {
                            com.taldalio.util.Log.i("NotificationService", "Device is not awake..");
                        }

                        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                        if (km != null && km.isKeyguardLocked()) {
                            com.taldalio.util.Log.i("NotificationService", "keyguard is locked.");
                        }

                        // Clears any package extra, so the answer intent carries one only when the
                        // sip branch below adds it.
                        intent.removeExtra("nuboPackageID");

                        // Records in NuboParams that a call is waiting, with the time it arrived.
                        params.incomingCallPending = true;
                        params.incomingCallTime = System.currentTimeMillis();

                        mContentText = data.get("notifyLocation");

                        try {
                            Context ctx = context;
                            // Prefers the running activity's context, when there is one, for
                            // PendingIntents and resources.
                            Context actx  = NuboClientActivity.instance;
                            if (null != actx) ctx = actx;
                            // For com.taldalio.sip, the answer intent carries the package and the
                            // WAIT_INCOMING_CALL keyHash.
                            if ("com.taldalio.sip".equals(nuboPackageID)) { // supporting open call dialog on nubo sip.
                                com.taldalio.util.Log.e("NotificationService", "Open answer call on com.taldalio.sip");
                                intent.putExtra("nuboPackageID",nuboPackageID);
                                intent.putExtra("keyHash","WAIT_INCOMING_CALL");
                            }
                            // Answer opens the launch intent with request code 0.
                            // FLAG_UPDATE_CURRENT puts this call's extras on any matching existing
                            // PendingIntent.
                            PendingIntent answerInt = PendingIntent.getActivity(ctx,
                                    0, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            // Tapping the body opens NuboClientActivity directly; request code 1
                            // keeps this apart from the answer PendingIntent.
                            Intent intentCall = new Intent(ctx,NuboClientActivity.class);
                            intentCall.putExtra("notificationType", notificationType);
                            PendingIntent contentInt = PendingIntent.getActivity(ctx,
                                    1, intentCall,
                                    PendingIntent.FLAG_UPDATE_CURRENT);

                            // Decline broadcasts to NotifDeleteReceiver with declineCall set to 1.
                            // The same PendingIntent is also the delete intent, so swiping the
                            // notification away is handled as a decline. FLAG_CANCEL_CURRENT drops
                            // any earlier one first.
                            Intent ignoreCallIntent = new Intent(context, NotifDeleteReceiver.class);
                            ignoreCallIntent.putExtra("nuboPackageID", nuboPackageID);

                            ignoreCallIntent.putExtra("declineCall", "1");

                            ignoreCallIntent.setAction("DECLINE_CALL_ACTION");
                            PendingIntent dismissIntent = PendingIntent.getBroadcast(ctx,
                                    0,
                                    ignoreCallIntent,
                                    PendingIntent.FLAG_CANCEL_CURRENT);

                            CharSequence tickerText = defaultMessage;
                            iconId = R.drawable.app_icon;
                            String channelId = "nubo_" + isSoundEnabled + "_" + isVibrateEnabled + "_RING"; // new channel per setting
                            com.taldalio.util.Log.e("NotificationService", "channelID: " + channelId);

                            // The ring tone is the raw resource, addressed through an
                            // android.resource URI.
                            String packageName = context.getPackageName();
                            Uri soundUri = Uri.parse("android.resource://" + packageName + "/" + R.raw.ring);

                            // Actions are added decline first, then answer, which fixes their
                            // order on the notification.
                            Notification.Action phoneCallAction = new Notification.Action.Builder(R.drawable.answer,
                                    styledText(ctx,R.string.answer, R.color.colorAccent), answerInt).build();

                            Notification.Action ignoreAction = new Notification.Action.Builder(R.drawable.hangup,
                                    styledText(ctx,R.string.decline, R.color.redColor), dismissIntent).build();

                            Notification.Builder builder = new Notification.Builder(ctx)
                                    .setContentTitle("Incoming Phone Call")
                                    .setContentText(mContentText)
                                    .setSmallIcon(R.drawable.app_icon)
                                    .setTicker(tickerText)
                                    .setContentIntent(contentInt)
                                    .setDeleteIntent(dismissIntent)
                                    .setSound(soundUri)
                                    .setColor(ctx.getResources().getColor(R.color.red)) // icon color
                                    .addAction(ignoreAction)
                                    .addAction(phoneCallAction);

                            // CATEGORY_CALL is the mark cancelCallNotifications looks for.
                            builder.setCategory(Notification.CATEGORY_CALL);


                            if (sdkVersion >= Build.VERSION_CODES.O) {
                                builder.setChannelId(channelId);
                            }

                            Notification notification = builder.build();

                            // Auto-cancel removes the notification when its body is tapped.
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                            notification.defaults |= Notification.DEFAULT_LIGHTS; // lights
                            if (isSoundEnabled) {
                                notification.defaults |= Notification.DEFAULT_SOUND; // sound
                            }
                            if (isVibrateEnabled) {
                                notification.defaults |= Notification.DEFAULT_VIBRATE; // vibrate
                            }
                            // The channel must exist before notify, because on 8.0+ a notification
                            // posted to a missing channel is not shown. Only this ring channel
                            // gets the custom sound.
                            createChannel(channelId, isSoundEnabled, isVibrateEnabled, soundUri);
                            notificationManager.notify(notificationId, notification);

                            com.taldalio.util.Log.e("NotificationService", "Added notification for phone call");
                        } catch (Exception e) {
                            // fall back to opening the call screen directly
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // NEW_TASK, set just above, lets a context that is not an activity
                            // start one; if starting fails, that is only logged.
                            try {
                                com.taldalio.util.Log.e("NotificationService", "Starting activity for phone call error.", e);
                                context.startActivity(intent);
                            } catch (Exception e2) {
                                com.taldalio.util.Log.e("NotificationService", "Unable to start Cirrus phone call activity", e2);
                            }
                        }
                        return;
                    } else {
                        // Any event other than RING, such as a hang-up, removes the ring
                        // notification and marks the call as no longer pending.
                        notificationManager.cancel(notificationId);
                        params.incomingCallPending = false;
                        params.incomingCallTime = System.currentTimeMillis();
                        return;
                    }

                case 2: // instant messaging
                    intent.addCategory("IM");
                    iconId = R.drawable.whatsaapnubo;
                    mContentTitle = data.get("title");
                    mContentText = data.get("notifyLocation");
                    break;
                // Platform notifications get category platform, which the type 7 ALL cleanup uses.
                // They carry keyHash both in the tap intent and in a delete broadcast. The delete
                // intent's data URI ends in keyHash because PendingIntents are matched by action
                // and data, not extras. Without it, request code 0 would reuse another key's
                // PendingIntent.
                case 6: // platform notification
                    category = "platform";
                    intent.addCategory("nubo");
                    iconId = R.drawable.app_icon;
                    mContentTitle = data.get("title");
                    mContentText = data.get("notifyLocation");
                    intent.putExtra("keyHash", keyHash);
                    Intent notifDelete = new Intent(context, NotifDeleteReceiver.class);
                    notifDelete.putExtra("keyHash", keyHash);
                    notifDelete.putExtra("nuboPackageID", nuboPackageID);
                    notifDelete.setAction("NOTIF_DELETE_ACTION");
                    notifDelete.setData(Uri.parse("https://cirrus.example/" + keyHash));
                    pendingDeleteIntent = PendingIntent.getBroadcast(context, 0, notifDelete, 0);
                    com.taldalio.util.Log.e("NotificationService", "Platform app notif. title: " + mContentTitle + ", text: " + mContentText + ", keyHash: " + keyHash);
                    break;
                // A specific package id cancels the notification under notificationId, the keyHash
                // slot, and returns. ALL means the session ended: on 6.0+ every platform-category
                // notification is cancelled and the message is shown in the running activity. If
                // the activity is not running, the message is posted only when the user closed the
                // session. With no package id, or ALL below 6.0, it falls through to a plain
                // notification using the pushed title.
                case 7: { // Platform Notification API

                    if (nuboPackageID != null) {
                        if (!nuboPackageID.equals("ALL")) {
                            com.taldalio.util.Log.e("NotificationService", "Platform del app notif. nuboPackageID: " + nuboPackageID + ", notificationID: " + notificationId + ", keyHash: " + keyHash);
                            NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null) {
                                notificationManager.cancel(notificationId);
                            }
                            return;
                        }
                        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager == null || sdkVersion < Build.VERSION_CODES.M) {
                            break; // handle the end session similar to the rest of the notification handling if there isn't a notification manager available
                        }
                        com.taldalio.util.Log.i("NotificationService", "End session. Clear all platform notifications");
                        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                        for (int i = 0; i < activeNotifications.length; i++) {
                            StatusBarNotification sbn = activeNotifications[i];
                            String activeCategory = sbn.getNotification().category;
                            if ("platform".equals(activeCategory)) {
                                com.taldalio.util.Log.i("NotificationService", "Delete notifcation with id " + sbn.getId());
                                notificationManager.cancel(sbn.getId());
                            }
                        }
                        String notifyLocation = data.get("notifyLocation");
                        String msg;
                        // notifyLocation carries the reason here; any value other than
                        // sessionClosedByUser counts as closed by the system.
                        if (notifyLocation.equals("sessionClosedByUser")) {
                            msg = context.getResources().getString(R.string.sessionClosedByUser);
                        } else {
                            msg = context.getResources().getString(R.string.sessionClosedBySystem);
                        }
                        mContentTitle = msg;

                        // end of session: no notification while NuboClientActivity is active.

                        if (NuboClientActivity.isRunning()) {
                            NuboClientActivity.showMessage(msg);
                            return;
                        }
                        // A session closed by the system shows nothing when the activity is not
                        // running.
                        if (!notifyLocation.equals("sessionClosedByUser")) {
                            return;
                        }
                        com.taldalio.util.Log.i("NotificationService", "End session. show notification: " + msg + ", mContentText: " + notifyLocation);
                    }


                    iconId = R.drawable.app_icon;
                    break;
                }
                // Any other type posts title and text as given, with keyHash in the tap intent.
                default:
                    iconId = R.drawable.app_icon;
                    mContentTitle = data.get("title");
                    mContentText = data.get("notifyLocation");
                    intent.putExtra("keyHash", keyHash);
            }

            // When a key was split off, the package passed on is only the part before the comma.
            intent.putExtra("nuboPackageID", nuboPackageID);

            intent.putExtra("NUBO_NOTIFICATION_ID", notificationId);

            // The data URI holds type and id, so each pair gets its own PendingIntent. Matching
            // ignores extras, so without it request code 0 would return an earlier PendingIntent
            // with old extras. E.g. type 2 with id 2 gives path notif/2/2.
            intent.setData(new Uri.Builder()
                    .scheme("nubo")
                    .authority("cirrus.example")
                    .appendPath("notif")
                    .appendPath(String.valueOf(notificationType))
                    .appendPath(String.valueOf(notificationId))
                    .appendQueryParameter("nuboPackageID", "nuboPackageID")
                    .build());

            // Flags 0: a matching existing PendingIntent is returned as it is.
            PendingIntent contentInt = PendingIntent.getActivity(context,
                    0, intent,
                    0);

            String channelId = "nubo_" + isSoundEnabled + "_" + isVibrateEnabled; // new channel per setting
            com.taldalio.util.Log.i("NotificationService", "Build notification. channelID: " + channelId);
            // Built with the application context; the ticker is defaultMessage.
            Notification mNotification = buildNotification(ClientApp.getAppContext(), iconId, contentInt, pendingDeleteIntent, mWhen,
                    notificationType, mContentTitle, mContentText, defaultMessage, category, channelId);
            // Set the notification options
            if (mNotification != null) {
                // These defaults flags act on versions without channels; on 8.0+ the channel's
                // settings decide sound and vibration.
                mNotification.defaults |= Notification.DEFAULT_LIGHTS; // lights
                if (isSoundEnabled) {
                    mNotification.defaults |= Notification.DEFAULT_SOUND; // sound
                }
                if (isVibrateEnabled) {
                    mNotification.defaults |= Notification.DEFAULT_VIBRATE; // vibrate
                }

                // General channels get no custom sound, unlike the ring channel.
                createChannel(channelId, isSoundEnabled, isVibrateEnabled, null);

                notificationManager.notify(notificationId, mNotification);

                // Once this app shows two or more notifications, a summary under id 0 with the app
                // name is posted in nubo_group. Tapping it opens the launch intent with
                // NUBO_NOTIFICATION_ID 0 and the package and key of the notification just posted.
                // Posting id 0 again updates the existing summary.
                if (sdkVersion >= Build.VERSION_CODES.M) {
                    StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
                    if (activeNotifications.length > 1) {
                        Intent menuIntent = getLaunchIntent();
                        menuIntent.putExtra("NUBO_NOTIFICATION_ID", 0);
                        menuIntent.setData(new Uri.Builder()
                                .scheme("nubo")
                                .authority("cirrus.example")
                                .appendPath("notifgroup")
                                .appendQueryParameter("nuboPackageID", intent.getStringExtra("nuboPackageID"))
                                .appendQueryParameter("KeyHash", intent.getStringExtra("keyHash"))
                                .build());
                        menuIntent.putExtra("nuboPackageID", intent.getStringExtra("nuboPackageID"));
                        menuIntent.putExtra("KeyHash", intent.getStringExtra("keyHash"));
                        contentInt = PendingIntent.getActivity(context,
                                0, menuIntent,
                                0);
                        Notification.Builder mNotifBuilder = new Notification.Builder(context)
                                .setContentTitle(context.getString(R.string.app_name))
                                .setContentText("")
                                .setSmallIcon(iconId)
                                .setGroup("nubo_group")
                                .setGroupSummary(true)
                                .setContentIntent(contentInt);
                        if (sdkVersion >= Build.VERSION_CODES.O) {
                            mNotifBuilder.setChannelId(channelId);
                        }
                        notificationManager.notify(0, mNotifBuilder.build());
                    }

                }
            }
        } catch (Exception ex) {
            // Failures while building or posting are logged, and the push produces no
            // notification.
            com.taldalio.util.Log.e("nubo.Debugger", "Notification: ERROR: ", ex);
        }
    }

}
