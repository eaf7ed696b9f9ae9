/*
 * Answers the app's requests from data kept behind an Android ContentResolver, and calls a web API
 * only to fetch the customer's subscription profile. executeRequest takes a JSON request that
 * names an api and checks the subscription for some of them. It then hands the request to a
 * handler, which writes its reply into the same object under response (or error) and returns a
 * flag. Sessions, the dashboard menu, the customer profile and quiz progress are each read from
 * the row with id 1, so later reads depend on earlier writes: startStudy must run before study,
 * and saveDashboard before the dashboard lookups. The logPrefix field is the only instance state
 * besides the context and resolver, and most entry points reset it before they log.
 */
package com.pritatra.mc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method works straight through the resolver against provider URIs from DatabaseContract.
 * Apart from the log tag the object keeps nothing between calls, so the tables themselves carry
 * sessions, profiles and quiz progress.
 */
public class LocalDatabase {
    /**
     * Used only for the online check before an API fallback and for building the not-subscribed
     * message.
     */
    private Context context;
    private ContentResolver contentResolver;
    /**
     * Tag for every Log call. Entry points overwrite it through setLogPrefix, so helpers such as
     * getStudentFromId log under whatever tag their caller last set.
     */
    private String logPrefix;

    /**
     * Captures the resolver once. Nothing is queried until a method runs, and the starting tag is
     * used only until the first setLogPrefix call.
     */
    public LocalDatabase( Context cx ) {
        context = cx;
        contentResolver = cx.getContentResolver();
        logPrefix = "MOC.LocalDB" ;
    }

    /**
     * Writes a fresh single-row session for the customer and reads it back by phone number to
     * confirm it. The insert result is not checked, so the read-back is the only success test: it
     * returns false when the query fails or finds nothing. The stored start and expiry strings are
     * what getCustomerFromSession later converts with Util.stringToTime.
     */
    public boolean startSession(Customer customer) {
        setLogPrefix("StartSession");
        // Deleting every session row first means the fixed id 1 used below does not meet a row
        // left by an earlier login.
        logout();

        Date today = new Date();
        // This pattern, with second precision and a 24-hour clock, is the text form stored in both
        // start_date and expiry_date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startDate = sdf.format( today );
        Calendar c = Calendar.getInstance();
        c.setTime( today );
        // Adding 1825 days gives five 365-day years from now. Calendar rolls the day count over
        // months and years, so the result is a valid date even when today is the end of a month.
        c.add(Calendar.DATE, 1825); // Adding 1825 days
        String expiryDate = sdf.format(c.getTime());

        ContentValues session = new ContentValues();
        // Every session reader selects id 1, so the row must carry that id to be found by
        // getCustomerFromSession.
        session.put( "id", 1 );
        session.put( "names", customer.getNames() );
        session.put( "phone_number", customer.getPhoneNumber() );
        session.put( "start_date", startDate );
        session.put( "expiry_date", expiryDate );

        contentResolver.insert( DatabaseContract.SessionTable.CONTENT_URI, session );

        // Only the existence of a matching row is checked; the projected columns are never read.
        String[] projection = {
            "phone_number", "names"
        };

        String selection = "phone_number = ?";
        String[] selectionArgs = { customer.getPhoneNumber() };

        Cursor cursor = contentResolver.query( DatabaseContract.SessionTable.CONTENT_URI, projection, selection, selectionArgs , null );
        if( cursor == null ){
            Log.e( getLogPrefix() , "Failed to query via " + DatabaseContract.SessionTable.CONTENT_URI );
            return false;
        }

        // An empty result means the new row cannot be read back, so the session counts as not
        // started even though the insert call returned.
        if( cursor.getCount() < 1 ){
            cursor.close();
            Log.e( getLogPrefix() , "Newly inserted session entry not present after starting session" );
            return false;
        }
        cursor.close();

        return true;
    }

    /**
     * Removes every session row, not just id 1. Afterwards getCustomerFromSession returns null
     * until startSession runs again.
     */
    public void logout(){
        contentResolver.delete( DatabaseContract.SessionTable.CONTENT_URI, null, null );
    }

    // Gets the dashboard item bound to the given api .. or null
    public JSONObject getDashboardItemFromApi( String api ) throws JSONException {
        // Reads the item row stored by saveDashboard whose api column matches. Items whose click
        // had no api were stored with a null api, and SQL equality never matches NULL, so they
        // cannot be found here. Returns null when the query fails or nothing matches; stored text
        // that is not a JSON object throws JSONException.
        String[] projection = { "data" };

        String selection = "api = ?";
        String[] selectionArgs = { api };

        Cursor cursor = contentResolver.query( DatabaseContract.DashboardItemTable.CONTENT_URI, projection, selection, selectionArgs , null );
        if( cursor == null ){
            Log.e( getLogPrefix() , "Failed to query via " + DatabaseContract.DashboardItemTable.CONTENT_URI );
            return null;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();
            Log.w( getLogPrefix() , "No item associated with API '" + api + "'" );
            return null;
        }

        // If several items share the api, only the first row the provider returns is used.
        cursor.moveToFirst();
        String data = cursor.getString( cursor.getColumnIndex( "data" ) );
        cursor.close();

        return new JSONObject( data );
    }

    // Replaces the stored dashboard menu and its items
    public boolean saveDashboard( JSONArray menu ) throws JSONException {
        // Both tables are cleared before anything is written. A failure later in this method
        // therefore leaves only what has been written so far, not the old dashboard.
        contentResolver.delete( DatabaseContract.DashboardTable.CONTENT_URI, null, null );
        contentResolver.delete( DatabaseContract.DashboardItemTable.CONTENT_URI, null, null );

        // The whole menu is kept as one text row with id 1; getDashboard reads the first row back
        // and parses it.
        ContentValues dbEntry = new ContentValues();
        dbEntry.put( "id", 1 );
        dbEntry.put( "menu", menu.toString() );
        contentResolver.insert( DatabaseContract.DashboardTable.CONTENT_URI, dbEntry );

        // Items are taken from the stored copy rather than from the argument, so the item table
        // matches what getDashboard returns. A failed read-back returns false with the menu row
        // already written.
        JSONArray dashboard = getDashboard();
        if( dashboard == null ) return false;

        for( int i=0; i< dashboard.length(); i++ ){
            // Every element must be an object with a click object that holds action. A missing key
            // throws JSONException and stops the loop, leaving only the earlier items stored.
            JSONObject item = dashboard.getJSONObject( i );
            JSONObject click = item.getJSONObject("click");

            String api = null;
            // Only process clicks with params get an api. Example: params {api: facts} stores api
            // facts; params {} makes getString throw inside the try, which leaves api null; any
            // other action skips the lookup entirely.
            if( click.getString("action").equals("process") && click.has("params") ){
                try {
                    api = click.getJSONObject("params").getString("api");
                } catch (Exception e) {
                    api = null;
                }
            }

            ContentValues itemEntry = new ContentValues();
            // Item ids run from 1 to n in menu order, so position 0 in the array becomes row 1.
            itemEntry.put( "id", i + 1 );
            itemEntry.put( "api", api );
            itemEntry.put( "data", item.toString() );
            contentResolver.insert( DatabaseContract.DashboardItemTable.CONTENT_URI, itemEntry );
        }

        return true;
    }

    /**
     * Returns the parsed menu from the first dashboard row. Returns null when the query fails or
     * the table is empty, and throws JSONException when the stored text is not a JSON array.
     */
    public JSONArray getDashboard() throws JSONException {
        String[] projection = { "menu" };

        Cursor cursor = contentResolver.query( DatabaseContract.DashboardTable.CONTENT_URI, projection, null, null , null );
        if( cursor == null ){
            Log.e( getLogPrefix() , "Failed to query via " + DatabaseContract.DashboardTable.CONTENT_URI );
            return null;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();
            Log.w( getLogPrefix() , "Dashboard SQL has no entries." );
            return null;
        }

        cursor.moveToFirst();
        String menu = cursor.getString( cursor.getColumnIndex( "menu" ) );
        cursor.close();

        return new JSONArray( menu );
    }

    /**
     * Null passes through from getDashboard when nothing is stored; otherwise the parsed array is
     * handed to Dashboard.
     */
    public Dashboard getSystemDashboard() throws JSONException {
        JSONArray dashboard = getDashboard();
        if( dashboard == null ) return null;

        return new Dashboard( dashboard );
    }

    /**
     * Rebuilds the logged-in Customer from session row id 1, converting the stored start and
     * expiry strings with Util.stringToTime. Returns null for a failed query, a missing row or an
     * empty phone number.
     */
    public Customer getCustomerFromSession(){
        String[] projection = {
            "phone_number", "names",
            "start_date", "expiry_date"
        };

        String selection = "id = ?";
        String[] selectionArgs = { "1" };

        Cursor cursor = contentResolver.query( DatabaseContract.SessionTable.CONTENT_URI, projection, selection, selectionArgs , null );
        if( cursor == null ){
            Log.e( getLogPrefix() , "Failed to query via " + DatabaseContract.SessionTable.CONTENT_URI );
            return null;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();
            Log.w(getLogPrefix(), "Session table has no entries." );
            return null;
        }

        cursor.moveToFirst();

        String phoneNumber = cursor.getString( cursor.getColumnIndex( "phone_number" ) );
        String name       = cursor.getString( cursor.getColumnIndex( "names" ) );
        String startTime    = cursor.getString( cursor.getColumnIndex( "start_date" ) );
        String expiryTime   = cursor.getString( cursor.getColumnIndex( "expiry_date" ) );

        cursor.close();

        // An empty stored phone number is treated the same as having no session.
        if( phoneNumber.length() == 0 ) {
            Log.e( getLogPrefix(), "The phone number has 0 (zero) length!" );
            return null;
        }

        Customer customer = new Customer( phoneNumber, name );
        customer.setSessionStartTime( Util.stringToTime( startTime ));
        customer.setSessionExpiryTime( Util.stringToTime( expiryTime ));

        return customer;
    }

    public void updateCustomerSubscription(JSONObject customer) throws JSONException {
        // Both dates must be present or nothing changes, so a partial API answer never overwrites
        // one date alone.
        if( !customer.has("subscription_date") || !customer.has("subscription_expiry_date") ) return;

        ContentValues dbEntry = new ContentValues();
        dbEntry.put( "subscription_date", customer.getString("subscription_date") );
        dbEntry.put( "subscription_expiry_date", customer.getString("subscription_expiry_date") );

        Log.d( getLogPrefix(), "Setting Subscription Date to '" + customer.getString("subscription_date") + "' Subscription Expiry Date to '" + customer.getString("subscription_expiry_date") + "'" );

        // The update targets row id 1. If no profile row has that id it changes nothing, and no
        // row is created here.
        String whereClause = "id = ?";
        String[] whereArgs = {
            "1"
        };

        contentResolver.update( DatabaseContract.ProfileTable.CONTENT_URI, dbEntry, whereClause, whereArgs );
    }

    /**
     * Removes only the profile row with id 1, which is the row every profile reader selects.
     */
    private void deleteCustomerProfile(){
        String whereClause = "id = ?";

        String[] whereArgs = {
            "1"
        };

        contentResolver.delete( DatabaseContract.ProfileTable.CONTENT_URI, whereClause, whereArgs );
    }

    /**
     * Replaces the profile with the msisdn and both subscription dates from the given object. The
     * old row is deleted before any key is read, so a missing key throws JSONException after the
     * delete and leaves no profile at all. The insert names no id column, so the new row's id is
     * whatever the table assigns.
     */
    public void createCustomerProfile(JSONObject customer ) throws JSONException {
        // Delete existing ..
        deleteCustomerProfile();

        ContentValues dbEntry = new ContentValues();
        dbEntry.put( "phone_number", customer.getString("msisdn") );
        dbEntry.put( "subscription_date", customer.getString("subscription_date") );
        dbEntry.put( "subscription_expiry_date", customer.getString("subscription_expiry_date") );
        contentResolver.insert( DatabaseContract.ProfileTable.CONTENT_URI, dbEntry );

        Log.d( getLogPrefix(), "Created Customer profile entry .." );
    }

