/*
 * Exposes the app's SQLite tables through a content provider and runs the network and study tasks
 * invoked through call. GetTableFromUri maps content URIs to table names. The query, insert,
 * update and delete methods each open the database from the helper and act on that single table.
 * The call method dispatches to one of three tasks: a content sync that downloads gzipped SQL and
 * replays it in one transaction, a study-session builder that assembles unattempted questions with
 * their options as JSON, or a student sync that applies server results. The database field is
 * shared state: getQuestionAnswerOptions, getDoneQuestions and clearTableContents read it, so
 * their callers must set it first.
 */
package com.pritatra.mc;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncContentProvider extends ContentProvider {

    /**
     * Maps each path under the com.pritatra.mc.provider authority to a table's URI code. It is
     * filled once in the static block below. Any path not registered there matches NO_MATCH, which
     * GetTableFromUri turns into a null table name.
     */
    static final UriMatcher uriMatcher;
    private final String LOG_PREFIX = "MOC.ContentProvider";
    /**
     * Created in onCreate and used to open the database on every request; each method asks it for
     * a readable or writable database instead of keeping one open from startup.
     */
    private DatabaseHelper databaseHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.pritatra.mc.provider", "content", DatabaseContract.ContentTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "about", DatabaseContract.AboutTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "content_update", DatabaseContract.ContentUpdateTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "session", DatabaseContract.SessionTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "dashboard", DatabaseContract.DashboardTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "dashboard_item", DatabaseContract.DashboardItemTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "profile", DatabaseContract.ProfileTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "word", DatabaseContract.WordTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "word_meaning", DatabaseContract.WordMeaningTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "word_meaning_example", DatabaseContract.WordMeaningExampleTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "word_translation", DatabaseContract.WordTranslationTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "name", DatabaseContract.NamesTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "name_meaning", DatabaseContract.NameMeaningTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "question", DatabaseContract.QuestionTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "answer_option", DatabaseContract.AnswerOptionTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "attempted_question", DatabaseContract.AttemptedQuestionTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "student", DatabaseContract.StudentTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "study_session", DatabaseContract.StudySessionTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "study_progress", DatabaseContract.StudyProgressTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "career_guidance", DatabaseContract.CareerGuidanceTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "fact", DatabaseContract.FactTable.URI_CODE);
        uriMatcher.addURI("com.pritatra.mc.provider", "accessed_fact", DatabaseContract.AccessedFactTable.URI_CODE);
    }

    /**
     * Holds the database most recently opened by any method. The private helpers query through it,
     * so it must be assigned before getDoneQuestions, getQuestionAnswerOptions or
     * clearTableContents run.
     */
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; no database is requested until a call arrives. Returning
        // true reports the provider as loaded.
        this.databaseHelper = new DatabaseHelper(this.getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        String tableName = GetTableFromUri(uri);
        // An unregistered URI yields no table, so the query returns a null cursor rather than
        // throwing.
        if (tableName == null) {
            Log.e(LOG_PREFIX, "Could not match table name from " + uri);
            return null;
        }

        this.database = this.databaseHelper.getReadableDatabase();
        // No group-by or having clause is passed; the caller's projection, selection, arguments
        // and sort order go to SQLite unchanged.
        return this.database.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        String tableName = GetTableFromUri(uri);
        if (tableName == null) {
            Log.e(LOG_PREFIX, "Could not match table name from " + uri);
            return null;
        }

        this.database = this.databaseHelper.getWritableDatabase();
        // insertOrThrow raises an SQLException on a constraint or other insert failure instead of
        // returning -1, so that error reaches the caller.
        long insertId = database.insertOrThrow(tableName, "", values);
        if (insertId < 1) {
            Log.e(LOG_PREFIX, "Insert Failed. Insert ID = " + insertId);
        }
        // The new row ID is appended to the request URI, so an insert into .../student that
        // creates row 12 returns .../student/12.
        return ContentUris.withAppendedId(uri, insertId);
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        String tableName = GetTableFromUri(uri);
        if (tableName == null) {
            Log.e(LOG_PREFIX, "Could not match table name from " + uri);
            return 0;
        }

        this.database = this.databaseHelper.getWritableDatabase();
        // Returns the number of rows changed; a null selection updates every row of the table.
        return database.update(tableName, values, selection, selectionArgs);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        String tableName = GetTableFromUri(uri);
        if (tableName == null) {
            Log.e(LOG_PREFIX, "Could not match table name from " + uri);
            return 0;
        }

        this.database = this.databaseHelper.getWritableDatabase();
        // Returns the number of rows removed; a null selection deletes every row of the table.
        return database.delete(tableName, selection, selectionArgs);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = new Bundle();
        // Each method name selects one task. sync returns null even after it runs,
        // startStudySession returns the questions JSON text, syncStudents returns an empty bundle,
        // and any other name returns null.
        switch (method) {

            case "sync":
                this.runDataSync(extras);
                return null;

            case "startStudySession":
                JSONArray questions = this.startStudySession(extras);
                // When no questions could be built, the key is still present but holds an empty
                // string, so callers test for empty text rather than for a missing key.
                bundle.putString("questions", questions != null ? questions.toString() : "");
                break;

            case "syncStudents":
                this.syncStudents(extras);
                break;

            default:
                return null;
        }

        return bundle;
    }

    /**
     * Builds up to five questions for the class and subject given in the data JSON of extras,
     * skipping every question ID found in attempted_question. Each entry holds id, question,
     * answerNotes and its answers array. Returns null when the JSON is bad, when no questions
     * match, or when any chosen question has no answer options.
     */
    private JSONArray startStudySession(Bundle extras) {
        try {
            // Opened before the helper calls below, because getDoneQuestions and
            // getQuestionAnswerOptions query through this field.
            this.database = this.databaseHelper.getReadableDatabase();

            JSONObject params = new JSONObject(extras.getString("data"));
            JSONArray doneQuestions = getDoneQuestions();
            String grade = params.getString("class");
            String subject = params.getString("subject");
            String whereClause;
            String[] whereArgs = {grade, subject};
            // At most this many rows are fetched; the number is passed to SQLite as the LIMIT
            // text.
            int limit = 5;

            // A null result means no question has been attempted, so no exclusion is added.
            // Otherwise the IDs are joined with commas: attempts on 3, 7 and 9 give id NOT
            // IN(3,7,9).
            if (doneQuestions != null) {
                int doneLength = doneQuestions.length();
                String doneString = "";
                for (int i = 0;i < doneLength;i++) {
                    doneString += doneQuestions.getInt(i);
                    if (i < (doneLength - 1)) {
                        doneString += ",";
                    }
                }
                whereClause = "class = ? AND subject = ? AND id NOT IN(" + doneString + ")";
            } else {
                whereClause = "class = ? AND subject = ?";
            }

            String[] projection = { "id", "question", "answer_notes" };
            String limitString = String.valueOf(limit);

            Cursor cursor = this.database.query("question", projection, whereClause, whereArgs, null, null, null, limitString);
            if (cursor == null) {
                Log.e(LOG_PREFIX, "Got NULL cursor!");
                return null;
            }

            // No matching question yields null, which call turns into an empty questions string.
            if (cursor.getCount() < 1) {
                cursor.close();
                Log.w(LOG_PREFIX, "No " + grade + " " + subject + " Questions ..");
                return null;
            }

            JSONArray questions = new JSONArray();
            cursor.moveToFirst();

            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String question = cursor.getString(cursor.getColumnIndex("question"));
                String answerNotes = cursor.getString(cursor.getColumnIndex("answer_notes"));
                JSONObject questionObject = new JSONObject();
                questionObject.put("id", id);
                questionObject.put("question", question);
                questionObject.put("answerNotes", answerNotes);

                //  get question answer options
                JSONArray answerOptions = this.getQuestionAnswerOptions(id);
                // One question without options discards the whole batch, not just that question.
                if (answerOptions == null) {
                    cursor.close();
                    return null;
                }
                questionObject.put("answers", answerOptions);
                questions.put(questionObject);

            } while (cursor.moveToNext());
            cursor.close();
            return questions;

        } catch (Exception e) {
            Log.e(LOG_PREFIX, e.toString());
        }
        return null;
    }

    /**
     * Applies the server's reply to a student upload inside one transaction. The created array
     * pairs local row IDs (app_id) with server IDs and marks those rows synced. The new array
     * holds students created on the server, which are inserted as unsynced. Any exception skips
     * setTransactionSuccessful, so endTransaction rolls back every change made here.
     */
    private void syncStudents(Bundle extras) {
        SQLiteDatabase db = this.databaseHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            JSONArray created = new JSONArray(extras.getString("created"));
            int c_count = created.length();
            for (int i = 0;i < c_count;i++) {
                JSONObject record = created.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("synced", 1);
                values.put("system_id", record.getInt("system_id"));
                String selection = "_id = ?";
                // The local row is found by its _id, which the server returns as app_id.
                String selectionArgs[] = { record.getInt("app_id") + "" };
                db.update("student", values, selection, selectionArgs);
                Log.d(LOG_PREFIX, "Marked student " + record.getString("names") + " (System ID " + record.getInt("system_id") + ") as synced ..");
            }

            JSONArray newStudents = new JSONArray(extras.getString("new"));
            int n_count = newStudents.length();
            for (int i = 0;i < n_count;i++) {
                JSONObject record = newStudents.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("system_id", record.getInt("id"));
                values.put("names", record.getString("names"));
                values.put("class", record.getString("class_code"));
                values.put("school", record.getString("school"));
                // Rows arriving from the server start with synced and deleted set to 0.
                values.put("synced", "0");
                values.put("deleted", "0");
                long studentId = db.insert("student", null, values);
                // insert returns -1 on failure rather than throwing, so a failed row is only
                // logged and the loop continues.
                if (studentId > 0) {
                    Log.d(LOG_PREFIX, "Successfully created student System ID=" + record.getInt("id") + " Names=" + record.getString("names") + " Class=" + record.getString("class_code") + " School=" + record.getString("school"));
                } else {
                    Log.e(LOG_PREFIX, "FAILED to create student System ID=" + record.getInt("id") + " Names=" + record.getString("names") + " Class=" + record.getString("class_code") + " School=" + record.getString("school"));
                }
            }

            // Study sessions of students flagged as deleted are removed first. The subquery finds
            // those students by their flag, so deleting the student rows before this step would
            // leave their sessions behind.
            String study_session_s_where = "student_id IN (" + "SELECT _id FROM student WHERE deleted=1" + ")";
            db.delete("study_session", study_session_s_where, null);

            String student_s_where = "deleted=1";
            db.delete("student", student_s_where, null);

            // When the server returned neither created nor new records, every remaining student
            // row is marked synced.
            if (c_count == 0 && n_count == 0) {
                ContentValues values = new ContentValues();
                values.put("synced", "1");
                db.update("student", values, null, null);
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(LOG_PREFIX, e.toString());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the option, answer and correct columns for one question through the database field,
     * which the caller must have opened. The correct column becomes a boolean that is true only
     * for the exact text YES. Returns null when the question has no options or an error occurs.
     */
    private JSONArray getQuestionAnswerOptions(int questionId) {
        try {
            // A null order leaves the row order of the options to SQLite.
            String orderBy = null;
            String[] projection = { "option", "answer", "correct" };
            String whereClause = "question_id = ?";
            String[] whereArgs = {questionId + ""};

            Cursor cursor = this.database.query("answer_option", projection, whereClause, whereArgs, null, null, orderBy);
            if (cursor == null) {
                Log.e(LOG_PREFIX, "getQuestionAnswerOptions Got NULL cursor!");
                return null;
            }

            if (cursor.getCount() < 1) {
                cursor.close();
                Log.e(LOG_PREFIX, "getQuestionAnswerOptions Question with ID " + questionId + " has no answers ..");
                return null;
            }

            JSONArray answerOptions = new JSONArray();
            cursor.moveToFirst();

            do {
                int option = cursor.getInt(cursor.getColumnIndex("option"));
                String answer = cursor.getString(cursor.getColumnIndex("answer"));
                String correct = cursor.getString(cursor.getColumnIndex("correct"));
                JSONObject answerOption = new JSONObject();
                answerOption.put("option", option);
                answerOption.put("answer", answer);
                answerOption.put("correct", correct.equals("YES"));

                answerOptions.put(answerOption);

            } while (cursor.moveToNext());
            cursor.close();
            return answerOptions;

        } catch (Exception e) {
            Log.e(LOG_PREFIX, e.toString());
        }
        return null;
    }

    /**
     * Collects question_id from every attempted_question row, duplicates included, through the
     * database field. Returns null rather than an empty array when there are none, which
     * startStudySession reads as nothing to exclude.
     */
    private JSONArray getDoneQuestions() {
        try {
            String[] projection = { "question_id" };
            Cursor cursor = this.database.query("attempted_question", projection, null, null, null, null, null);
            if (cursor == null) {
                Log.e(LOG_PREFIX, "Got NULL cursor!");
                return null;
            }

            if (cursor.getCount() < 1) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();

            JSONArray doneQuestions = new JSONArray();
            do {
                int done = cursor.getInt(cursor.getColumnIndex("question_id"));
                doneQuestions.put(done);
            } while (cursor.moveToNext());
            cursor.close();
            return doneQuestions;

        } catch (Exception e) {
            Log.e(LOG_PREFIX, e.toString());
        }
        return null;
    }

    /**
     * Reads the content description JSON and the msisdn from extras and hands them to syncData. A
     * bad JSON string is only logged, so the caller gets no signal of failure.
     */
    private void runDataSync(Bundle extras) {
        try {

            JSONObject params = new JSONObject(extras.getString("content"));

            String msisdn = extras.getString("msisdn");
            this.syncData(msisdn, params);

        } catch (Exception e) {
            Log.e(LOG_PREFIX, "runDataSync ERROR -- " + e.toString());
        }
    }

    /**
     * Downloads one content set and replaces its tables inside a single transaction. params
     * supplies code, url, version and an optional push_id. The server's gzipped reply is read line
     * by line, and each line is executed as one SQL statement after the set's tables are cleared.
     * Only when every statement succeeds are the content_update rows for this code deleted, the
     * content version raised and the transaction marked successful. Otherwise endTransaction rolls
     * back the clearing and any statements already run.
     */
    private void syncData(String msisdn, JSONObject params) {
        boolean isSuccess = true;
        int count = 0;

        try {
            String contentCode = params.getString("code");
            String server_url = params.getString("url");
            int contentVersion = params.getInt("version");

            Log.d(LOG_PREFIX, "------- " + contentCode + " -------");

            //  open writable database
            SQLiteDatabase db = this.database = this.databaseHelper.getWritableDatabase();
            // The same database object is also stored in the field, because clearTableContents
            // works through the field and its deletes must join this transaction.
            db.beginTransaction();

            String statement = "";

            try {

                //  build post data
                JSONObject postData = new JSONObject();
                postData.put("api", "syncdb");
                postData.put("compress", true);
                postData.put("database", contentCode);
                postData.put("version", contentVersion);
                postData.put("msisdn", msisdn);
                postData.put("username", Settings.API_USERNAME);
                postData.put("password", Settings.API_PASSWORD);

                if (params.has("push_id")) {
                    postData.put("push_id", params.getInt("push_id"));
                    Log.d(LOG_PREFIX, "Posting sync request (Content Push ID " + params.getInt("push_id") + ") to " + server_url + " ..");
                } else {
                    Log.d(LOG_PREFIX, "Posting sync request to " + server_url + " ..");
                }

                URL url = new URL(server_url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // The gzip Accept-Encoding header and the compress flag both request a compressed
                // body. The reply is always read through GZIPInputStream, so an uncompressed body
                // throws an IOException and is counted as a failed sync.
                con.setRequestProperty("Accept-Encoding", "gzip");
                // Both read and connect timeouts are 90000 ms, that is, 90 seconds.
                con.setReadTimeout(90000);
                con.setConnectTimeout(90000);
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);

                OutputStream outputStream = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // The whole JSON body is written as UTF-8, and the stream is closed before the
                // response code is read.
                writer.write(postData.toString());
                writer.flush();
                writer.close();
                outputStream.close();

                //  check response code
                int responseCode = con.getResponseCode();
                // Any status other than 200 returns at once. The finally block still ends the
                // transaction without marking it successful, so nothing is committed.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(LOG_PREFIX, "syncData HTTP Response Code = " + responseCode + " for " + contentCode);
                    return;
                }

                //  read response
                GZIPInputStream gzipis = new GZIPInputStream(con.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(gzipis));
                Log.d(LOG_PREFIX, "Running SQL Queries..");

                //  clear table contents
                this.clearTableContents(contentCode);

                // Tables are cleared only after a 200 reply, and the deletes share the
                // transaction, so a later failure restores the rows. Each line must be one
                // complete statement. The first statement that fails sets isSuccess to false and
                // stops the loop, and count keeps how many ran before it.
                while ((statement = reader.readLine()) != null) {
                    try {
                        db.execSQL(statement);
                        count++;
                    } catch (Exception e) {
                        isSuccess = false;
                        Log.e(LOG_PREFIX, "SQL ERROR --\n-- " + e.toString() + " --\n" + statement);
                        break;
                    }
                }
                reader.close();

            } catch (Exception e) {
                // Network, stream and JSON errors land here; marking failure keeps the transaction
                // from being marked successful below.
                isSuccess = false;
                Log.e(LOG_PREFIX, "Network Error -- " + e.toString());
            }

            if (isSuccess) {
                if (count > 0) {
                    Log.d(LOG_PREFIX, "Sync Successful: " + count + " Queries run");
                } else {
                    Log.d(LOG_PREFIX, "Sync Successful but NO Queries run");
                }
            } else {
                Log.d(LOG_PREFIX, "Sync failed. " + count + " Queries run");
            }

            // The update request for this code is removed, and the content row gets the new
            // version and timestamp, through this provider's own delete and update before the
            // transaction is marked successful.
            if (isSuccess) {
                //  Delete update request
                Log.d(LOG_PREFIX, "Deleting update request ..");
                String selection = "code = ?";
                String selectionArgs[] = {contentCode};
                this.delete(DatabaseContract.ContentUpdateTable.CONTENT_URI, selection, selectionArgs);

                //  Update Content Version
                Log.d(LOG_PREFIX, "Updating content version to " + params.getInt("version") + " ..");
                ContentValues values = new ContentValues();
                values.put("version", params.getInt("version"));
                values.put("last_update_date", Util.getCurrentTimestamp());
                this.update(DatabaseContract.ContentTable.CONTENT_URI, values, "code = ?", new String[]{contentCode});

                db.setTransactionSuccessful();
            }

        } catch (Exception e) {
            Log.e(LOG_PREFIX, "syncData ERROR -- " + e.toString());
        } finally {
            // Ends the transaction on every path through the try; without the successful mark, it
            // rolls back.
            this.database.endTransaction();
        }
    }

    /**
     * Translates a matched URI code into its table name. An unmatched URI, or a code with no case
     * here, returns null, and every CRUD method then refuses the request.
     */
    private String GetTableFromUri(Uri uri) {
        String tableName = null;
        switch (this.uriMatcher.match(uri)) {
            case DatabaseContract.ContentTable.URI_CODE:
                tableName = "content";
                break;
            case DatabaseContract.AboutTable.URI_CODE:
                tableName = "about";
                break;
            case DatabaseContract.ContentUpdateTable.URI_CODE:
                tableName = "content_update";
                break;
            case DatabaseContract.SessionTable.URI_CODE:
                tableName = "session";
                break;
            case DatabaseContract.DashboardTable.URI_CODE:
                tableName = "dashboard";
                break;
            case DatabaseContract.DashboardItemTable.URI_CODE:
                tableName = "dashboard_item";
                break;
            case DatabaseContract.ProfileTable.URI_CODE:
                tableName = "profile";
                break;
            case DatabaseContract.WordTable.URI_CODE:
                tableName = "word";
                break;
            case DatabaseContract.WordMeaningTable.URI_CODE:
                tableName = "word_meaning";
                break;
            case DatabaseContract.WordMeaningExampleTable.URI_CODE:
                tableName = "word_meaning_example";
                break;
            case DatabaseContract.WordTranslationTable.URI_CODE:
                tableName = "word_translation";
                break;
            case DatabaseContract.NamesTable.URI_CODE:
                tableName = "name";
                break;
            case DatabaseContract.NameMeaningTable.URI_CODE:
                tableName = "name_meaning";
                break;
            case DatabaseContract.QuestionTable.URI_CODE:
                tableName = "question";
                break;
            case DatabaseContract.AnswerOptionTable.URI_CODE:
                tableName = "answer_option";
                break;
            case DatabaseContract.AttemptedQuestionTable.URI_CODE:
                tableName = "attempted_question";
                break;
            case DatabaseContract.CareerGuidanceTable.URI_CODE:
                tableName = "career_guidance";
                break;
            case DatabaseContract.StudentTable.URI_CODE:
                tableName = "student";
                break;
            case DatabaseContract.StudySessionTable.URI_CODE:
                tableName = "study_session";
                break;
            case DatabaseContract.StudyProgressTable.URI_CODE:
                tableName = "study_progress";
                break;
            case DatabaseContract.FactTable.URI_CODE:
                tableName = "fact";
                break;
            case DatabaseContract.AccessedFactTable.URI_CODE:
                tableName = "accessed_fact";
                break;
        }
        return tableName;
    }

    /**
     * Empties the tables that a content set replaces, using the database field, so it runs inside
     * syncData's transaction. A code with no case here deletes nothing, and the downloaded
     * statements are applied on top of the existing rows.
     */
    private void clearTableContents(String contentCode) {
        switch (contentCode) {

            case "DICTIONARY":

                this.database.execSQL("DELETE FROM word");
                this.database.execSQL("DELETE FROM word_meaning");
                this.database.execSQL("DELETE FROM word_meaning_example");
                this.database.execSQL("DELETE FROM word_translation");
                break;

            case "NAMES":
                this.database.execSQL("DELETE FROM name");
                this.database.execSQL("DELETE FROM name_synonym");
                this.database.execSQL("DELETE FROM name_meaning");
                break;

            case "QUESTIONS":
                this.database.execSQL("DELETE FROM question");
                this.database.execSQL("DELETE FROM answer_option");
                break;

            case "CAREERS":
                this.database.execSQL("DELETE FROM career_guidance");
                break;

            case "ABOUT":
                this.database.execSQL("DELETE FROM about");
                break;
        }
    }

}
