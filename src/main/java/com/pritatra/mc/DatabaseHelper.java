/*
 * Creates the app's local SQLite schema and upgrades it from statements supplied by the server. On
 * first creation, onCreate drops every known table, recreates each one, and after several tables
 * runs that table's index statements from DatabaseContract. On a version rise, onUpgrade puts the
 * old and new versions and the open database handle into a JSONObject and starts UpgradeAsyncTask.
 * In the background, that task posts the versions through Http.submitRequest, parses the reply as
 * a JSON array of SQL strings, and hands the array to runUpgrade. runUpgrade executes the
 * statements inside one transaction. If any step fails, the task writes the old version back.
 */
package com.pritatra.mc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file. A fresh file
     * leads to onCreate, a higher number to onUpgrade, and a lower one to onDowngrade. The null
     * factory selects the default cursor.
     */
    public DatabaseHelper(Context context) {
        super(context, DatabaseContract.DATABASE_NAME, null, DatabaseContract.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.d(getLogPrefix(), "Running onCreate() ..");

        // Dropping first means every CREATE below starts from nothing, even when this runs on a
        // file that already holds these tables. IF EXISTS turns each drop into a no-op on a fresh
        // database.
        dropTables(db);


        // The UNIQUE code column allows at most one row per content code, so an insert that
        // repeats a code fails.
        db.execSQL("CREATE TABLE content" +
                "(code VARCHAR(128) UNIQUE," +
                "version INTEGER," +
                "last_update_date DATETIME)");


        db.execSQL("CREATE TABLE content_update" +
                "(code VARCHAR(128) UNIQUE," +
                "version INTEGER NOT NULL," +
                "url TEXT," +
                "notice TEXT)");

        // The UNIQUE phone_number column allows at most one session row per number.
        db.execSQL("CREATE TABLE session" +
                "(id INTEGER NOT NULL PRIMARY KEY," +
                "names TEXT," +
                "phone_number VARCHAR(128) UNIQUE, " +
                "start_date DATETIME," +
                "expiry_date DATETIME)");

        db.execSQL("CREATE TABLE profile" +
                "(id INTEGER PRIMARY KEY, " +
                "phone_number VARCHAR(128) NOT NULL," +
                "subscription_date DATETIME," +
                "subscription_expiry_date DATETIME)");

        db.execSQL("CREATE TABLE about" +
                "(id INTEGER NOT NULL PRIMARY KEY," +
                "item TEXT)");

        db.execSQL("CREATE TABLE dashboard" +
                "(id INTEGER NOT NULL PRIMARY KEY," +
                "menu TEXT)");

        db.execSQL("CREATE TABLE dashboard_item" +
                "(id INTEGER NOT NULL PRIMARY KEY," +
                "api VARCHAR(128) UNIQUE," +
                "data TEXT)");

        db.execSQL("CREATE TABLE name(" +
                "id INTEGER NOT NULL PRIMARY KEY, " +
                "name VARCHAR(128) NOT NULL UNIQUE, " +
                "gender VARCHAR(50) NOT NULL)");

        db.execSQL("CREATE TABLE name_synonym(" +
                "id INTEGER NOT NULL PRIMARY KEY, " +
                "name_id INTEGER NOT NULL, " +
                "synonym VARCHAR(128) NOT NULL)");

        db.execSQL("CREATE TABLE name_meaning(" +
                "id INTEGER NOT NULL PRIMARY KEY, " +
                "name_id INTEGER NOT NULL, " +
                "language_id INTEGER NOT NULL, " +
                "meaning TEXT NOT NULL)");

        // Each INDEXES entry is a complete SQL statement. These run only after the table they
        // index exists, because SQLite rejects an index on a missing table.
        for (int i = 0; i < DatabaseContract.NameMeaningTable.INDEXES.length; i++) {
            db.execSQL(DatabaseContract.NameMeaningTable.INDEXES[i]);
        }

        db.execSQL("CREATE TABLE word(" +
                "id INTEGER NOT NULL PRIMARY KEY, " +
                "language_code VARCHAR(30) NOT NULL, " +
                "word VARCHAR(128) NOT NULL, " +
                "english_translation VARCHAR(128) DEFAULT NULL)");

        db.execSQL("CREATE TABLE word_meaning(" +
                "id INTEGER NOT NULL PRIMARY KEY, " +
                "word_id INTEGER NOT NULL, " +
                "meaning TEXT NOT NULL)");

        for (int i = 0; i < DatabaseContract.WordMeaningTable.INDEXES.length; i++) {
            db.execSQL(DatabaseContract.WordMeaningTable.INDEXES[i]);
        }

        db.execSQL("CREATE TABLE word_meaning_example(" +
                "id INTEGER NOT NULL PRIMARY KEY, " +
                "meaning_id INTEGER NOT NULL, " +
                "example TEXT NOT NULL)");

        for (int i = 0; i < DatabaseContract.WordMeaningExampleTable.INDEXES.length; i++) {
            db.execSQL(DatabaseContract.WordMeaningExampleTable.INDEXES[i]);
        }

        db.execSQL("CREATE TABLE word_translation(" +
                "id INTEGER NOT NULL PRIMARY KEY, " +
                "word_id INTEGER NOT NULL, " +
                "from_language_code VARCHAR(30) NOT NULL, " +
                "translation_word_id INTEGER NOT NULL, " +
                "to_language_code VARCHAR(30) NOT NULL)");

        for (int i = 0; i < DatabaseContract.WordTranslationTable.INDEXES.length; i++) {
            db.execSQL(DatabaseContract.WordTranslationTable.INDEXES[i]);
        }


        db.execSQL("CREATE TABLE question(" +
                "id INTEGER NOT NULL PRIMARY KEY," +
                "class VARCHAR(50) NOT NULL," +
                "subject VARCHAR(50) NOT NULL," +
                "question TEXT," +
                "answer_type VARCHAR(50) NOT NULL," +
                "answer_notes TEXT)");

        for (int i = 0; i < DatabaseContract.QuestionTable.INDEXES.length; i++) {
            db.execSQL(DatabaseContract.QuestionTable.INDEXES[i]);
        }

        db.execSQL("CREATE TABLE answer_option(" +
                "id INTEGER NOT NULL PRIMARY KEY," +
                "question_id INTEGER NOT NULL," +
                "option INTEGER NOT NULL," +
                "answer TEXT," +
                "correct VARCHAR(50) NOT NULL)");

        for (int i = 0; i < DatabaseContract.AnswerOptionTable.INDEXES.length; i++) {
            db.execSQL(DatabaseContract.AnswerOptionTable.INDEXES[i]);
        }


        db.execSQL("CREATE TABLE attempted_question(" +
                "_id INTEGER NOT NULL PRIMARY KEY," +
                "question_id INTEGER NOT NULL)");

        for (int i = 0; i < DatabaseContract.AttemptedQuestionTable.INDEXES.length; i++) {
            db.execSQL(DatabaseContract.AttemptedQuestionTable.INDEXES[i]);
        }


        // AUTOINCREMENT keeps SQLite from reusing a deleted _id. system_id is UNIQUE but nullable,
        // and SQLite lets many rows hold NULL there. synced and deleted have no default, so every
        // insert must supply them.
        db.execSQL("CREATE TABLE student(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "system_id INTEGER NULL UNIQUE," +
                "class VARCHAR(50) NOT NULL," +
                "names VARCHAR(128) NOT NULL," +
                "school TEXT," +
                "synced INTEGER NOT NULL," +
                "deleted INTEGER NOT NULL)");

        for (int i = 0; i < DatabaseContract.StudentTable.INDEXES.length; i++) {
            db.execSQL(DatabaseContract.StudentTable.INDEXES[i]);
        }

        db.execSQL("CREATE TABLE study_progress(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "progress_index INTEGER NOT NULL," +
                "session TEXT," +
                "questions TEXT)");

        // end_reason and max_questions are NOT NULL with no default, so a row must carry both
        // values even when it is first inserted.
        db.execSQL("CREATE TABLE study_session(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "status VARCHAR(128) NOT NULL," +
                "class VARCHAR(50) NOT NULL," +
                "subject VARCHAR(50) NOT NULL," +
                "student_id INTEGER," +
                "max_questions INTEGER NOT NULL," +
                "start_time DATETIME," +
                "end_time DATETIME," +
                "end_reason VARCHAR(128) NOT NULL," +
                "total_attempted INTEGER," +
                "total_correct INTEGER)");

        for (int i = 0; i < DatabaseContract.StudySessionTable.INDEXES.length; i++) {
            db.execSQL(DatabaseContract.StudySessionTable.INDEXES[i]);
        }

        db.execSQL("CREATE TABLE career_guidance(" +
                "id INTEGER NOT NULL PRIMARY KEY," +
                "career_name VARCHAR(128) NOT NULL," +
                "description TEXT," +
                "study_period TEXT," +
                "compulsory_subjects TEXT," +
                "subject_combinations TEXT," +
                "optional_subjects TEXT," +
                "institutions TEXT)");

        for (int i = 0; i < DatabaseContract.CareerGuidanceTable.INDEXES.length; i++) {
            db.execSQL(DatabaseContract.CareerGuidanceTable.INDEXES[i]);
        }

        db.execSQL("CREATE TABLE fact(" +
                "id INTEGER NOT NULL PRIMARY KEY," +
                "fact TEXT," +
                "category VARCHAR(128) NOT NULL)");

        for (int i = 0; i < DatabaseContract.FactTable.INDEXES.length; i++) {
            db.execSQL(DatabaseContract.FactTable.INDEXES[i]);
        }

        db.execSQL("CREATE TABLE accessed_fact(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "fact_id INTEGER NOT NULL)");

        for (int i = 0; i < DatabaseContract.AccessedFactTable.INDEXES.length; i++) {
            db.execSQL(DatabaseContract.AccessedFactTable.INDEXES[i]);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.d(getLogPrefix(), "Running onUpgrade() for database version change from " + oldVersion + " to " + newVersion + " ..");

        try{
            JSONObject request = new JSONObject();
            request.put("api", "getupgrade");
            request.put("oldVersion", oldVersion);
            request.put("newVersion", newVersion);
            // The database handle travels inside the JSON object only to reach the task. It is
            // removed again before the request is posted. onUpgrade returns right after execute(),
            // so the upgrade statements run after this open call has finished.
            request.put("db", db);

            new UpgradeAsyncTask().execute(request);
        }
        catch(Exception e){
            Log.e(getLogPrefix(), e.toString());
        }

    }

    /**
     * An empty override replaces SQLiteOpenHelper's default downgrade handling, which throws.
     * Opening with a lower version therefore leaves the tables untouched.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Any table added to onCreate needs a drop here as well. Otherwise a later onCreate on the
     * same file fails with "table already exists". No foreign keys are declared, so the order of
     * drops does not matter.
     */
    private void dropTables(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS content");
        db.execSQL("DROP TABLE IF EXISTS content_update");
        db.execSQL("DROP TABLE IF EXISTS session");
        db.execSQL("DROP TABLE IF EXISTS profile");
        db.execSQL("DROP TABLE IF EXISTS dashboard");
        db.execSQL("DROP TABLE IF EXISTS dashboard_item");
        db.execSQL("DROP TABLE IF EXISTS name");
        db.execSQL("DROP TABLE IF EXISTS name_synonym");
        db.execSQL("DROP TABLE IF EXISTS name_meaning");
        db.execSQL("DROP TABLE IF EXISTS word");
        db.execSQL("DROP TABLE IF EXISTS word_meaning");
        db.execSQL("DROP TABLE IF EXISTS word_meaning_example");
        db.execSQL("DROP TABLE IF EXISTS word_translation");
        db.execSQL("DROP TABLE IF EXISTS question");
        db.execSQL("DROP TABLE IF EXISTS answer_option");
        db.execSQL("DROP TABLE IF EXISTS attempted_question");
        db.execSQL("DROP TABLE IF EXISTS student");
        db.execSQL("DROP TABLE IF EXISTS study_progress");
        db.execSQL("DROP TABLE IF EXISTS study_session");
        db.execSQL("DROP TABLE IF EXISTS career_guidance");
        db.execSQL("DROP TABLE IF EXISTS fact");
        db.execSQL("DROP TABLE IF EXISTS accessed_fact");
        db.execSQL("DROP TABLE IF EXISTS about");
    }

    /**
     * The class is an inner, non-static class, so it calls the outer helper's runUpgrade and
     * getLogPrefix. The String progress type and the Boolean result are not used by the empty
     * callbacks below.
     */
    private class UpgradeAsyncTask extends AsyncTask<JSONObject, String, Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... requests) {

            JSONObject request = null;
            SQLiteDatabase db = null;

            try{
                // Only the first request is read. Any further arguments passed to execute() are
                // ignored.
                request = requests[0];
                db = (SQLiteDatabase)request.get("db");
                // Removing the handle means only api, oldVersion and newVersion are serialized and
                // posted.
                request.remove("db");

                //http call to upgrade function in api
                if(!Http.submitRequest(request)) {
                    // When submitRequest fails, it stores its message under "error". Rethrowing
                    // that message sends control to the catch block, which resets the version.
                    throw new Exception(request.getString("error"));
                }

                // submitRequest has already checked that the reply starts with "{" or "[". An
                // object reply makes the JSONArray constructor throw, which lands in the catch. A
                // reply such as ["ALTER TABLE ...","CREATE INDEX ..."] yields two statements.
                String response = request.getString("response");

                    JSONArray statements = new JSONArray(response);

                    runUpgrade(db, statements);

            }
            catch(Exception e){
                Log.e(getLogPrefix(), e.toString());
                // The helper committed the new version before this task ran; the old one makes the
                // next open of the database try the upgrade again.
                db.setVersion(request.optInt("oldVersion"));
                // onPostExecute ignores the result, so false shows up only as the logged error and
                // the restored version.
                return false;
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(Boolean success) {

        }
    }

    /**
     * The statements run as one unit. If any statement throws, setTransactionSuccessful is skipped
     * and endTransaction rolls back the earlier statements. The exception then reaches
     * doInBackground, which restores the old version.
     */
    private void runUpgrade(SQLiteDatabase db, JSONArray statements) throws JSONException {

        db.beginTransaction();
        try {

            String statement;
            int size = statements.length();

            // Returning here still runs the finally block. An empty array ends the transaction
            // with no changes and counts as success for the task.
            if(size == 0) return;

            for (int i = 0; i < size; i++) {
                statement = statements.getString(i);
                Log.d(getLogPrefix(), "RUNNING > " + statement + " <");

                // execSQL runs a single statement, so each array element must hold exactly one SQL
                // statement.
                db.execSQL(statement);
            }

            db.setTransactionSuccessful();
        }
        catch(Exception e){
            Log.e(getLogPrefix(), e.toString());
            throw e;
        }
        finally{
            db.endTransaction();
        }

    }


    /**
     * This tag is shared by every log call in this helper and its task.
     */
    private String getLogPrefix() {
        return "MOC.DatabaseHelper";
    }
}