    // Gets customer profile from subscription api
    private JSONObject getCustomerFromApi(JSONObject customer) throws JSONException {
        // Posts a getprofile request for the customer's msisdn and returns the parsed reply only
        // when it holds both subscription dates; otherwise it returns null. Network and HTTP
        // failures are logged by the inner catch and leave response empty, which fails the
        // opening-brace test below. Any other exception reaches the outer catch while json is
        // still null, so null is returned then too.
        setLogPrefix("ProfileSync");
        JSONObject json = null;
        try {
            // The msisdn is read first. A request without it throws into the outer catch, and the
            // method returns null without any network call.
            String phoneNumber = customer.getString("msisdn");

            JSONObject apiRequest = new JSONObject();
            // The credentials come from Settings and travel inside the JSON body, not as HTTP
            // headers.
            apiRequest.put("username", Settings.API_USERNAME);
            apiRequest.put("password", Settings.API_PASSWORD);
            apiRequest.put("api", "getprofile");
            apiRequest.put("msisdn", phoneNumber);

            String apiRequestString = apiRequest.toString();
            String response = "";

            try {
                Log.d(getLogPrefix(), "Sending " + apiRequest.getString("api") + " API request .." );
                URL url = new URL("https://education.example/api/app/");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The connection waits up to 20000 ms to connect and up to 30000 ms for each read;
                // a timeout throws into the inner catch.
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
                writer.write(apiRequestString);

                // The body must be fully written and the stream closed before getResponseCode,
                // which sends the request and waits for the status.
                writer.flush();
                writer.close();
                os.close();
                int responseCode = conn.getResponseCode();

                // A non-200 status is only logged. For error statuses
                // HttpURLConnection.getInputStream throws, so the inner catch leaves response
                // empty.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.d( getLogPrefix() ,"HTTP Response Code = " + responseCode );
                }

                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line of the reply is read, so the JSON has to arrive on one line.
                // A multi-line body would be cut short and fail to parse.
                response = br.readLine();
                br.close();

            } catch (Exception e) {
                Log.d( getLogPrefix() , e.toString() );
            }

            Log.d(getLogPrefix(), apiRequest.getString("api") + " API response: " + response );

            // Example: an empty response or an HTML error page does not start with an opening
            // brace, so it yields null before any parsing.
            if (!response.startsWith("{")) {
                Log.d(getLogPrefix(), "Invalid response format -- " + response );
                return null;
            }

            json = new JSONObject(response);

            // Both dates are required because callers pass the result to createCustomerProfile or
            // updateCustomerSubscription, and both read those keys.
            if (json.has("subscription_date") && json.has("subscription_expiry_date")) {
                return json;
            }

            Log.d(getLogPrefix(), "Unexpected response format -- " + response );
            return null;

        } catch (Exception e) {
            Log.d(getLogPrefix(), e.toString());

        }

