/*
 * Runs a sync by posting a JSON syncdb request that names a database to a remote API. It then
 * replays the gzip-compressed reply as SQL statements, one per line, against the local database
 * inside a single transaction. onPerformSync takes the database name from the sync extras and
 * passes it to SendHttpSyncRequest, which opens and closes the database handle itself. The
 * transaction is committed only if the request, the download and every statement succeed. Unless
 * the HTTP status is not OK, observers of the provider URI are notified afterwards.
 */
package com.pritatra.mc;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	private final String LOG_PREFIX = "MOC.SyncAdapter";
	private ContentResolver resolver;
	private DatabaseHelper databaseHelper;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		this.Initialize(context);
	}

	public SyncAdapter(Context context, boolean autoInitialize,
			boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);

		resolver = context.getContentResolver();
		databaseHelper = new DatabaseHelper(context);
	}

	private void Initialize(Context context) {
		this.resolver = context.getContentResolver();
		this.databaseHelper = new DatabaseHelper(context);		
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {

		// The name is read from the extras Bundle under the key DATABASE; without it no request is
		// sent and the database is not opened.
		String dbName = extras.getString("DATABASE");
		if (dbName == null) {
			Log.d(LOG_PREFIX + " ERROR", "Can not sync -- NULL database?");
			return;
		}
		
		Log.d(LOG_PREFIX, "Syncing " + dbName);
		this.SendHttpSyncRequest(dbName);

	}

	private void SendHttpSyncRequest(String dbName) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase();

		// Starting the transaction before the network call lets every statement from the reply be
		// kept or discarded together.
		db.beginTransaction();
		Boolean Success = true;
		int rowsAffected = 0;
		BufferedReader reader = null;
		String query = "";
		try {
			JSONObject jData = new JSONObject();
			jData.put("username", Settings.API_USERNAME);
			jData.put("password", Settings.API_PASSWORD);
			jData.put("api", "syncdb");
			jData.put("database", dbName);

			// the request body carries the password, so it is not logged
			Log.d(LOG_PREFIX, "Posting syncdb request for " + dbName + " ..");
			URL url = new URL("https://reference.example/api/");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setReadTimeout(90000);
			conn.setConnectTimeout(90000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			OutputStream output = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					output, "UTF-8"));
			writer.write(jData.toString());
			writer.flush();
			writer.close();
			output.close();

			int resultCode = conn.getResponseCode();
			// Any status other than 200 ends the transaction without marking it successful, so
			// nothing is written, and returns before the change notification.
			if (resultCode != HttpURLConnection.HTTP_OK) {
				Log.d(LOG_PREFIX + " ERROR", "HTTP Response Code = "
						+ resultCode);
				db.endTransaction();
				db.close();
				return;
			}

			// The body is always decoded as gzip, matching the encoding requested in the
			// Accept-Encoding header.
			GZIPInputStream gzipStream = new GZIPInputStream(conn.getInputStream());
			reader = new BufferedReader(new InputStreamReader(gzipStream));

			Log.d(LOG_PREFIX, "Running SQL Queries..");

			// one SQL statement per line; stop at the first failing one
			while ((query = reader.readLine()) != null) {
				try {
					db.execSQL(query);
					rowsAffected++;
				} catch (Exception e) {
					// The first failing statement stops the loop; statements already run are
					// rolled back with the transaction, though rowsAffected still counts them in
					// the log.
					Success = false;
					Log.d(LOG_PREFIX + " ERROR",
							"SQL ERROR --\n-- " + e.toString() + " --\n" + query);
					break;
				}
			}

			reader.close();
		} catch (Exception e) {
			// This catches JSON, connection, stream and gzip errors alike, and the transaction is
			// rolled back the same way as for an SQL error.
			Success = false;
			Log.d(LOG_PREFIX + " ERROR",
					"Network Error: " + e.toString());
			Util.printException(e);
		}

		if (Success) {
			if (rowsAffected > 0) {
				Log.d(LOG_PREFIX, "Sync Successful: " + rowsAffected
						+ " Queries run");
			} else {
				Log.d(LOG_PREFIX, "Sync Successful but NO Queries run");
			}
		} else {
			Log.d(LOG_PREFIX, "Sync failed. " + rowsAffected
					+ " Queries run");
		}

		// With Success still true, for example after 0 or 12 statements, the transaction commits;
		// otherwise endTransaction discards all changes.
		if (Success)
			db.setTransactionSuccessful();
		db.endTransaction();
		db.close();

		// notify changes
		Uri uri = Uri.parse("content://com.pritatra.mc.provider");
		// Passing false for syncToNetwork means this notification does not itself ask for another
		// sync.
		getContext().getContentResolver().notifyChange(uri, null, false);
	}

}
