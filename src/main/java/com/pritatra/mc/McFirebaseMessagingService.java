/*
 * Turns incoming Firebase data messages into local notifications. onMessageReceived hands each
 * message to showNotification, which wraps the data map in a JSONObject and dispatches on its
 * "action" value to an upgrade, content-sync or information handler. The sync and information
 * handlers read the customer session from LocalDatabase, and the sync handler also records the
 * content there for update. Each notification takes its ID from the current day and time. Errors
 * are logged rather than thrown, so a malformed message shows nothing.
 */
package com.pritatra.mc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class McFirebaseMessagingService extends FirebaseMessagingService {
	public static final String EXTRA_PHONE_NUMBER = "com.pritatra.mc.PHONE_NUMBER";
	public static final String EXTRA_UPDATE_JSON = "com.pritatra.mc.UPDATES";
	public static final String EXTRA_NOTIFICATION_ID = "com.pritatra.mc.NOTIFICATION_ID";
	public static final String EXTRA_ITEM = "com.pritatra.mc.ITEM";


	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		showNotification(remoteMessage);
	}


	private void showNotification(RemoteMessage remoteMessage) {
		try {
			// getData() is a string-to-string map, so every field arrives as a string, and the
			// handlers parse fields such as "push_id" and "page" further.
			Map<String, String> data = remoteMessage.getData();
			JSONObject json = new JSONObject(data);
			String action = json.getString("action");
			// Actions match regardless of case, so "SyncDB" reaches the sync handler; a missing
			// "action" throws and is only logged.
			if (action.equalsIgnoreCase("upgrade")) {
				upgradeToLatestVersion(json);
			} else if (action.equalsIgnoreCase("syncdb")) {
				showNotificationSyncdb(json);
			} else if (action.equalsIgnoreCase("information")) {
				showInformation(json);
			} else {
				Log.d(getLogPrefix(), "GOT NOTIFICATION: " + json.toString());
			}
		} catch (Exception exception) {
			Log.d(getLogPrefix(), exception.toString());
		}
	}


	private void upgradeToLatestVersion(JSONObject json) throws JSONException {
		try {
			Log.d(getLogPrefix(), "Got upgrade notification ..");

			// One ID names the notification, its ID extra and the PendingIntent request code.
			int notificationId = getNotificationId();
			Context context = getApplicationContext();

			//Create pending intent
			Intent upgradeIntent = new Intent(context, NotificationService.class);
			upgradeIntent.putExtra(EXTRA_NOTIFICATION_ID, "" + notificationId);
			// NotificationService receives the "UPGRADE" action and this ID extra when the button
			// is tapped.
			upgradeIntent.setAction("UPGRADE");
			// The notification ID as request code gives each notification's button its own
			// PendingIntent, carrying that notification's ID.
			PendingIntent upgradePendingIntent = PendingIntent.getService(context, notificationId, upgradeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			//Prepare notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setSmallIcon(R.drawable.ic_local_library_white_24dp);
			builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_local_library_white_24dp));
			// A missing "ticker", "title", "text" or "actionLabel" throws JSONException; the catch
			// below logs it, and no notification is shown.
			builder.setTicker(json.getString("ticker"));
			builder.setContentTitle(json.getString("title"));
			builder.setContentText(json.getString("text"));
			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setPriority(Notification.PRIORITY_MAX);

			//ACTION
			builder.addAction(
					R.drawable.ic_local_library_white_24dp,
					json.getString("actionLabel"),
					upgradePendingIntent
			);

			//Styling
			builder.setColor(ContextCompat.getColor(this, R.color.colorWhite));
			builder.setAutoCancel(true);

			//Loading the notification from the notification manager
			Log.d(getLogPrefix(), "Showing upgrade notification with ID " + notificationId + " ..");
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, builder.build());
		} catch (Exception exception) {
			Log.e(getLogPrefix(), exception.toString());
		}
	}

	private void showNotificationSyncdb(JSONObject json) throws JSONException {
		//Add to the list of content update
		String contentCode = json.getString("code");
		LocalDatabase database = new LocalDatabase(getApplicationContext());
		JSONObject localContent = database.getContentFromCode(contentCode);
		if (localContent == null) {
			database.createContentEntry(json);
			database.scheduleContentUpdate(json);
		} else {
			int localVersion = localContent.getInt("version");
			int latestVersion = json.getInt("version");
			Log.d(getLogPrefix(), contentCode + " Latest version=" + latestVersion + " Local version=" + localVersion);
			database.scheduleContentUpdate(json);
		}

		//Show Notification
		JSONArray modules = database.getContentForUpdate(); //Gets modules that needs to be updated
		if (modules == null) {
			Log.d(getLogPrefix(), "Not content updates in database. Ignoring Update Notification");
			return;
		}

		Customer customer = database.getCustomerFromSession();
		if (customer == null) {
			Log.d(getLogPrefix(), "Can not get customer information. Ignoring Update Notification");
			return;
		}

		// org.json returns the stored element, so putting push_id here also changes modules, and
		// the extra built from modules.toString() carries it on the first entry.
		JSONObject updatableModule = modules.getJSONObject(0); //Get the first update content

		// push_id arrives as a string, so "17" becomes 17; a non-numeric value throws
		// NumberFormatException, which escapes to the catch in showNotification.
		int pushId = Integer.parseInt(json.getString("push_id"));
		updatableModule.put("push_id", pushId);

		//Notification opens the update activity
		int notificationId = getNotificationId();
		Intent updateActivityIntent = new Intent(this, UpdateActivity.class);
		updateActivityIntent.putExtra(EXTRA_PHONE_NUMBER, customer.getPhoneNumber());
		updateActivityIntent.putExtra(EXTRA_UPDATE_JSON, modules.toString());
		updateActivityIntent.putExtra(EXTRA_NOTIFICATION_ID, "" + notificationId);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every sync notification share one
		// PendingIntent, whose extras are replaced on each call.
		PendingIntent updateActivityPIntent = PendingIntent.getActivity(this, 0, updateActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		//Prepate notification
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.ic_local_library_white_24dp);
		builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_local_library_white_24dp));
		builder.setTicker(json.getString("ticker"));
		builder.setContentTitle(json.getString("title"));
		builder.setContentText(json.getString("text"));
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setPriority(Notification.PRIORITY_MAX);
		builder.setColor(ContextCompat.getColor(this, R.color.colorWhite));
		builder.setAutoCancel(true);
		builder.setContentIntent(updateActivityPIntent);

		//Loading the notification from the notification manager
		Log.d(getLogPrefix(), "Showing " + contentCode + " content update notification with ID " + notificationId + " ..");
		NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, builder.build());
	}

	private void showInformation(JSONObject json) {
		try {
			//Show Notification
			LocalDatabase database = new LocalDatabase(getApplicationContext());
			Customer customer = database.getCustomerFromSession();
			// As in the sync handler, nothing is shown when no customer session is stored.
			if (customer == null) {
				Log.d(getLogPrefix(), "Can not get customer information. Ignoring Update Notification");
				return;
			}

			int notificationId = getNotificationId();
			// "page" holds a JSON object encoded as a string; the notification ID is added to it,
			// so SystemActivity receives the ID inside EXTRA_ITEM.
			JSONObject page = new JSONObject(json.getString("page"));
			page.put("notificationId", notificationId);

			//Notification opens the system activity with the page
			Intent systemActivityIntent = new Intent(this, SystemActivity.class);
			systemActivityIntent.putExtra(EXTRA_PHONE_NUMBER, customer.getPhoneNumber());
			systemActivityIntent.putExtra(EXTRA_ITEM, page.toString());
			// Using the notification ID as the request code gives each information notification
			// its own PendingIntent carrying its own page.
			PendingIntent systemActivityPIntent = PendingIntent.getActivity(this, notificationId, systemActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			//Prepare notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(R.drawable.ic_local_library_white_24dp);
			builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_local_library_white_24dp));
			builder.setTicker(json.getString("ticker"));
			builder.setContentTitle(json.getString("title"));
			builder.setContentText(json.getString("text"));
			builder.setDefaults(Notification.DEFAULT_ALL);
			builder.setPriority(Notification.PRIORITY_MAX);
			builder.setColor(ContextCompat.getColor(this, R.color.colorWhite));
			builder.setAutoCancel(true);
			builder.setContentIntent(systemActivityPIntent);

			//Loading the notification from the notification manager
			Log.d(getLogPrefix(), "Showing info with Notification ID " + notificationId + " ..");
			NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notificationId, builder.build());
		} catch (Exception exception) {
			Log.e(getLogPrefix(), exception.toString());
			Util.printException(exception);
		}
	}

	private int getNotificationId() {
		// Formats the current time as day, hour, minute and second and parses the result, so the
		// 5th at 14:03:07 gives "05140307" and so 5140307; the largest value, 31235959, fits an
		// int, and two calls within the same second return the same ID.
		return Integer.parseInt(new SimpleDateFormat("ddHHmmss").format(new Date()));
	}

	private String getLogPrefix() {
		return "MOC.FCM Service";
	}
}