        return json;
    }

    // Gets a customer profile without hitting the api
    public JSONObject getCustomerProfile() throws JSONException {
        // Reads profile row id 1 into a JSON object holding phone_number and the two subscription
        // dates, and never contacts the API. Returns null when the query fails, the row is missing
        // or any exception occurs.
        setLogPrefix("GetCustomer");

        JSONObject customer = null;

        String subscriptionDate;
        String subscriptionExpiryDate;
        String phoneNumber;

        try {

            String[] projection = {
                    "phone_number", "subscription_date",
                    "subscription_expiry_date"
            };

            String selection = "id = ?";
            String[] selectionArgs = {"1"};

            Cursor cursor = contentResolver.query(DatabaseContract.ProfileTable.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor == null) {
                Log.e(getLogPrefix(), "Failed to query via " + DatabaseContract.ProfileTable.CONTENT_URI);
                return null;
            }

            if (cursor.getCount() < 1) {
                cursor.close();
                Log.w(getLogPrefix(), "Customer profile not set ..");
            } else {
                cursor.moveToFirst();
                phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
                subscriptionDate = cursor.getString(cursor.getColumnIndex("subscription_date"));
                subscriptionExpiryDate = cursor.getString(cursor.getColumnIndex("subscription_expiry_date"));

                cursor.close();
                customer = new JSONObject();
                customer.put("phone_number", phoneNumber);
                customer.put("subscription_date", subscriptionDate);
                customer.put("subscription_expiry_date", subscriptionExpiryDate);
            }
        }catch (Exception e) {
            Log.d(getLogPrefix(), e.toString());
        }

        return customer;
    }

    // Called for all valid requests
    public JSONObject getCustomerProfile(JSONObject jsonRequest, boolean apiRequest ) throws JSONException, SQLiteException {
        // Reads profile row id 1 like the no-argument version. When that gives nothing and
        // apiRequest is true, it fetches the profile online, stores it and reads it back. The API
        // path needs msisdn in jsonRequest. Returns null when neither the table nor the API yields
        // a profile.
        setLogPrefix("GetCustomer");

        JSONObject customer = null;

        // Starts true and is cleared only when the row is missing or the read throws. A null
        // cursor returns at once and never reaches the API fallback.
        boolean customerFoundInDB = true;
        String subscriptionDate;
        String subscriptionExpiryDate;
        String phoneNumber;

        try {

            String[] projection = {
                "phone_number", "subscription_date",
                "subscription_expiry_date"
            };

            String selection = "id = ?";
            String[] selectionArgs = {"1"};

            Cursor cursor = contentResolver.query(DatabaseContract.ProfileTable.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor == null) {
                Log.e(getLogPrefix(), "Failed to query via " + DatabaseContract.ProfileTable.CONTENT_URI);
                return null;
            }

            if (cursor.getCount() < 1) {
                cursor.close();
                Log.w(getLogPrefix(), "Customer profile not set ..");
                customer = null;
                customerFoundInDB = false;
            } else {
                cursor.moveToFirst();
                phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
                subscriptionDate = cursor.getString(cursor.getColumnIndex("subscription_date"));
                subscriptionExpiryDate = cursor.getString(cursor.getColumnIndex("subscription_expiry_date"));

                cursor.close();
                customer = new JSONObject();
                customer.put("phone_number", phoneNumber);
                customer.put("subscription_date", subscriptionDate);
                customer.put("subscription_expiry_date", subscriptionExpiryDate);
            }
        }catch (Exception e) {
            // An exception during the read counts as not found, so it also triggers the API
            // fallback below.
            customerFoundInDB = false;
            Log.d(getLogPrefix(), e.toString());
        }

        if( !customerFoundInDB && apiRequest ){
            // The fallback runs only when Util.DeviceIsOnline reports a connection. Offline, the
            // method returns the null customer.
            if( Util.DeviceIsOnline( context ) ){
                JSONObject apiCustomerResponse = getCustomerFromApi( jsonRequest );
                if( apiCustomerResponse != null ){
                    createCustomerProfile( apiCustomerResponse );
                    // The nested call passes false, so the recursion goes at most one level deep
                    // even if the fresh row still cannot be read.
                    return getCustomerProfile( jsonRequest, false );
                }
            }
        }

        return customer;
    }

    /**
     * Adds a content record with a zeroed placeholder as last_update_date. No check for an
     * existing row with the same code is made here, and getContentFromCode reads only the first
     * match.
     */
    public void createContentEntry( JSONObject content ) throws JSONException {
        ContentValues dbEntry = new ContentValues();
        dbEntry.put( "code", content.getString("code") );
        dbEntry.put( "version", content.getString("version") );
        dbEntry.put( "last_update_date", "0000-00-00 00:00:00" );

        contentResolver.insert(DatabaseContract.ContentTable.CONTENT_URI, dbEntry);

        Log.d( getLogPrefix(), "Created content entry \"" + content.getString("code") + "\" .." );
    }

    // Insert content into update table ..
    public void scheduleContentUpdate( JSONObject content ) throws JSONException {
        // All four keys are read before anything is deleted. A missing key therefore throws
        // JSONException and leaves the existing schedule untouched.
        String code = content.getString("code") ;
        // getInt also accepts numeric strings. The version is stored as an integer and parsed back
        // from text in getContentForUpdate.
        int version = content.getInt("version");
        String fileUrl = content.getString("url");
        String notice = content.getString("notice");

        String selection = "code = ?";
        String[] selectionArgs = { code };
        // Dropping any pending row for the same code first keeps this method to one scheduled
        // update per code; the latest call wins.
        contentResolver.delete( DatabaseContract.ContentUpdateTable.CONTENT_URI, selection, selectionArgs );

        ContentValues dbEntry = new ContentValues();
        dbEntry.put( "code", code );
        dbEntry.put( "version", version );
        dbEntry.put( "url", fileUrl );
        dbEntry.put( "notice", notice );

        contentResolver.insert( DatabaseContract.ContentUpdateTable.CONTENT_URI, dbEntry );

        Log.d( getLogPrefix(), "Scheduled content " + code + " (version " + version + ") for update from URL " + fileUrl + " .." );
    }

    // Returns non empty content update list .. or null
    public JSONArray getContentForUpdate() throws JSONException {

        // Lists every scheduled update as an object with code, integer version, url and notice.
        // Returns null when the table is empty or the query fails, never an empty array.
        String[] projection = {
            "code", "version",
            "url", "notice",
        };

        Cursor cursor = contentResolver.query( DatabaseContract.ContentUpdateTable.CONTENT_URI, projection, null, null , null );
        if( cursor == null ){
            Log.e( getLogPrefix() , "Failed to query via " + DatabaseContract.ContentUpdateTable.CONTENT_URI );
            return null;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();
            Log.d(getLogPrefix(), "No content scheduled for update .." );
            return null;
        }

        cursor.moveToFirst();

        JSONArray array = new JSONArray();
        do{

            String code = cursor.getString( cursor.getColumnIndex( "code" ) );
            String version = cursor.getString( cursor.getColumnIndex( "version" ) );
            String fileUrl    = cursor.getString( cursor.getColumnIndex( "url" ) );
            String notice   = cursor.getString( cursor.getColumnIndex( "notice" ) );
            JSONObject json = new JSONObject();
            json.put("code", code);
            // The version column comes back as text and is parsed to int; a non-numeric stored
            // value throws NumberFormatException.
            json.put("version", Integer.parseInt(version) );
            json.put("url", fileUrl );
            json.put("notice", notice );

            array.put( json );

        }while( cursor.moveToNext() );

        cursor.close();

        return array;
    }

    // Gets content identified by code sufficient for determining if to update content
    public JSONObject getContentFromCode( String code ) throws JSONException {

        // Returns code, integer version and lastUpdateDate for the first content row with this
        // code, or null when none exists. The output key is lastUpdateDate even though the column
        // is last_update_date.
        JSONObject json = null;

        String[] projection = {
            "code", "version",
            "last_update_date"
        };

        String selection = "code = ?";
        String[] selectionArgs = { code };

        Cursor cursor = contentResolver.query( DatabaseContract.ContentTable.CONTENT_URI, projection, selection, selectionArgs , null );
        if( cursor == null ){
            Log.e( getLogPrefix() , "Failed to query via " + DatabaseContract.ContentTable.CONTENT_URI );
            return null;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();
            Log.w( getLogPrefix() , "Content table has no entries" );
            return null;
        }

        cursor.moveToFirst();
        String version = cursor.getString( cursor.getColumnIndex( "version" ) );
        String lastUpdateDate    = cursor.getString( cursor.getColumnIndex( "last_update_date" ) );

        cursor.close();

        json = new JSONObject();
        json.put("code", code );
        json.put("version", Integer.parseInt(version) );
        json.put("lastUpdateDate", lastUpdateDate );

        return json;
    }

    // Gets all content sufficient for determining if to update content
    public JSONArray getSystemContent() throws JSONException {

        // Returns one object per content row, in the same shape as getContentFromCode. Returns
        // null when the table is empty or the query fails.
        String[] projection = {
            "code", "version",
            "last_update_date"
        };

        Cursor cursor = contentResolver.query( DatabaseContract.ContentTable.CONTENT_URI, projection, null, null , null );
        if( cursor == null ){
            Log.e( getLogPrefix() , "Failed to query via " + DatabaseContract.ContentUpdateTable.CONTENT_URI );
            return null;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();
            Log.d(getLogPrefix(), "No content found in database!" );
            return null;
        }

        cursor.moveToFirst();

        JSONArray jsonArray = new JSONArray();
        do{

            String code = cursor.getString( cursor.getColumnIndex( "code" ) );
            String version = cursor.getString( cursor.getColumnIndex( "version" ) );
            String lastUpdateDate    = cursor.getString( cursor.getColumnIndex( "last_update_date" ) );

            JSONObject json = new JSONObject();
            json.put("code", code );
            json.put("version", Integer.parseInt(version) );
            json.put("lastUpdateDate", lastUpdateDate );
            jsonArray.put( json );

        }while( cursor.moveToNext() );

        cursor.close();

        return jsonArray;
    }

    /**
     * Loads the profile, fetching it online if the table has none, and compares its expiry with
     * the current time. On expiry it refreshes the dates from the API once per request and checks
     * again. Every false return sets a popup response on jsonRequest first.
     */
    public boolean subscriptionValid(JSONObject jsonRequest ) throws JSONException {
        setLogPrefix("SubscriptionCheck");

        Log.d( getLogPrefix() ,"Checking " + jsonRequest.get("msisdn") + " subscription status .." );

        // Passing true lets a missing local profile be fetched and stored before the check.
        JSONObject customer = this.getCustomerProfile( jsonRequest, true );
        if( customer == null ){
            setPopupResponse( jsonRequest, "Account Profile", "Failed to get account profile" );
            return false;
        }

        String expiryTimeAsString = customer.getString("subscription_expiry_date");
        // The clock is divided down to whole seconds to compare with the Util.stringToTime result.
        // The subscription is valid only while the expiry is strictly later, so equal values count
        // as expired.
        long valid = Util.stringToTime( expiryTimeAsString );
        long currentTime = System.currentTimeMillis() / 1000;

        if( valid > currentTime ){
            Log.d( getLogPrefix() ,"Subscription valid up to " + expiryTimeAsString );
            return true;
        }

        Log.d( getLogPrefix() ,"Subscription Expired on " + expiryTimeAsString );

        // Maybe user just subscribed .. get profile from api ONCE
        if( Util.DeviceIsOnline( context ) ){
            // The __retried marker limits the refresh to one API call: the recursive call sees the
            // marker and goes straight to the failure path.
            if( !jsonRequest.has("__retried") ) {
                // Mark as retried so we have only one attempt
                jsonRequest.put("__retried", true);

                // get profile from api
                JSONObject apiCustomer = getCustomerFromApi( jsonRequest );

                if( apiCustomer != null ){
                    // Only the two subscription dates are copied into profile row id 1 before the
                    // recursive check reads them again.
                    updateCustomerSubscription( apiCustomer );

                    // now, try to validate the subscription
                    return subscriptionValid( jsonRequest );
                }
            }
        }

        // The marker is removed before failing so the same request object can be checked again
        // later. A successful retry returns true with the marker still set.
        if( jsonRequest.has( "__retried") ){
            jsonRequest.remove( "__retried" );
        }

        setPopupResponse( jsonRequest, Util.NotSubscribedTitle(), Util.NotSubscribedMessage( context ) );

        return false;
    }

    /**
     * Routes a request by its api name. Six APIs need a valid subscription. When that check fails,
     * subscriptionValid has already put a popup response, so true is returned to signal that a
     * reply is ready. Otherwise the name maps to an index and the matching handler fills response.
     * Unknown names return false with no response set.
     */
    public boolean executeRequest(JSONObject jsonRequest ) throws JSONException {
        setLogPrefix("ExecuteRequest");

        String apiName = jsonRequest.getString("api");
        Log.d( getLogPrefix(), "Running " + apiName + " request on Local database .." );

        // Check subscription status ..
        switch ( apiName ){
        // These APIs run without a subscription check.
        case "about":
        case "liststudents":
        case "deletestudents":
        case "registerstudent":
        case "getformdata":
        case "studyperformance":
        case "study":

            break;

        // These APIs may reach the network through subscriptionValid, including its single refresh
        // from the API.
        case "namemeaning":
        case "searchword":
        case "searchcareer":
        case "translateword":
        case "startstudy":
        case "facts":

            // Some chance user just subscribed and profile already part of database before
            // subscription ... might just hit the api here ..
            if( !this.subscriptionValid( jsonRequest ) )  return true;

            break;

        default:
            break;
        }

        int request = 4;

        // Every case assigns request, so any name not listed falls to -1 and reaches the empty
        // default below.
        switch ( apiName ){
            case "namemeaning":
                request = 0;
                break;

            case "searchword":
                request = 1;
                break;

            case "about":
                request = 2;
                break;

            case "searchcareer":
                request = 3;
                break;

            case "facts":
                request = 4;
                break;

            case "translateword":
                request = 5;
                break;

            case "registerstudent":
                request = 6;
                break;

            case "liststudents":
                request = 7;
                break;

            case "deletestudents":
                request = 8;
                break;

            case "startstudy":
                request = 9;
                break;

            case "study":
                request = 10;
                break;

            case "studyperformance":
                request = 11;
                break;

            case "getformdata":
                request = 12;
                break;

            default:
                request = -1;
        }

        boolean response = false;

        switch( request ){
            case 0:
                response = searchName(jsonRequest );
                break;

            case 1:
                response = searchDictionary(jsonRequest );
                break;

            case 2:
                response = searchAbout(jsonRequest );
                break;

            case 3:
                response = searchCareer(jsonRequest );
                break;

            case 4:
                response = getFact(jsonRequest );
                break;

            case 5:
                response = translateWord(jsonRequest );
                break;

            case 6:
                response = registerStudent(jsonRequest );
                break;

            case 7:
                response = listStudents(jsonRequest );
                break;

            case 8:
                response = deleteStudents( jsonRequest );
                break;

            case 9:
                response = startStudy( jsonRequest );
                break;

            case 10:
                response = study( jsonRequest );
                break;

            case 11:
                response = studyPerformance( jsonRequest );
                break;

            case 12:
                response = getFormData( jsonRequest );
                break;

            default:
                break;
        }

        // The handler's flag is returned as it is. Most handlers return true whenever they have
        // put a response, error popups included.
        return response;
    }

    public boolean getFormData(JSONObject principalRequest ) throws JSONException {
        // Handles a batch of sub-requests in requests. Only getstudents is recognised, and each
        // answer {index, data} is appended to one shared array stored as response. Unknown api
        // names are skipped. Returns true only if at least one sub-request was answered.
        JSONArray apiRequests = principalRequest.getJSONArray("requests");
        int count = apiRequests.length();
        JSONArray requestResponses = new JSONArray();

        for( int i=0; i< count; i++ ){
            JSONObject request = apiRequests.getJSONObject( i );

            int requestToGet = -1;
            String api = request.getString("api");

            switch (api){
                case "getstudents":
                    requestToGet = 0;
                    break;

                default:
                    requestToGet = -1;
            }

            JSONObject requestResponse;

            switch (requestToGet){

                case 0:

                    requestResponse = new JSONObject();
                    // The caller's index is echoed back so replies can be matched to sub-requests;
                    // it must be an int or getInt throws.
                    requestResponse.put("index", request.getInt("index") );
                    requestResponse.put("data", getStudents( request ) );
                    requestResponses.put( requestResponse );
                    // Putting the same array again on each match does no harm, and it makes
                    // response present as soon as any sub-request succeeds.
                    principalRequest.put( "response", requestResponses );

                    break;

                default:
                    break;
            }
        }

        return principalRequest.has("response");
    }

    private JSONArray getStudents(JSONObject request) throws JSONException {
        // Builds radio options {number, label} from students that are not soft-deleted, with
        // number set to the row's _id. An optional default entry comes first; when defaultvalue is
        // present, defaultlabel must be too. On a failed or empty query the list holds only that
        // default entry, or nothing.
        setLogPrefix("GetStudents");
        JSONArray menu = new JSONArray();

        if( request.has("defaultvalue")){
            // Insert default entry
            JSONObject defaultOption = new JSONObject();
            defaultOption.put("number", request.getString("defaultvalue"));
            defaultOption.put("label", request.getString("defaultlabel"));
            defaultOption.put("default", true);
            menu.put( defaultOption );
        }

        String[] columns = { "_id", "names", "class", "school" };

        // Filter by student class?
        String selection = "deleted=0";
        String[] selectionArgs = null;

        // The class filter is appended with a placeholder, so the class code is bound as an
        // argument and joined to the deleted=0 test by AND.
        if( request.has("classcode") ){

            selection += " AND class = ?" ;

            selectionArgs = new String[]{
                request.getString("classcode")
            };
        }

        Cursor cursor = contentResolver.query( DatabaseContract.StudentTable.CONTENT_URI, columns, selection, selectionArgs , null );
        if( cursor == null ){
            Log.e( getLogPrefix() , "Failed to query via " + DatabaseContract.StudentTable.CONTENT_URI );
            return menu; // send what we got ..
        }

        if( cursor.getCount() < 1){
            cursor.close();
            Log.d( getLogPrefix() , "Got no students .." );
            return menu; // send what we got ..
        }

        cursor.moveToFirst();

        do{

            int studentId = cursor.getInt( cursor.getColumnIndex( "_id" ));
            String names = cursor.getString( cursor.getColumnIndex( "names" ));

            JSONObject student = new JSONObject();
            student.put("number", studentId );
            student.put("label", names );
            menu.put( student );

        }while( cursor.moveToNext() );

        cursor.close();

        return menu;
    }

    // Gets all identifiers of students ..
    private boolean getStudentIds(JSONObject json ) throws JSONException {
        // Puts every student _id under ids, soft-deleted ones included. Returns false only when
        // the query fails, after setting error. An empty table returns true without adding ids,
        // and getStudentsForSync then supplies an empty array.
        setLogPrefix("GetStudentsIds");

        String[] columns = { "_id" };

        Cursor cursor = contentResolver.query( DatabaseContract.StudentTable.CONTENT_URI, columns, null, null , null );
        if( cursor == null ){
            json.put("error", "Failed to query");
            Log.e( getLogPrefix() , "Failed to query via " + DatabaseContract.StudentTable.CONTENT_URI );
            return false;
        }

        if( cursor.getCount() < 1){
            cursor.close();
            Log.d( getLogPrefix() , "Got no students .." );
            return true;
        }

        cursor.moveToFirst();

        JSONArray ids = new JSONArray();
        do{

            int studentId = cursor.getInt( cursor.getColumnIndex( "_id" ));

            ids.put( studentId );

        }while( cursor.moveToNext() );

        cursor.close();

        json.put("ids", ids );

        return true;
    }

    public boolean startStudy( JSONObject request ) throws JSONException {
        // Fetches a question set from the provider, closes any running quiz, logs a new RUNNING
        // session, saves progress at index 0 and answers with the first question. With no
        // questions it shows a popup and returns before any session state changes. Requires class,
        // subject and a numeric student_number; a non-numeric value throws NumberFormatException.
        setLogPrefix("StartStudy");
        String classCode = request.getString("class");
        String subjectCode = request.getString("subject");
        String studentIdString = request.getString("student_number");
        int studentId = Integer.parseInt( studentIdString );
        // Negative numbers are clamped to 0, and 0 means no student. student_id is then left out
        // of the session row, so studyPerformance shows no student for it.
        if( studentId < 0 ) studentId = 0;

        Log.d( getLogPrefix() , "Starting " + classCode + " " + subjectCode + " Student ID " + studentId );

        Bundle bundle = new Bundle();
        bundle.putString("data", request.toString());
        // The provider call supplies the questions as a JSON array string under "questions". A
        // null bundle or an empty string means there are no questions, and the method ends here
        // before any session state changes.
        Bundle data = contentResolver.call( DatabaseContract.AUTHORITY_URI, "startStudySession", null, bundle );

        if( data == null || data.getString("questions").isEmpty() ){
            setPopupResponse( request, "No Questions", "The are no study questions at the moment. Please try again later" );
            return true;
        }

        // The questions text is parsed only after the emptiness check. Each question needs
        // question and an answers array of objects that carry answer.
        JSONArray questions = new JSONArray( data.getString("questions"));

        // Close forcefully any running session
        endRunningStudySession( "TERMINATED" );

        // Start new session
        String startTime = Util.getCurrentTimestamp();

        // Log Study Session
        ContentValues studySession = new ContentValues();
        // Any earlier RUNNING row has just been marked completed with reason TERMINATED. This new
        // row is then the only RUNNING one for getNewStudySession to find.
        studySession.put( "status", "RUNNING" );
        studySession.put( "class", request.getString("class") );
        studySession.put( "subject", request.getString("subject") );
        if( studentId > 0 ) studySession.put( "student_id", studentId );
        studySession.put( "max_questions", questions.length() );
        studySession.put( "start_time", startTime );
        studySession.put( "total_attempted", 0 );
        studySession.put( "total_correct", 0 );
        // end_reason starts as TERMINATED. completeStudySession overwrites it with
        // TESTSET_COMPLETED when the set is finished, and endRunningStudySession rewrites it when
        // a new quiz replaces this one.
        studySession.put( "end_reason", "TERMINATED" );

        contentResolver.insert( DatabaseContract.StudySessionTable.CONTENT_URI, studySession );

        // Get the new study
        JSONObject newStudySession = getNewStudySession( startTime );
        // The row id is not taken from the insert result. The new session is found again by its
        // RUNNING status and exact start time, and null here means it could not be read back.
        if( newStudySession == null ){
            Log.e( getLogPrefix(), "Failed to start study session" );
            setPopupResponse( request, "Failed to Start", "Failed to Start study session. Please try again" );
            return true;
        }

        // studentId is kept in the session JSON because completeStudySession reads it from there,
        // not from the session row.
        newStudySession.put("studentId", studentId );

        // Persist session
        createStudySessionSettings( newStudySession, questions );

        JSONObject response = new JSONObject();
        // Only the first question is shown here; studySendNextQuestion shows the rest.
        JSONObject oneQuestion = questions.getJSONObject( 0 );
        JSONArray answers = oneQuestion.getJSONArray("answers");

        int count = answers.length();
        JSONArray menu = new JSONArray();
        JSONObject option;

        for( int i=0; i< count; i++ ){
            JSONObject answer = answers.getJSONObject( i );
            option = new JSONObject();
            // Options are numbered from 1 by position. study() matches the submitted number
            // against each answer's option field, so those fields follow the same 1-based order
            // for a choice to be recognised.
            option.put("number", (i+1) );
            option.put("label", answer.getString("answer") );
            menu.put( option );
        }

        response.put( "prompt", true );
        response.put( "type", "radio" );
        response.put( "title", classCode + " " + subjectCode );
        response.put( "subtitle", "Question No 1" );
        response.put( "question", oneQuestion.getString("question") );
        response.put( "options", menu );
        response.put( "cancel_input", 0 );
        response.put( "submit_label", "Answer" );

        // The reply goes under response on the request itself, the same place every handler uses.
        request.put("response", response );

        return true;
    }

    /**
     * Keeps a single progress row, id 1, holding the session JSON, the whole question set and the
     * index of the question on screen. The old row is deleted first, so a new quiz always restarts
     * at index 0.
     */
    private void createStudySessionSettings( JSONObject session , JSONArray questions ) throws JSONException {

        // delete existing
        String whereClause = "id = ?";
        String[] whereArgs = {
            "1"
        };
        contentResolver.delete( DatabaseContract.StudyProgressTable.CONTENT_URI, whereClause, whereArgs );

        ContentValues settings = new ContentValues();
        settings.put( "id", 1 );
        settings.put( "progress_index", 0 );
        settings.put( "session", session.toString() );
        settings.put( "questions", questions.toString() );

        contentResolver.insert( DatabaseContract.StudyProgressTable.CONTENT_URI, settings );
    }

    /**
     * Returns {index, session, questions} from progress row id 1, or null when the query fails or
     * no quiz was started. Both stored texts are parsed back, so corrupt JSON throws
     * JSONException.
     */
    private JSONObject getStudySessionSettings() throws JSONException {
        String[] projection = {
            "session", "progress_index", "questions"
        };

        String whereClause = "id = ?";

        String[] whereArgs = {
            "1"
        };

        Cursor cursor = contentResolver.query(DatabaseContract.StudyProgressTable.CONTENT_URI, projection, whereClause, whereArgs, null);
        if (cursor == null) {
            Log.e(getLogPrefix(), "getStudySessionSettings; Failed to query via " + DatabaseContract.StudyProgressTable.CONTENT_URI);
            return null;
        }

        if ( cursor.getCount() < 1 ) {
            cursor.close();
            Log.e(getLogPrefix(), "getStudySessionSettings; Could not retrieve study session settings");
            return null;
        }

        cursor.moveToFirst();

        String sessionString = cursor.getString(cursor.getColumnIndex("session"));
        int currentIndex = cursor.getInt(cursor.getColumnIndex("progress_index"));
        String questionsString = cursor.getString(cursor.getColumnIndex("questions"));

        cursor.close();

        JSONObject settings = new JSONObject();
        settings.put("index", currentIndex);
        settings.put("session", new JSONObject( sessionString ) );
        settings.put("questions", new JSONArray( questionsString ) );

        return settings;
    }

    /**
     * Closes every RUNNING session row, not just one by id, and stamps each with the end time and
     * the given reason.
     */
    private void endRunningStudySession( String endReason ){

        ContentValues studySession = new ContentValues();
        studySession.put( "status", "COMPLETED" );
        studySession.put( "end_time", Util.getCurrentTimestamp() );
        studySession.put( "end_reason", endReason );

        String where = "status = ?" ;

        String[] args = {
            "RUNNING"
        };

        contentResolver.update( DatabaseContract.StudySessionTable.CONTENT_URI, studySession, where, args );
    }

    /**
     * Scores an answer for the current question or, with next, advances the quiz. Scoring updates
     * the counters kept in the session JSON and replies with the explanation. The counters are
     * created on the first answer, since startStudy's session JSON lacks them. Example:
     * attemptedCount 3 and correctCount 2 plus a correct answer become 4 and 3. An option that
     * matches no answer still counts as attempted and wrong.
     */
    public boolean study( JSONObject request ) throws JSONException {
        // A request that carries next only advances the quiz and records no answer.
        if( request.has("next") ){
            return studySendNextQuestion( request );
        }

        setLogPrefix("StudyProcessAnswer");
        JSONObject study = getStudySessionSettings();

        if( study == null ){
            setPopupResponse( request, "Request Error", "Failed to process request" );
            return true;
        }

        JSONObject session = study.getJSONObject("session");

        int currentIndex = study.getInt("index");
        JSONArray questions = study.getJSONArray("questions");
        // currentIndex is the question last shown, because studySendNextQuestion saves the index
        // it displays.
        JSONObject oneQuestion = questions.getJSONObject( currentIndex );

        JSONArray answers = oneQuestion.getJSONArray("answers");

        // answer must be an int. It is compared with each answer's option field, not with its
        // position.
        int selectedOption = request.getInt("answer");
        JSONObject selectedAnswer = null;
        boolean answerIsCorrect = false;

        // Look for the matching answer
        for( int i=0; i< answers.length(); i++ ){
            JSONObject answer = answers.getJSONObject( i );

            if( answer.getInt("option") == selectedOption ){
                selectedAnswer = answer;
                answerIsCorrect =  answer.getBoolean( "correct" );
                break;
            }
        }

        int attemptedQuestions = 1;
        int correctlyAnswered = 0;

        // The two counters are always written together below, so a present correctCount means
        // attemptedCount is present too.
        if( session.has("correctCount") ){
            correctlyAnswered = session.getInt("correctCount");
            if( answerIsCorrect ) correctlyAnswered += 1;

            attemptedQuestions = session.getInt("attemptedCount") + 1;
        }else{
            if( answerIsCorrect ) correctlyAnswered = 1;
        }

        session.put("attemptedCount", attemptedQuestions );
        session.put("correctCount", correctlyAnswered );

        // persist the session
        ContentValues studySession = new ContentValues();
        // Only the session column is rewritten and progress_index stays. Answering again without
        // next therefore scores the same question again and adds to both counters.
        studySession.put( "session", session.toString() );

        String where = "id = ?" ;

        String[] args = {
            "1"
        };

        contentResolver.update( DatabaseContract.StudyProgressTable.CONTENT_URI, studySession, where, args );

        String responseMatched;

        if( selectedAnswer == null ){
            responseMatched = "Response \"" + selectedOption + "\" to Question \"" + oneQuestion.getString("question") + " did not match any answer";
        }else{
            responseMatched = "Response \"" + selectedOption + "\" to Question \"" + oneQuestion.getString("question") + " \" matched answer \"" + selectedAnswer.getString("answer") + "\" (" + ( answerIsCorrect ? "CORRECT" : "INCORRECT" )  + ")";
        }

        Log.d( getLogPrefix(), responseMatched );
        Log.d( getLogPrefix(), "Update AttemptedQuestions=" + attemptedQuestions + " CorrectlyAnswered=" + correctlyAnswered + " .." );

        // respond
        String rawExplanation = oneQuestion.getString("answerNotes");
        String explanation = answerIsCorrect ? "CORRECT: " + rawExplanation : "INCORRECT: " + rawExplanation ;
        JSONObject response = new JSONObject();

        response.put("prompt", true );
        response.put("title", session.getString("class") + " " + session.getString("subject") );
        response.put("subtitle", "Explanation" );
        response.put("type", "dialog" );
        // org.json removes a key when put is given null, so the response ends up with no text key.
        response.put("text", null );
        response.put("notes", explanation );
        response.put("api", "study" );
        request.put("response", response );

        return true;
    }

    /**
     * Moves to the next question, or completes the quiz when the last one was already shown.
     * Example: five questions and saved index 2 show Question No 4 and save index 3. Saved index 4
     * equals the last index, so completeStudySession runs instead.
     */
    private boolean studySendNextQuestion(JSONObject request) throws JSONException {
        setLogPrefix("StudySendNextQuestion");
        Log.d( getLogPrefix(), "Getting next Question .." );

        JSONObject study = getStudySessionSettings();

        if( study == null ){
            setPopupResponse( request, "Request Error", "Failed to process request" );
            return true;
        }

        JSONObject session = study.getJSONObject("session");

        int currentIndex = study.getInt("index");
        JSONArray questions = study.getJSONArray("questions");

        int maxIndex = questions.length() - 1;
        if( currentIndex == maxIndex ){
            Log.d( getLogPrefix(), "Index=" + currentIndex + " Reached end of Question session .." );
            return completeStudySession( request, study );
        }

        currentIndex += 1 ;
        JSONObject question = questions.getJSONObject( currentIndex );

        JSONArray answers = question.getJSONArray("answers");

        int count = answers.length();
        JSONArray menu = new JSONArray();
        JSONObject option;

        for( int i=0; i< count; i++ ){
            JSONObject answer = answers.getJSONObject( i );
            option = new JSONObject();
            option.put("number", (i+1) );
            option.put("label", answer.getString("answer") );
            menu.put( option );
        }

        JSONObject response = new JSONObject();

        response.put( "prompt", true );
        response.put( "type", "radio" );
        response.put( "title", session.getString("class") + " " + session.getString("subject") );
        response.put( "subtitle", "Question No " + ( currentIndex + 1) );
        response.put( "question", question.getString("question") );
        response.put( "options", menu );
        response.put( "cancel_input", 0 );
        response.put( "submit_label", "Answer" );

        request.put("response", response );

        // Save progress
        ContentValues param = new ContentValues();
        // The new index is saved only after the response is built, so an exception while building
        // leaves the old index in place.
        param.put( "progress_index", currentIndex );

        String where = "id = ?" ;

        String[] args = {
            "1"
        };

        contentResolver.update( DatabaseContract.StudyProgressTable.CONTENT_URI, param, where, args );

        return true;
    }

    /**
     * Closes the session row with the final counters, logs every question of the set as attempted
     * and replies with a summary list. The counters are read with getInt, so they must exist,
     * which happens only after study() has scored at least one answer. Otherwise JSONException is
     * thrown before any row changes.
     */
    private boolean completeStudySession(JSONObject request, JSONObject study ) throws JSONException {
        setLogPrefix("CompleteStudySession");

        JSONObject session = study.getJSONObject("session");
        int correctlyAnswered  = session.getInt("correctCount");
        int totalQuestionsAttempted     = session.getInt("attemptedCount");
        int studentId       = session.getInt("studentId");
        String classCode    = session.getString("class");
        String subjectCode  = session.getString("subject");

        // Update Study log
        ContentValues studySession = new ContentValues();
        studySession.put( "status", "COMPLETED" );
        studySession.put( "end_reason", "TESTSET_COMPLETED" );
        studySession.put( "end_time", Util.getCurrentTimestamp() );
        studySession.put( "total_attempted" , totalQuestionsAttempted );
        studySession.put( "total_correct"   , correctlyAnswered );

        // The row is updated by the _id kept in the session JSON, not by its status.
        String where = "_id = ?" ;

        String[] args = {
            "" + session.getInt("id")
        };

        contentResolver.update( DatabaseContract.StudySessionTable.CONTENT_URI, studySession, where, args );

        // Test set completed ..
        int score = 0 ;
        if( totalQuestionsAttempted > 0 ){
            // The percentage is truncated toward zero. Example: 7 correct of 9 gives 77.77, stored
            // as 77. With nothing attempted the score stays 0 instead of dividing by zero.
            score = (int)( correctlyAnswered * 1.0 / totalQuestionsAttempted * 100 );
        }

        Log.d( getLogPrefix(), classCode + " " + subjectCode +" Test set completed. Score=" + score + "% Total Attempted=" + totalQuestionsAttempted + " Correctly Answered=" + correctlyAnswered + " .." );

        JSONArray questions = study.getJSONArray("questions");
        int count = questions.length();

        // Every question in the set is logged, including any not yet answered, and each must carry
        // an integer id.
        for( int i=0; i< count; i++ ){
            JSONObject question = questions.getJSONObject( i );

            // Log the attempted question
            ContentValues attempt = new ContentValues();
            attempt.put( "question_id", question.getInt("id") );
            contentResolver.insert( DatabaseContract.AttemptedQuestionTable.CONTENT_URI, attempt );
        }

        JSONArray data = new JSONArray();

        if( studentId > 0 ){
            JSONObject student = getStudentFromId( studentId );
            if( student != null ){
                // The student row is built with put, so the name is stored as given. The fixed
                // rows below are parsed from JSON text using org.json's lenient single-quoted
                // strings.
                JSONArray info = new JSONArray().put( "Student" ).put( student.getString("names") );
                data.put( info );
            }
        }

        String percentage = score + "%" ;
        JSONArray info = new JSONArray( "['Questions Attempted', " + totalQuestionsAttempted + "]");
        data.put( info );

        info = new JSONArray( "['Correctly Answered', " + correctlyAnswered + "]");
        data.put( info );

        info = new JSONArray( "['Score', '" + percentage + "']");
        data.put( info );

        JSONObject response = new JSONObject();

        JSONArray lists = new JSONArray();
        // The summary is wrapped in an outer array because list holds a list of lists, the same
        // shape studyPerformance returns.
        lists.put( data );

        response.put( "prompt", false );
        response.put( "title", classCode + " " + subjectCode );
        response.put( "subtitle", "Test Set Completed" );
        response.put( "list_item_type", "list" );
        response.put( "list", lists );
        request.put("response", response);

        return true;
    }

    // Shows list of all or particular student performance
    private boolean studyPerformance( JSONObject request ) throws JSONException {
        // Builds one summary list per study session: only that student's sessions when
        // student_number is above 0, otherwise all, capped at the 20 highest _id values. No
        // results or a failed query become popups and still return true. student_number must parse
        // as an int.
        setLogPrefix( "StudyPerformance" );
        JSONObject student = null;

        String studentIdString = request.getString("student_number");
        int studentId = Integer.parseInt( studentIdString );

        if( studentId > 0 ) {
            student = getStudentFromId( studentId );
        }

        String apiRequested = "Getting performance results" + ( student != null ? " for " + student.getString("names") : "" );
        Log.d( getLogPrefix(), apiRequested );

        String[] projection = {
            "student_id", "class",
            "subject", "start_time",
            "total_attempted", "total_correct"
        };

        String selection=null;
        String[] selectionArgs = null;

        if( studentId > 0 ){
            selection = "student_id = ?";
            selectionArgs = new String[]{
                 "" + studentId
            };
        }

        // Fetch most recent performance results
        String sortOrder = "_id DESC LIMIT 20";

        // The sort order text ends with LIMIT 20, which caps the result at the 20 rows with the
        // highest _id, newest ids first.
        Cursor cursor = contentResolver.query( DatabaseContract.StudySessionTable.CONTENT_URI, projection, selection, selectionArgs , sortOrder );
        if( cursor == null ) {
            Log.e(getLogPrefix(), "Failed to query via " + DatabaseContract.StudySessionTable.CONTENT_URI);
            setPopupResponse( request, "Request Failed", "Failed to get performance results" );
            return true;
        }

        if( cursor.getCount() < 1 ) {
            cursor.close();
            setPopupResponse( request, "No Results", "There are no performance results" + ( student != null ? " for " + student.getString("names") : "" ) );
            return true;
        }

        cursor.moveToFirst();

        JSONArray lists = new JSONArray();
        do{
            String startTime = cursor.getString( cursor.getColumnIndex( "start_time" ));
            String classCode = cursor.getString( cursor.getColumnIndex( "class" ));
            String subjectCode = cursor.getString( cursor.getColumnIndex( "subject" ));
            int correctlyAnswered = cursor.getInt( cursor.getColumnIndex( "total_correct" ) );
            int totalAttempted = cursor.getInt( cursor.getColumnIndex( "total_attempted" ));

            String studentLabel = null;

            if( student != null ){
                studentLabel = student.getString("names");
            }else {
                // Without a filter, each row looks up its own student. A null student_id, or a
                // student that cannot be found, leaves that row without a Student entry.
                boolean forStudent = !cursor.isNull( cursor.getColumnIndex( "student_id" ) );
                if ( forStudent ) {
                    JSONObject sessionStudent = getStudentFromId( cursor.getInt( cursor.getColumnIndex( "student_id" )) );
                    if( sessionStudent != null ){ // being super careful here ..
                        studentLabel = sessionStudent.getString("names");
                    }
                }
            }

            String dateAsString = null ;
            try {
                SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" , Locale.ENGLISH);
                Date parsedDate = format.parse(startTime);
                // Re-formats the stored timestamp as weekday, day, short month, year and 12-hour
                // time in English. A parse failure is logged and the Date row is left out.
                SimpleDateFormat theNewFormat = new SimpleDateFormat( "EEE, d MMM yyyy h:mm a", Locale.ENGLISH );
                dateAsString = theNewFormat.format(parsedDate) ; // format the date
            } catch (Exception e) {
                Log.e( getLogPrefix(), e.toString());
            }

            int score = 0;
            if( totalAttempted > 0 ){
                double dScore = correctlyAnswered * 1.0 / totalAttempted * 100;
                score       = (int) dScore ;

                // A percentage above 100 can only come from total_correct exceeding
                // total_attempted; it is logged and shown as 0. Example: 5 correct of 4 attempted
                // gives 125, which is shown as 0%.
                if( score > 100 ){
                    Log.w( getLogPrefix(), "Bizarre percentage " + dScore + "% Correctly Answered=" + correctlyAnswered + " Total Attempted=" + totalAttempted );
                    score = 0 ;
                }
            }

            JSONArray test = new JSONArray();

            if( dateAsString != null ) {
                JSONArray info = new JSONArray("['Date','" + dateAsString + "']");
                test.put(info);
            }

            JSONArray info = new JSONArray("['Class','" + classCode + "']");
            test.put( info );

            info = new JSONArray("['Subject','" + subjectCode + "']");
            test.put( info );

            if( studentLabel != null ){
                info = new JSONArray().put( "Student" ).put( studentLabel );
                test.put( info );
            }


            info = new JSONArray("['Total Questions','" + totalAttempted + "']");
            test.put( info );

            info = new JSONArray("['Correctly Answered','" + correctlyAnswered + "']");
            test.put( info );

            info = new JSONArray("['Score','" + score + "%']");
            test.put( info );

            lists.put( test );

        }while( cursor.moveToNext() );

        cursor.close();

        JSONObject response = new JSONObject();
        response.put( "prompt", false );
        response.put( "title", "Performance" );
        response.put( "subtitle", "Study Results" );
        response.put( "list_item_type", "list");
        response.put( "list", lists);
        request.put("response", response);

        return true;
    }

    /**
     * Returns names, class and school for the student row with this _id, soft-deleted rows
     * included. Returns null when the query fails or the id is unknown.
     */
    private JSONObject getStudentFromId(int studentId) throws JSONException {
        String[] projection = {
            "class", "names",
            "school"
        };

        String selection = "_id = ?";
        String[] selectionArgs = { "" + studentId };

        Cursor cursor = contentResolver.query( DatabaseContract.StudentTable.CONTENT_URI, projection, selection, selectionArgs , null );
        if( cursor == null ){
            Log.e( getLogPrefix() , "Failed to query via " + DatabaseContract.StudentTable.CONTENT_URI );
            return null;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();
            Log.e( getLogPrefix() , "Can not get student from ID " + studentId );
            return null;
        }

        cursor.moveToFirst();
        String names   = cursor.getString( cursor.getColumnIndex( "names" ) );

        String classCode    = cursor.getString( cursor.getColumnIndex( "class" ) );

        String school  = cursor.getString( cursor.getColumnIndex( "school" ) );

        cursor.close();

        JSONObject student = new JSONObject();
        student.put("names", names );
        student.put("class", classCode );
        student.put("school", school );

        return student;
    }

    /**
     * Finds the RUNNING session row with exactly this start_time and returns its id, class,
     * subject and startTime. startStudy uses it to learn the id of the row it has just inserted.
     */
    private JSONObject getNewStudySession(String startTime) throws JSONException {

        String[] projection = {
            "_id", "class",
            "subject", "start_time"
        };

        String selection = "";

        // Matching on both the status and the start_time string written moments earlier singles
        // out the new row.
        selection += "status = ? AND ";
        selection += "start_time = ?" ;

        String[] selectionArgs = {
            "RUNNING",
            startTime
        };

        Cursor cursor = contentResolver.query( DatabaseContract.StudySessionTable.CONTENT_URI, projection, selection, selectionArgs , null );
        if( cursor == null ){
            Log.e( getLogPrefix() , "getNewStudySession; Failed to query via " + DatabaseContract.StudySessionTable.CONTENT_URI );
            return null;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();
            Log.e( getLogPrefix() , "getNewStudySession; New session not found!" );
            return null;
        }

        cursor.moveToFirst();
        int sessionId   = cursor.getInt( cursor.getColumnIndex( "_id" ));
        String classCode = cursor.getString( cursor.getColumnIndex( "class" ));
        String subjectCode = cursor.getString( cursor.getColumnIndex( "subject" ));
        String start_time   = cursor.getString( cursor.getColumnIndex( "start_time" ));

        cursor.close();

        JSONObject session = new JSONObject();
        session.put("id", sessionId );
        session.put("class", classCode );
        session.put("subject", subjectCode );
        session.put("startTime", start_time );

        return session;
    }

    /**
     * Looks up careers by id when _id is present, or by a case-insensitive substring of career
     * otherwise. One match returns the full record as a text list, several return a radio list,
     * and none or a failure return a popup. Every path returns true. The career key is read first,
     * so it is required even in id mode.
     */
    private boolean searchCareer(JSONObject request) throws JSONException {
        setLogPrefix("SearchCareer");
        String career = request.getString("career");

        String[] columns = {
            "id", "career_name", "description",
            "subject_combinations", "compulsory_subjects",
            "study_period", "optional_subjects",
            "institutions"
        };

        String selection;
        String[] selectionArgs = new String[1];

        if( request.has("_id")){
            selection = "id = ?";
            selectionArgs[0] = request.getString("_id");
        }else{
            selection = "career_name LIKE ? COLLATE NOCASE";
            // Example: a career value of eng becomes the pattern %eng%, which matches any name
            // containing eng in any letter case.
            selectionArgs[0] = "%" + career + "%";
        }

        try {
            Cursor cursor = contentResolver.query( DatabaseContract.CareerGuidanceTable.CONTENT_URI, columns, selection, selectionArgs , null );
            if( cursor == null ){
                Log.e( getLogPrefix() , "Failed to query via " + DatabaseContract.CareerGuidanceTable.CONTENT_URI );
                setPopupErrorResponse( request , "Request has failed. Please try again." );
                return true;
            }

            int total = cursor.getCount();
            if( total < 1 ){
                cursor.close();
                Log.d( getLogPrefix(), "Search request \"" + career + "\" matched no careers .." );
                setPopupResponse( request, "No Careers Matched", "No careers matched. Please try again." );
                return true;
            }

            cursor.moveToFirst();

            // A single match, whether found by id or by substring, is shown in full without asking
            // the user to choose.
            if( total == 1 ){

                // Exact match
                Log.d( getLogPrefix(), "Career \"" + career + "\" matched exactly .." );
                String careerName = cursor.getString( cursor.getColumnIndex( "career_name" ));
                String description = cursor.getString( cursor.getColumnIndex( "description" ));
                String studyPeriod = cursor.getString( cursor.getColumnIndex( "study_period" ));
                String compulsorySubjects = cursor.getString( cursor.getColumnIndex( "compulsory_subjects" ));
                String subjectCombinations = cursor.getString( cursor.getColumnIndex( "subject_combinations" ));
                String optionalSubjects = cursor.getString( cursor.getColumnIndex( "optional_subjects" ));
                String institutions = cursor.getString( cursor.getColumnIndex( "institutions" ));

                cursor.close();

                JSONArray data = new JSONArray();
                // The list alternates a TITLE:: marker entry with its value, seven pairs in a
                // fixed order.
                data.put("TITLE::NAME OF CAREER");
                data.put( careerName );

                data.put("TITLE::DESCRIPTION");
                data.put( description );

                data.put("TITLE::STUDY PERIOD");
                data.put( studyPeriod );

                data.put("TITLE::COMPULSORY SUBJECTS");
                data.put( compulsorySubjects );

                data.put("TITLE::OPTIONAL SUBJECTS");
                data.put( optionalSubjects );

                data.put("TITLE::SUBJECT COMBINATIONS");
                data.put( subjectCombinations );

                data.put("TITLE::INSTITUTIONS OFFERING STUDIES");
                data.put( institutions );

                JSONObject response = new JSONObject();
                response.put("title", "Career Guidance");
                response.put("subtitle", "Career Guidance");
                response.put("prompt", false );
                response.put( "list_item_type", "text");
                response.put( "list", data);
                request.put("response", response );

                return true;
            }

            Log.d( getLogPrefix(), "Career \"" + career + "\" matched " + total + " entries .." );

            JSONArray menu = new JSONArray();
            int index = 0;

            // Options are numbered from 1 and carry the career id as text under id.
            do {
                index += 1;

                int careerId = cursor.getInt( cursor.getColumnIndex( "id" ));
                String name = cursor.getString( cursor.getColumnIndex( "career_name" ));

                JSONObject option = new JSONObject();
                option.put("number", index);
                option.put("label", name);
                option.put("id", Integer.toString( careerId ) );

                menu.put(option);
            } while( cursor.moveToNext() );

            cursor.close();

            JSONObject response = new JSONObject();
            response.put("prompt", true);
            response.put("title", "Career Guidance" );
            response.put("subtitle", "Choose Career" );
            response.put("type", "radio");
            response.put("menu_item_icon", "ic_copyright_24dp");
            response.put("submit_label", "Next");
            response.put("cancel_input", 0 );
            response.put("options", menu);
            response.put("total_matched", total );
            response.put("help_text", "Choose from the " + total + " careers below which match the career whose information you requested" );

            request.put( "response", response );

        } catch (Exception e) {
            Log.e( getLogPrefix(), e.toString());
            setPopupErrorResponse( request , "Request has failed. Please try again." );
            return true;
        }

        return true;
    }

    /**
     * Finds a name by exact, case-insensitive match and lists its meanings; exact_match is used
     * instead of name when given. With no exact match it falls back to searchNameMatches, which
     * searches with the name key, not exact_match. Returns true when a response was set; query
     * failures and exceptions put error and return false.
     */
    public boolean searchName( JSONObject json ) throws JSONException {
        setLogPrefix("SearchName");
        String name     = json.getString("name");
        if( json.has("exact_match") ){
            name = json.getString("exact_match");
        }

        String[] columns = { "id", "name", "gender" };

        try {
            String selection = "name = ? COLLATE NOCASE";
            String[] selectionArgs = { name };

            Cursor cursor = contentResolver.query( DatabaseContract.NamesTable.CONTENT_URI, columns, selection, selectionArgs , null );
            if( cursor == null ){
                // A failed query sets error and returns false, so executeRequest reports no
                // response.
                json.put( "error", "Failed to query via " + DatabaseContract.NamesTable.CONTENT_URI );
                return false;
            }

            if( cursor.getCount() < 1 ){
                cursor.close();

                return searchNameMatches( json );
            }

            Log.d( getLogPrefix(), "Name \"" + name + "\" matched .." );

            cursor.moveToFirst();

            // Only the first matching name row is used, and its id selects the meanings.
            String nameId = cursor.getString( cursor.getColumnIndex( "id" ));
            String nameInDb = cursor.getString( cursor.getColumnIndex( "name" ));

            cursor.close();

            String[] m_cols = new String[]{
                "meaning", "language_id"
            };

            String m_selection = "name_id = ?";
            String[] m_args = new String[]{ nameId  };

            Cursor m_cursor = contentResolver.query( DatabaseContract.NameMeaningTable.CONTENT_URI, m_cols, m_selection, m_args, null );
            if( m_cursor == null ){
                json.put( "error", "Failed to query via " + DatabaseContract.NameMeaningTable.CONTENT_URI );
                return false;
            }

            int total = m_cursor.getCount();
            // A known name with no meanings still counts as handled: a popup response is set and
            // true returned.
            if( total < 1 ){
                m_cursor.close();

                JSONObject response = new JSONObject();
                response.put( "title", "Meaning of Names" );
                response.put( "subtitle",  "Meaning" + " of " + name  );
                response.put( "prompt" , false );
                response.put( "popup" , true );
                response.put( "text" , "No meaning entries for " + name );

                json.put( "response", response );

                return true;
            }

            Log.d( getLogPrefix(), "Name \"" + name + "\" has " + total + " meaning(s) .." );

            JSONArray menu = new JSONArray();

            m_cursor.moveToFirst();

            do {
                String meaning = m_cursor.getString( m_cursor.getColumnIndex( "meaning" ));
                menu.put( meaning );
            } while( m_cursor.moveToNext() );

            m_cursor.close();

            JSONObject response = new JSONObject();
            response.put("prompt", false );
            response.put("title", "Meaning of Names" );
            response.put("subtitle", "Meaning" + " of " + nameInDb );
            response.put( "list", menu );
            response.put( "list_item_type", "text" );

            json.put("response", response );

        } catch (Exception e) {
            json.put("error",e.toString() );
        }

        return json.has("response");
    }

    // Gives possible list of names containing the searched name
    public boolean searchNameMatches(JSONObject json ) throws JSONException {
        // Lists names containing the searched text, ignoring case, as radio options numbered from
        // 0; no match gives a popup, and both cases return true. The loop leaves index equal to
        // the row count, so the help text shows the same number as total_matched.
        setLogPrefix("SearchNameMatches");
        String name     = json.getString("name");
        String[] columns = { "id", "name", "gender" };

        try {
            String selection = "name LIKE ? COLLATE NOCASE";
            String[] selectionArgs = { "%" + name + "%" };

            Cursor cursor = contentResolver.query( DatabaseContract.NamesTable.CONTENT_URI, columns, selection, selectionArgs , null );
            if( cursor == null ){
                json.put( "error", "Failed to query via " + DatabaseContract.NamesTable.CONTENT_URI );
                return false;
            }

            int total = cursor.getCount();
            if( total < 1 ){
                cursor.close();

                JSONObject response = new JSONObject();
                response.put( "title", "Meaning of Names" );
                response.put( "subtitle",  "Meaning" + " of " + "Name"  );
                response.put( "prompt" , false );
                response.put( "popup" , true );
                response.put( "text" , "No entry for name '" + name + "'. Please try again" );

                json.put( "response", response );

                return true;
            }

            Log.d( getLogPrefix(), "NAME \"" + name + "\" matched " + total + " names .." );

            JSONArray menu = new JSONArray();

            cursor.moveToFirst();
            int index = 0;

            do {
                String nameInDb = cursor.getString( cursor.getColumnIndex( "name" ));
                JSONObject option = new JSONObject();
                option.put("number", index );
                option.put("label", nameInDb );

                menu.put( option );
                index += 1;
            } while( cursor.moveToNext() );

            cursor.close();

            JSONObject response = new JSONObject();
            response.put( "title" , "Meaning of Names" );
            response.put( "subtitle", name + " " + "Matches");
            response.put( "prompt", true );
            response.put( "type", "radio" );
            response.put( "menu_item_icon", "ic_stop_24dp" );
            response.put( "submit_label", "Next" );
            response.put( "options", menu );
            response.put( "total_matched", total );
            response.put( "help_text", "Choose from the " + index + " names below which match the name you are searching for" );

            json.put("response", response );

        } catch (Exception e) {
            json.put("error",e.toString() );
        }

        return json.has("response");
    }

    /**
     * Looks up a word by exact, case-insensitive match within language and lists its meanings,
     * each followed by its examples; exact_match overrides word. With no exact match it falls back
     * to searchWordMatches, which uses the word key. Example: meaning A with examples x and y,
     * then meaning B, give the list A, Example: x, Example: y, B.
     */
    private boolean searchDictionary( JSONObject json ) throws JSONException {
        setLogPrefix("SearchWord");
        String word     = json.getString("word");

        if( json.has("exact_match") ){
            word     = json.getString("exact_match");
        }

        String[] columns = { "id", "word" };

        try {
            String selection = "";
            selection += "word = ? COLLATE NOCASE AND ";
            selection += "language_code = ?";

            // language must be present, and the word is matched only within that language code.
            String[] selectionArgs = {
                word ,
                json.getString("language")
            };

            Cursor cursor = contentResolver.query( DatabaseContract.WordTable.CONTENT_URI, columns, selection, selectionArgs , null );
            if( cursor == null ){
                json.put( "error", "Failed to query via " + DatabaseContract.WordTable.CONTENT_URI );
                return false;
            }

            if( cursor.getCount() < 1 ){
                cursor.close();

                // Search for closest matching words
                return searchWordMatches( json );
            }

            Log.d( getLogPrefix(), "Word \"" + word + "\" matched .." );

            cursor.moveToFirst();

            String wordId = cursor.getString( cursor.getColumnIndex( "id" ));

            String wordFromDB = cursor.getString( cursor.getColumnIndex( "word" ));

            cursor.close();

            String[] m_cols = new String[]{
                "id", "meaning"
            };

            String m_selection = "word_id = ?";
            String[] m_args = new String[]{ wordId  };

            Cursor m_cursor = contentResolver.query( DatabaseContract.WordMeaningTable.CONTENT_URI, m_cols, m_selection, m_args, null );
            if( m_cursor == null ){
                json.put( "error", "Failed to query via " + DatabaseContract.WordMeaningTable.CONTENT_URI );
                return false;
            }

            int total = m_cursor.getCount();
            if( total < 1 ){
                m_cursor.close();

                JSONObject response = new JSONObject();
                response.put( "title", "Dictionary" );
                response.put( "subtitle",  "Meaning" + " of " + word  );
                response.put( "prompt" , false );
                response.put( "popup" , true );
                response.put( "text" , "No meaning entries for " + word );

                json.put( "response", response );

                return true;
            }

            Log.d( getLogPrefix(), "WORD \"" + word + "\" has " + total + " meaning(s) .." );

            JSONArray menu = new JSONArray();

            m_cursor.moveToFirst();

            do {
                String meaningId = m_cursor.getString( m_cursor.getColumnIndex( "id" ));
                String meaning = m_cursor.getString( m_cursor.getColumnIndex( "meaning" ));
                menu.put( meaning );

                // Examples are fetched for each meaning while the meaning cursor stays open; a
                // null result adds nothing.
                JSONArray examples = getMeaningExamples( meaningId );
                if( examples != null ){
                    for( int i=0; i< examples.length(); i++ ){
                        menu.put( "Example: " + examples.getString( i ) );
                    }
                }

            } while( m_cursor.moveToNext() );

            m_cursor.close();

            JSONObject response = new JSONObject();
            response.put("prompt", false );
            response.put("title", "Dictionary" );
            response.put("subtitle", "Meaning" + " of " + wordFromDB );
            response.put( "list", menu );
            response.put( "list_item_type", "text" );

            json.put("response", response );

        } catch (Exception e) {
            json.put("error",e.toString() );
        }

        return json.has("response");
    }

    /**
     * Returns the example texts for one meaning. Returns null both when there are none and when
     * the query fails, and the caller treats the two alike.
     */
    private JSONArray getMeaningExamples(String meaningId ) throws JSONException {
        String[] projection = {
            "example"
        };

        String selection = "meaning_id = ?";
        String[] selectionArgs = { meaningId };

        Cursor cursor = contentResolver.query( DatabaseContract.WordMeaningExampleTable.CONTENT_URI, projection, selection, selectionArgs , null );
        if( cursor == null ){
            Log.e( getLogPrefix() , "Failed to query via " + DatabaseContract.WordMeaningExampleTable.CONTENT_URI );
            return null;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();
            return null;
        }

        JSONArray examples = new JSONArray();
        cursor.moveToFirst();

        do {
            String example = cursor.getString( cursor.getColumnIndex( "example" ) );
            examples.put( example );
        }while( cursor.moveToNext() );

        cursor.close();

        return examples;
    }

    private boolean searchWordMatches(JSONObject json) throws JSONException {
        // Lists words containing the text in the requested language as radio options numbered from
        // 0, with the submit label Search; no match gives a popup. Both cases return true, while a
        // failed query or an exception sets error and returns false.
        setLogPrefix("SEARCH_WORD_MATCHES");
        String word     = json.getString("word");

        String[] columns = { "id", "word" };

        try {

             String selection = "";
             selection += "word LIKE ? COLLATE NOCASE AND ";
             selection += "language_code = ?";
             String[] selectionArgs = {
                     "%" + word + "%" ,
                     json.getString("language")
             };

            Cursor cursor = contentResolver.query( DatabaseContract.WordTable.CONTENT_URI, columns, selection, selectionArgs , null );
            if( cursor == null ){
                json.put( "error", "Failed to query via " + DatabaseContract.WordTable.CONTENT_URI );
                return false;
            }

            int total = cursor.getCount();
            if( total < 1 ){
                cursor.close();

                JSONObject response = new JSONObject();
                response.put( "title", "Dictionary" );
                response.put( "subtitle",  "Meaning" + " of " + word  );
                response.put( "prompt" , false );
                response.put( "popup" , true );
                response.put( "text" , "No entry for word '" + word + "'" );

                json.put( "response", response );

                return true;
            }

            Log.d( getLogPrefix(), "WORD \"" + word + "\" matched " + total + " words .." );

            JSONArray menu = new JSONArray();

            cursor.moveToFirst();
            int index = 0;

            do {
                String wordInDb = cursor.getString( cursor.getColumnIndex( "word" ));

                JSONObject option = new JSONObject();
                option.put("number", index );
                option.put("label", wordInDb );

                menu.put( option );
                index += 1;
            } while( cursor.moveToNext() );

            cursor.close();

            JSONObject response = new JSONObject();
            response.put( "title" , "Dictionary" );
            response.put( "subtitle", word + " " + "Matches");
            response.put( "prompt", true );
            response.put( "type", "radio" );
            response.put( "menu_item_icon", "ic_stop_24dp" );
            response.put( "submit_label", "Search" );
            response.put( "options", menu );
            response.put( "total_matched", total );
            response.put( "help_text", "Choose from the " + index + " words below which match the word you are searching for" );

            json.put("response", response );

        } catch (Exception e) {
            json.put("error",e.toString() );
        }

        return json.has("response");
    }

    /**
     * Looks up a word by exact, case-insensitive text and language_code, both read from json, and
     * stores {id, word, language_code} under profile. Returns false without error when nothing
     * matches, and with error when the query fails; translateWord tells the two apart by that key.
     * An exception is logged and returns false without error, so it reads as not found.
     */
    private boolean getWord(JSONObject json ) throws JSONException {
        String[] columns = { "id", "word", "language_code" };

        try {
            String selection = "";
            selection += "word = ? COLLATE NOCASE";
            selection += " AND language_code = ?";
            String[] selectionArgs = {
                    json.getString("word"),
                    json.getString("language_code")
            };

            Cursor cursor = contentResolver.query( DatabaseContract.WordTable.CONTENT_URI, columns, selection, selectionArgs , null );
            if( cursor == null ){
                json.put( "error", "Failed to query via " + DatabaseContract.WordTable.CONTENT_URI );
                return false;
            }

            if( cursor.getCount() < 1 ){
                cursor.close();
                return false;
            }

            cursor.moveToFirst();
            String wordId = cursor.getString( cursor.getColumnIndex( "id" ));
            String word = cursor.getString( cursor.getColumnIndex( "word" ));
            String languageCode = cursor.getString( cursor.getColumnIndex( "language_code" ));

            cursor.close();

            JSONObject profile = new JSONObject();
            profile.put("id", wordId );
            profile.put("word", word );
            profile.put("language_code", languageCode );

            json.put("profile", profile );

        } catch (Exception e) {
            Log.e( getLogPrefix(), e.toString() );
            return false;
        }

        return true;
    }

    /**
     * Resolves json.id to its word and language_code and writes both into the same object. It
     * returns false with or without error on the same terms as getWord.
     */
    private boolean getWordFromId(JSONObject json ) throws JSONException {
        String[] columns = { "word", "language_code" };

        try {
            String selection = "id = ?";
            String[] selectionArgs = { json.getString("id") };

            Cursor cursor = contentResolver.query( DatabaseContract.WordTable.CONTENT_URI, columns, selection, selectionArgs , null );
            if( cursor == null ){
                json.put( "error", "Failed to query via " + DatabaseContract.WordTable.CONTENT_URI );
                return false;
            }

            if( cursor.getCount() < 1 ){
                cursor.close();
                return false;
            }

            cursor.moveToFirst();
            String word = cursor.getString( cursor.getColumnIndex( "word" ));
            String languageCode = cursor.getString( cursor.getColumnIndex( "language_code" ));

            cursor.close();

            json.put("word", word );
            json.put("language_code", languageCode );

        } catch (Exception e) {
            Log.e( getLogPrefix(), e.toString() );
            return false;
        }

        return true;
    }

    /**
     * Translates word from the from language into the to language. The word is first resolved in
     * from, then translation rows for that word, from and to are listed. With no rows and no
     * reverse key, the table is searched in the other direction instead. Not found and not
     * translated become popups that return true; query failures return false.
     */
    private boolean translateWord( JSONObject request) throws JSONException {
        setLogPrefix("TranslatedWord");
        String word     = request.getString("word");

        // getWord reads language_code, so from is copied under that key on the request itself.
        request.put("language_code",  request.getString("from") );
        if( !getWord( request ) ){
            // Without error the word is simply not in the table. With error the query failed, so a
            // failure popup is set and false returned.
            if( !request.has("error") ){
                setPopupResponse( request, "Word Not Found", "Word Not Found" , "Word " + word + " not found in " + request.getString("from") );
            }else{
                setPopupResponse( request, "Request Failed", "Request False" , "Request Please try again.");
                return false;
            }
            return true;
        }

        Log.d( getLogPrefix(), "Obtained profile for word \"" + word + "\" .." );
        JSONObject profile = request.getJSONObject("profile");

        String[] columns = { "translation_word_id", "to_language_code" };

        String selection;
        selection  = "";
        selection += "word_id = ? AND ";
        selection += "from_language_code = ? AND ";
        selection += "to_language_code = ? ";

        String[] selectionArgs = {
            profile.getString("id"),
            profile.getString("language_code"),
            request.getString("to")
        };

        Log.d( getLogPrefix(), "Searching translation, ID=" + profile.getString("id") + " Word=" + profile.getString("word") + " From Language=" + profile.getString("language_code") + " To Language=" + request.getString("to") );

        Cursor cursor = contentResolver.query( DatabaseContract.WordTranslationTable.CONTENT_URI, columns, selection, selectionArgs , null );
        if( cursor == null ){
            request.put( "error", "Failed to query via " + DatabaseContract.WordTranslationTable.CONTENT_URI );
            return false;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();

            // Nothing in this class sets the reverse key, so a caller that includes it skips the
            // reverse search.
            if( !request.has("reverse") ){
                Log.d( getLogPrefix(), "Word=" + request.getString("word") + " From=" + request.getString("from") + " To=" + request.getString("to") + " , Not matched. Attempting reverse translation .." );
                return translateWordReverse( request, profile );
            }

            setPopupResponse( request, "Word Not Translated", "Word Not Translated", "Translation for " + word + " not found" );

            return true;
        }

        cursor.moveToFirst();
        JSONArray translations = new JSONArray();
        do{

            String translatedWordIdentifier = cursor.getString( cursor.getColumnIndex( "translation_word_id" ));
            cursor.getString( cursor.getColumnIndex( "to_language_code" ));

            JSONObject translatedWord = new JSONObject();
            translatedWord.put("id", translatedWordIdentifier);
            // A single translation id that cannot be resolved aborts the whole reply: the cursor
            // is closed and error set.
            if( !getWordFromId( translatedWord ) ){
                cursor.close();
                if( translatedWord.has("error") ){
                    request.put( "error", translatedWord.getString("error") );
                    return false;
                }

                request.put( "error", "Failed to get word from identifier" );
                return false;
            }

            translations.put( translatedWord.getString("word") );
        }while( cursor.moveToNext() );
        cursor.close();

        JSONObject response = new JSONObject();

        response.put("prompt", false );
        response.put("subtitle", profile.getString("word") + " in " + request.getString("to") );
        response.put("title", request.getString("from") + " To " + request.getString("to") );
        response.put( "list_item_type", "text" );
        response.put( "list", translations );
        request.put("response", response );

        return true;
    }

    /**
     * Searches translation rows stored the other way round: rows whose target is this word, whose
     * target language is from and whose source language is to. Their source words are returned as
     * the translations. Example: with only a row from word 12 in language B to word 7 in language
     * A, asking for word 7 from A to B finds 12 here. An empty result returns false with no
     * response and no error.
     */
    private boolean translateWordReverse(JSONObject json , JSONObject wordProfile) throws JSONException {
        setLogPrefix("TranslatedWordReverse");
        String[] columns = { "word_id", "translation_word_id", "to_language_code"  };

        String selection;
        selection  = "";
        selection += "translation_word_id = ? AND ";
        selection += "to_language_code = ? AND ";
        selection += "from_language_code = ? ";

        String[] selectionArgs = {
                wordProfile.getString("id"),
                json.getString("from"),
                json.getString("to")
        };

        Cursor cursor = contentResolver.query( DatabaseContract.WordTranslationTable.CONTENT_URI, columns, selection, selectionArgs , null );
        if( cursor == null ){
            json.put( "error", "Failed to query via " + DatabaseContract.WordTranslationTable.CONTENT_URI );
            return false;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();
            Log.d( getLogPrefix(), "Reverse translation go not results .." );
            return false;
        }

        cursor.moveToFirst();
        JSONArray translations = new JSONArray();
        do{

            String wordIdentifier = cursor.getString( cursor.getColumnIndex( "word_id" ));

            JSONObject wordObj = new JSONObject();
            wordObj.put("id", wordIdentifier);

            if( !getWordFromId( wordObj ) ){
                cursor.close();
                if( wordObj.has("error") ){
                    json.put( "error", wordObj.getString("error") );
                    return false;
                }

                json.put( "error", "Failed to get word from identifier" );
                return false;
            }

            translations.put( wordObj.getString("word") );
        }while( cursor.moveToNext() );

        cursor.close();

        JSONObject response = new JSONObject();

        response.put("prompt", false );
        response.put("title", json.getString("from") + " To " + json.getString("to") );
        response.put("subtitle", wordProfile.getString("word") + " in " + json.getString("to") );
        response.put( "list_item_type", "text" );
        response.put( "list", translations );
        json.put("response", response );

        Log.d( getLogPrefix(), "Reverse translation found word .." );

        return true;
    }

    /**
     * Lists the item text of every about row. An empty table returns false with neither response
     * nor error, and a query failure or exception sets error.
     */
    private boolean searchAbout(JSONObject json ) throws JSONException {
        setLogPrefix("About");
        String[] columns = { "item" };

        try {
            Cursor cursor = contentResolver.query( DatabaseContract.AboutTable.CONTENT_URI, columns, null, null , null );
            if( cursor == null ){
                json.put( "error", "Failed to query via " + DatabaseContract.AboutTable.CONTENT_URI );
                return false;
            }

            int total = cursor.getCount();

            if( total < 1 ){
                cursor.close();
                return false;
            }

            Log.d( getLogPrefix(), "Got " + total + " items .." );

            JSONArray menu = new JSONArray();

            cursor.moveToFirst();
            do{

                String abt = cursor.getString( cursor.getColumnIndex( "item" ));
                menu.put( abt );

            }while( cursor.moveToNext() );

            cursor.close();

            JSONObject response = new JSONObject();

            response.put("title", "About Mobile Class" );
            response.put("subtitle", "About Mobile Class" );
            response.put("prompt", false );
            response.put( "list", menu );
            response.put( "list_item_type", "text" );

            json.put("response", response );

        } catch (Exception e) {
            json.put("error",e.toString() );
        }

        return json.has("response");
    }

    /**
     * Lists students that are not soft-deleted. Without actions each entry is the text Names
     * (Class); with actions each entry is {id, value}, and the parsed actions are attached as a
     * dict list. A sync notice is added on top whenever unsynced or deleted rows exist.
     */
    private boolean listStudents( JSONObject request ) throws JSONException {
        setLogPrefix("ListStudents");

        String[] columns = { "_id", "names", "class", "school" };

        try {
            Cursor cursor = contentResolver.query( DatabaseContract.StudentTable.CONTENT_URI, columns, "deleted=0", null , null );
            if( cursor == null ){
                request.put( "error", "Failed to query via " + DatabaseContract.StudentTable.CONTENT_URI );
                return false;
            }

            int total = cursor.getCount();
            if( total < 1 ){
                cursor.close();
                Log.d( getLogPrefix() , "No students found in local database .." );
                setPopupResponse( request, "No Students" ,"No Students", "You do not have any students registered" );
                return true;
            }

            Log.d( getLogPrefix(), "Got " + total + " students .." );

            JSONArray menu = new JSONArray();
            JSONArray actions = getApiActions( request );
            // getApiActions returns either null or at least one action, so actionsCount is 0
            // exactly when actions is null, and the two branches below agree.
            int actionsCount = ( actions == null) ? 0 : actions.length() ;

            cursor.moveToFirst();
            do{
                int id = cursor.getInt( cursor.getColumnIndex( "_id" ));
                String names = cursor.getString( cursor.getColumnIndex( "names" ));
                String classCode = cursor.getString( cursor.getColumnIndex( "class" ));

                if( actionsCount == 0){
                    menu.put( names + " (" + classCode  + ")"  );
                }else{
                    JSONObject option = new JSONObject();
                    option.put("id", id );
                    option.put("value", names + " (" + classCode + ")" );
                    menu.put( option );
                }

            }while( cursor.moveToNext() );

            cursor.close();

            JSONObject response = new JSONObject();
            response.put("prompt", false );
            response.put("title", "Students" );
            response.put( "list", menu );

            if( actions == null ) {
                response.put( "subtitle", "Student List (" + total + ")" );
                response.put( "list_icon", "ic_person_24dp" );
                response.put( "list_item_type", "text" );
            }else{
                response.put( "subtitle", "Select Student(s)" );
                response.put( "list_icon", "ic_person_24dp" );
                response.put( "list_item_type", "dict" );
                response.put( "actions", actions );
            }

            // getUnsyncedStudents gives -1 when its query fails, which fails this test, so the
            // notice is simply left out.
            if( getUnsyncedStudents() > 0 ){
                JSONArray topActions = new JSONArray();
                JSONObject action = new JSONObject();

                action.put("notice", "You have some student changes that need to be saved your online account. Tap below to have them saved");
                action.put("button", new JSONObject("{'label': 'TAP TO SYNC', 'action': 'syncstudents'}"));

                topActions.put( action );
                response.put("top_actions", topActions );
            }

            request.put("response", response );

        } catch (Exception e) {
            request.put("error",e.toString() );
        }

        return request.has("response");
    }

    /**
     * Inserts the student with synced and deleted both 0. The row then appears in
     * getUnsyncedStudents and getStudentsForSync until it is synced. class, names and school are
     * all required, and both popup buttons run liststudents again.
     */
    private boolean registerStudent(JSONObject json ) throws JSONException {
        setLogPrefix("RegisterStudent");
        ContentValues student = new ContentValues();
        student.put( "class", json.getString("class"));
        student.put( "names", json.getString("names") );
        student.put( "school", json.getString("school") );
        student.put( "synced", "0");
        student.put( "deleted", "0");

        contentResolver.insert( DatabaseContract.StudentTable.CONTENT_URI, student );

        String msg = "Successfully registered student: " + json.getString("names") + ", " + json.getString("school") + " (" + json.getString("class") + ")" ;
        Log.d( getLogPrefix(), msg );

        JSONObject response = new JSONObject();
        response.put("prompt", false );
        response.put("popup", true );
        response.put("title", "Student Registered" );
        response.put("subtitle", "Student Registered" );
        response.put( "text", msg );
        response.put("oncancel", new JSONObject("{'action': 'execapi', 'api': 'liststudents'}") );
        response.put("onok", new JSONObject("{'action': 'execapi', 'api': 'liststudents'}") );

        json.put("response", response );

        return true;
    }

    /**
     * Soft-deletes each listed id by setting deleted to 1, keeping the row so getStudentsForSync
     * can report the deletion. It then passes the full id list to the provider's deleteStudents
     * call. The subtitle counts every requested id, while the list holds only the students
     * actually found.
     */
    private boolean deleteStudents( JSONObject json ) throws JSONException {
        setLogPrefix("DeleteStudents");
        JSONArray ids = json.getJSONArray("values");
        int total     = ids.length();

        String[] columns = { "_id", "names", "class", "school" };

        JSONArray deleted = new JSONArray();

        for( int i=0; i< total; i++ ){

            int id = ids.getInt( i );

            // Each id is looked up first to capture its name and class for the reply; an unknown
            // id is only logged and skipped.
            String selection = "_id = ?" ;
            String[] selectionArgs = { Integer.toString(id) };

            Cursor cursor = contentResolver.query( DatabaseContract.StudentTable.CONTENT_URI, columns, selection, selectionArgs , null );
            if( cursor == null ){
                Log.e( getLogPrefix(), "Failed to query via " + DatabaseContract.AboutTable.CONTENT_URI );
            }else {
                   if (cursor.getCount() < 1) {
                    cursor.close();
                    Log.w( getLogPrefix(), "Student with ID " + id + " NOT FOUND" );
                } else {
                        cursor.moveToFirst();

                        String names = cursor.getString(cursor.getColumnIndex("names"));
                        String classCode = cursor.getString(cursor.getColumnIndex("class"));

                        cursor.close();

                        deleted.put(names + " (" + classCode + ")");

                        ContentValues updateValues = new ContentValues();
                        updateValues.put("deleted", "1");
                        contentResolver.update(DatabaseContract.StudentTable.CONTENT_URI, updateValues, selection, selectionArgs);
                    }
            }
        }

        JSONObject response = new JSONObject();
        response.put("prompt", false );
        response.put("title", "Students" );
        response.put("subtitle", total + " Student" + (( total == 1) ? "" : "s" ) + " Deleted" );
        response.put( "list", deleted );
        response.put( "list_icon", "ic_person_24dp" );

        Bundle param = new Bundle();
        param.putString("ids", ids.toString() );
        // The provider call receives the ids as JSON text, including any that were not found.
        contentResolver.call( DatabaseContract.AUTHORITY_URI, "deleteStudents", null, param );

        json.put("response", response );

        return true;
    }

    /**
     * Picks one random fact not yet listed in accessed_fact, records it there and shows it as a
     * dialog. When every fact has been shown, the log is cleared and the lookup retried once.
     * Every path returns true.
     */
    private boolean getFact(JSONObject json ) throws JSONException {
        setLogPrefix("GetFact");

        String[] columns = {
                "id", "fact", "category"
        };

        // The subquery names the accessed_fact table directly, so facts already logged are left
        // out within the same query.
        String selection = "id NOT IN( SELECT fact_id FROM accessed_fact )";
        // Passed as the sort order, this shuffles the rows and keeps one.
        String order = " RANDOM() LIMIT 1";

        Cursor cursor = contentResolver.query( DatabaseContract.FactTable.CONTENT_URI, columns, selection, null , order );
        if( cursor == null ){
            Log.e(getLogPrefix(), "Failed to query via " + DatabaseContract.FactTable.CONTENT_URI);
            setPopupResponse( json, "Facts", "Failed to get facts. Please try again" );
            return true;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();
            Log.d(getLogPrefix(), "No amazing facts." );

            // seen all facts .. let us start again
            if( !json.has("retried") ) {
                // The retried marker on the request allows one reset. If the table is still empty
                // after clearing, there are no facts at all and a popup is shown; the marker stays
                // on the request afterwards.
                Log.w(getLogPrefix(), "Clearing Accessed Facts Logs .." );

                contentResolver.delete(DatabaseContract.AccessedFactTable.CONTENT_URI, null, null);
                json.put("retried", true);

                Log.d(getLogPrefix(), "Retrying get fact .." );

                return getFact(json); // reattempt once and only once
            }

            setPopupResponse(json, "No Facts", "No Facts available. Please try again later" );
            return true;
        }

        cursor.moveToFirst();

        int id = cursor.getInt( cursor.getColumnIndex( "id" ));
        String fact = cursor.getString( cursor.getColumnIndex( "fact" ));
        cursor.close();

        // Log accessed fact
        ContentValues value = new ContentValues();
        // Logging the id here keeps this fact out of later picks until the log is cleared.
        value.put( "fact_id", id );
        contentResolver.insert( DatabaseContract.AccessedFactTable.CONTENT_URI, value );

        // formulate response
        JSONObject response = new JSONObject();
        response.put("prompt", true );
        response.put("title", "Amazing Facts" );
        response.put("subtitle", "Fact" );
        response.put("type", "dialog" );
        response.put("notes", fact );
        response.put("api", "facts" );
        json.put("response", response );

        return true;
    }

    /**
     * Counts students never synced or soft-deleted, the same set getStudentsForSync uploads; -1
     * means the query failed.
     */
    private int getUnsyncedStudents(){

        Cursor cursor = contentResolver.query(DatabaseContract.StudentTable.CONTENT_URI, new String[]{"_id"}, "synced=0 OR deleted=1", null, null);
        if (cursor == null) {
            Log.e(getLogPrefix(), "Failed to query via " + DatabaseContract.StudentTable.CONTENT_URI);
            return -1;
        }

        int total = cursor.getCount();
        cursor.close();

        return total;
    }

    // Triggered by user to sync changes done locally on the cloud
    public void syncStudents( JSONObject json ) throws JSONException {
        // Hands the created and new arrays to the provider's syncStudents call as JSON text. A
        // missing key or any other exception is logged and nothing is sent.
        setLogPrefix("SyncStudents");

        try {
            JSONArray created = json.getJSONArray("created");
            JSONArray online  = json.getJSONArray("new");

            Log.d(getLogPrefix(), "Syncing " + created.length() + " students .." );

            Bundle param = new Bundle();
            param.putString("created", created.toString());
            param.putString("new", online.toString());
            contentResolver.call(DatabaseContract.AUTHORITY_URI, "syncStudents", null, param);
        } catch (Exception e ){
            Log.e(getLogPrefix(), e.toString() );
        }
    }

    // Gets all students for upload to the cloud
    public boolean getStudentsForSync(JSONObject json ) throws JSONException {

        // Fills ids with every student id, and students with the rows that are unsynced or
        // soft-deleted. Each student carries names, class_code, school, app_id and system_id, plus
        // delete true for deleted rows. Returns true on every path; a failed id read sets a popup
        // but the method carries on.
        if( !getStudentIds( json ) ){
            setPopupResponse( json, "Students Sync", "Failed to get student list. Please try again#" );
        }

        // Makes sure ids exists even when the table is empty or the id query failed.
        if( !json.has("ids")){
            json.put( "ids", new JSONArray() );
        }

        String[] projection = {
            "names", "class",
            "school", "system_id",
            "deleted", "_id"
        };

        // Get un-synced or deleted students only
        String selection = "synced=0 OR deleted=1";

        Cursor cursor = contentResolver.query( DatabaseContract.StudentTable.CONTENT_URI, projection, selection, null, null );
        if( cursor == null ){
            Log.e(getLogPrefix(), "Failed to query via " + DatabaseContract.StudentTable.CONTENT_URI);
            setPopupResponse( json, "Students Sync", "Failed to get student list. Please try again" );
            return true;
        }

        // Check if We have some students for uploading to the cloud
        int total = cursor.getCount();
        // With nothing to upload, students is left absent rather than set to an empty array.
        if( total < 1 ){
            cursor.close();
            return true;
        }

        Log.d( getLogPrefix(), "Got " + total + " students for syncing .." );

        cursor.moveToFirst();
        JSONArray newStudents = new JSONArray();
        do{

            int appId = cursor.getInt( cursor.getColumnIndex( "_id" ));
            String names         = cursor.getString( cursor.getColumnIndex( "names" ));
            String classCode     = cursor.getString( cursor.getColumnIndex( "class" ));
            String school        = cursor.getString( cursor.getColumnIndex( "school" ));
            int systemId         = cursor.getInt( cursor.getColumnIndex( "system_id" ));
            int deleted          = cursor.getInt( cursor.getColumnIndex( "deleted" ));

            JSONObject student = new JSONObject();
            student.put( "names", names );
            student.put( "class_code", classCode );
            student.put( "school", school );
            student.put( "app_id", appId );
            student.put( "system_id", systemId );

            if( deleted > 0 ){
                student.put("delete", true );
            }

            newStudents.put( student );

        }while( cursor.moveToNext() );

        cursor.close();

        json.put( "students" , newStudents );

        return true;
    }

    /**
     * Returns the logged fact ids, or null when the log is empty or the query fails.
     */
    private JSONArray getAccessedFacts(){

        Cursor cursor = contentResolver.query( DatabaseContract.AccessedFactTable.CONTENT_URI, new String[]{ "fact_id" }, null, null , null );
        if( cursor == null ){
            Log.e( getLogPrefix(), "Failed to query via " + DatabaseContract.AccessedFactTable.CONTENT_URI );
            return null;
        }

        if( cursor.getCount() < 1 ){
            cursor.close();
            return null;
        }

        cursor.moveToFirst();

        JSONArray facts = new JSONArray();

        do {
            int fact = cursor.getInt( cursor.getColumnIndex( "fact_id" ));
            facts.put( fact );

        }while( cursor.moveToNext() );

        cursor.close();

        return facts;
    }

    // Returns json array of local actions or null .. a json array means show these along with the lists returned
    private JSONArray getApiActions(JSONObject json ) throws JSONException {

        // Parses the actions string as comma-separated label:api pairs. Example:
        // Delete:deletestudents gives one object {label: Delete, api: deletestudents}. A part
        // without a colon throws index out of bounds, which is caught here, so the whole result
        // becomes null. Text after a second colon is ignored.
        try {
            // return null if array of actions is not set
            if( !json.has("actions") ) return null;

            JSONArray array = new JSONArray();
            String rawActions = json.getString("actions");
            String[] actions  = rawActions.split(",");

            for(int i = 0; i < actions.length; i++) {
                String[] actionParts = actions[i].split(":");

                JSONObject action = new JSONObject();
                action.put( "label", actionParts[0] );
                action.put( "api", actionParts[1] );
                array.put( action );
            }

            return array;
        } catch (Exception e) {
            Log.e(getLogPrefix(), e.toString());
        }

        return null;
    }

    /**
     * Replaces any response already on the request with a popup whose subtitle and text can
     * differ.
     */
    private void setPopupResponse( JSONObject request, String title, String shortMessage, String longMessage ) throws JSONException {
        JSONObject response = new JSONObject();
        response.put( "title", title );
        response.put( "subtitle", shortMessage );
        response.put( "prompt" , false );
        response.put( "popup" , true );
        response.put( "text" , longMessage );

        request.put( "response", response );
    }

    /**
     * Builds the same popup shape, reusing the title as the subtitle.
     */
    private void setPopupResponse( JSONObject request, String title, String message ) throws JSONException {
        JSONObject response = new JSONObject();
        response.put( "title", title );
        response.put( "subtitle", title );
        response.put( "prompt" , false );
        response.put( "popup" , true );
        response.put( "text" , message );

        request.put( "response", response );
    }

    /**
     * Builds a popup with the fixed Request Failed heading, used where a query error should still
     * produce a reply.
     */
    private void setPopupErrorResponse( JSONObject request, String message ) throws JSONException {
        JSONObject response = new JSONObject();
        response.put( "title", "Request Failed" );
        response.put( "subtitle", "Request Failed" );
        response.put( "prompt" , false );
        response.put( "popup" , true );
        response.put( "text" , message );

        request.put( "response", response );
    }

    /**
     * Every tag starts with MOC., and the name picks the section, so later log lines show which
     * entry point set the tag last.
     */
    private void setLogPrefix(String name){
        logPrefix = "MOC." + name ;
    }

    private String getLogPrefix(){
        return logPrefix ;
    }

    public JSONObject getCustomer(){

        return null;
    }
}
