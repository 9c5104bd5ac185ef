/*
 * Handles GCM callbacks. Registration and unregistration are passed on to ServerUtilities. When
 * the user's push preference is on, an incoming message is broadcast to the UI, shown as a status
 * bar notification and saved as the last push message. Errors and deleted-message notices are only
 * logged. generateNotification is static and takes an id, so it can post notifications without a
 * service instance.
 */
package de.selvario.congress.viszeralmedizin2013;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // The base class uses this sender id when it registers with GCM.
        super(CommonUtilities.SENDER_ID);
    }
    
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d("GCM", "Device registered");
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d("GCM", "Device unregistered");
        // Only a device that GCMRegistrar marks as registered on the server is unregistered there;
        // otherwise the callback is just logged.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
            Log.d("GCM", "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.d("GCM", "Received message");
        String message = intent.getExtras().getString("message");

        // Ignore push message when push notifications are turned off
        if (message != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("checkbox_push_preference", false)) {
        	CommonUtilities.displayMessage(context, message);
            generateNotification(context, message, Congress.NOTIFICATION_PUSH_ID);
            
            SharedPreferences preferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("last_push_message", message);
            // commit writes synchronously, so the message is stored before onMessage returns.
            editor.commit();
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.d("GCM", "Received deleted messages notification");
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d("GCM", "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.d("GCM", "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }
    
    /**
     * Create a notification to inform the user that server has sent a message (or that a reminder is due).
     */
    static void generateNotification(Context context, String message, int id) {
        try {
        	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        	int icon = R.drawable.icon;
        	long when = System.currentTimeMillis();
        	Notification notification = new Notification(icon, message, when);
        	
        	Intent notificationIntent = new Intent(context, Congress.class);
        	notificationIntent.setAction(Intent.ACTION_MAIN);
        	notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        	// CLEAR_TOP together with SINGLE_TOP brings an existing Congress instance to the front
        	// instead of starting another one.
        	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        	PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        	notification.setLatestEventInfo(context, context.getString(R.string.app_name), message, intent);
        	notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        	// Plain assignment replaces any other flags; AUTO_CANCEL removes the notification once
        	// it is tapped.
        	notification.flags = Notification.FLAG_AUTO_CANCEL;
        	
        	// Posting with an id already in use replaces that notification, so pushes sharing
        	// NOTIFICATION_PUSH_ID show only the newest. Any exception is swallowed.
        	notificationManager.notify(id, notification);
        } catch (Exception exc) {
        }
    }

}
