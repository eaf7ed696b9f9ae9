/*
 * Defines the SQLite schema and content URIs for MobileClass.db as constant strings and Uri
 * values. Shared column-type fragments and per-table URI codes at the top are combined inside each
 * nested table class. Each class builds a CREATE_TABLE_SQL and a DROP_TABLE_SQL, and some add a
 * clear or delete statement and an INDEXES array. Every CONTENT_URI is built by appending a table
 * path to AUTHORITY_URI. Index statements need their table to exist, so they belong after its
 * CREATE_TABLE_SQL; the drop statements use IF EXISTS and can run in any order.
 */
package com.pritatra.mc;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Final and holding only static members, it works as a namespace: callers read its constants
 * directly or through static imports, and it keeps no mutable state.
 */
public final class DatabaseContract {
    /**
     * The private constructor stops instances from being created, since every member is static.
     */
    private DatabaseContract() {}

    // Public fields are accessible by using import static
    public static final Uri AUTHORITY_URI = Uri.parse("content://com.pritatra.mc.provider");
    /**
     * Must match the authority part of AUTHORITY_URI above, because the two are written out
     * separately; changing one without the other leaves the content URIs built below pointing at a
     * different authority than this string names.
     */
    public static final String AUTHORITY = "com.pritatra.mc.provider";

    /**
     * Each type fragment starts with a space so it can be appended straight after a column name;
     * for example, ID_COL + INTEGER_TYPE_PK gives "id INTEGER NOT NULL PRIMARY KEY". The public
     * fragments can be used outside this class, the private ones only inside it.
     */
    public static final String INTEGER_TYPE = " INTEGER";
    /**
     * AUTOINCREMENT makes SQLite hand out ever-increasing rowids that are not reused after
     * deletes, tracking the highest value in the sqlite_sequence table. The plain INTEGER_TYPE_PK
     * takes max+1 instead, so deleting the row with the largest id lets that id be reused.
     */
    public static final String AUTO_INTEGER_TYPE_PK = " INTEGER PRIMARY KEY AUTOINCREMENT";
    public static final String INTEGER_TYPE_NOT_NULL = " INTEGER NOT NULL";
    /**
     * UNIQUE plus NOT NULL means every row needs a value and no two rows may share it; an insert
     * repeating a value fails with a constraint error unless a conflict algorithm such as replace
     * is requested.
     */
    public static final String INTEGER_TYPE_UNIQUE = " INTEGER NOT NULL UNIQUE";
    /**
     * A column declared INTEGER PRIMARY KEY becomes an alias for the table's rowid, so lookups by
     * it use the table's own b-tree rather than a separate index.
     */
    public static final String INTEGER_TYPE_PK = " INTEGER NOT NULL PRIMARY KEY";
    private static final String TEXT_TYPE = " TEXT";
    /**
     * SQLite does not enforce the length in VARCHAR(n): the column takes TEXT affinity and longer
     * strings are stored whole, so the 128 neither truncates nor rejects anything.
     */
    private static final String VARCHAR128 = " VARCHAR(128)";
    private static final String VARCHAR128_NOT_NULL = " VARCHAR(128) NOT NULL";
    /**
     * Nullable and UNIQUE: in SQLite several rows may hold NULL here, while a second row with the
     * same non-null value is rejected.
     */
    private static final String VARCHAR128_UNIQUE = " VARCHAR(128) UNIQUE";
    private static final String VARCHAR50 = " VARCHAR(50)";
    private static final String VARCHAR50_NOT_NULL = " VARCHAR(50) NOT NULL";
    /**
     * DATETIME is not a storage class in SQLite; such a column gets NUMERIC affinity, so dates are
     * kept as text, integers or reals depending on what the caller inserts, and sorting and
     * comparison follow that choice.
     */
    private static final String DATETIME_TYPE = " DATETIME";
    /**
     * Used only in StudySessionTable's statement, where it does the same job as the literal ","
     * used everywhere else.
     */
    private static final String COMMA_SEP = ",";
    public static final String DATABASE_NAME = "MobileClass.db";
    /**
     * If this value is passed to SQLiteOpenHelper, raising it makes the helper run its upgrade
     * callback on databases created with an older number.
     */
    public static final int DATABASE_VERSION = 1;

    //Table URI codes

    private static final int PROFILE_URI_CODE = 1;
    /**
     * Apart from DASHBOARD_ITEM_URI_CODE, the codes run 1 to 23 without gaps. All are distinct,
     * and they must stay so: each table republishes its code as URI_CODE, and two tables sharing a
     * code could not be told apart by it.
     */
    private static final int DASHBOARD_URI_CODE = 2;
    private static final int SESSION_URI_CODE = 3;
    private static final int WORD_URI_CODE = 4;
    private static final int WORD_MEANING_URI_CODE = 5;
    private static final int WORD_MEANING_EXAMPLE_URI_CODE = 6;
    private static final int WORD_TRANSLATION_URI_CODE = 7;
    private static final int NAME_URI_CODE = 8;
    private static final int NAME_SYNONYM_URI_CODE = 9;
    private static final int NAME_MEANING_URI_CODE = 10;
    private static final int CONTENT_URI_CODE = 11;
    private static final int CONTENT_UPDATE_URI_CODE = 12;
    private static final int QUESTION_URI_CODE = 13;
    private static final int ANSWER_URI_CODE = 14;
    private static final int ANSWERED_QUESTION_URI_CODE = 15;
    private static final int CAREER_GUIDANCE_URI_CODE = 16;
    private static final int STUDENT_URI_CODE = 17;
    private static final int STUDY_SESSION_URI_CODE = 18;
    private static final int STUDY_PROGRESS_URI_CODE = 19;
    private static final int FACT_URI_CODE = 20;
    private static final int ACCESSED_FACT_URI_CODE = 21;
    private static final int ABOUT_URI_CODE = 22;
    private static final int ONLINE_SYNCTASK_URI_CODE = 23;
    private static final int DASHBOARD_ITEM_URI_CODE = 2124;

    /**
     * Each nested table class is static and abstract, so it needs no outer instance and is never
     * instantiated. Implementing BaseColumns brings in the _ID and _COUNT names, though this
     * table's key column is "id", not _ID.
     */
    public static abstract class ProfileTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = PROFILE_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/profile");
        public static final String TABLE_NAME = "profile";
        public static final String ID_COL = "id";
        public static final String PHONE_NUMBER_COL = "phone_number";
        public static final String SUBSCRIPTION_DATE_COL = "subscription_date";
        public static final String SUBSCRIPTION_EXPIRY_DATE_COL = "subscription_expiry_date";
        /**
         * Expands to CREATE TABLE profile(id INTEGER PRIMARY KEY, phone_number VARCHAR(128) NOT
         * NULL,subscription_date DATETIME,subscription_expiry_date DATETIME). Only phone_number
         * must be supplied; both dates may be NULL.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + " INTEGER PRIMARY KEY"+", "+
                PHONE_NUMBER_COL + VARCHAR128_NOT_NULL +","+
                SUBSCRIPTION_DATE_COL + DATETIME_TYPE +","+
                SUBSCRIPTION_EXPIRY_DATE_COL + DATETIME_TYPE+")";
        /**
         * IF EXISTS turns the drop into a no-op when the table is absent, so it can run on a fresh
         * database or twice in a row without failing; SQLite removes the table's indexes along
         * with it.
         */
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
    }

    public static abstract class SessionTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = SESSION_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/session");
        public static final String TABLE_NAME = "session";
        public static final String ID_COL = "id";
        public static final String NAMES_COL = "names";
        public static final String PHONE_NUMBER_COL = "phone_number";
        public static final String START_DATE_COL = "start_date";
        public static final String EXPIRY_DATE_COL = "expiry_date";
        /**
         * phone_number is UNIQUE but nullable, so at most one session row may carry a given
         * number, while any number of rows may leave it NULL.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+","+
                NAMES_COL + TEXT_TYPE +","+
                PHONE_NUMBER_COL + VARCHAR128_UNIQUE +", "+
                START_DATE_COL + DATETIME_TYPE+","+
                EXPIRY_DATE_COL + DATETIME_TYPE+")";
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
    }

    public static abstract class DashboardTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = DASHBOARD_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/dashboard");
        public static final String TABLE_NAME = "dashboard";
        public static final String ID_COL = "id";
        public static final String MENU_COL = "menu";
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+","+
                MENU_COL + TEXT_TYPE +")";
        /**
         * A DELETE with no WHERE clause empties the table but keeps its schema. DROP_TABLE_SQL
         * instead removes the table, so CREATE_TABLE_SQL must run again before the table can be
         * used.
         */
        public static final String DELETE_ENTRY_SQL = "DELETE FROM "+TABLE_NAME;
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
    }

    public static abstract class DashboardItemTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = DASHBOARD_ITEM_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/dashboard_item");
        public static final String TABLE_NAME = "dashboard_item";
        public static final String ID_COL = "id";
        public static final String API_COL = "api";
        public static final String DATA_COL = "data";
        /**
         * api is UNIQUE, so each api string maps to at most one data row; an insert repeating an
         * api fails unless it is done as a replace or an update.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+","+
                API_COL + VARCHAR128_UNIQUE +","+
                DATA_COL + TEXT_TYPE +")";
        public static final String DELETE_ENTRY_SQL = "DELETE FROM "+TABLE_NAME;
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
    }

    public static abstract class AboutTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = ABOUT_URI_CODE;
        public static final String CONTENT_CODE = "ABOUT";
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/about");
        public static final String TABLE_NAME = "about";
        public static final String ID_COL = "id";
        public static final String ITEM_COL = "item";
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+","+
                ITEM_COL + TEXT_TYPE +")";
        /**
         * Named CLEAR_TABLE_SQL here, but it is the same unconditional DELETE that the dashboard
         * tables call DELETE_ENTRY_SQL.
         */
        public static final String CLEAR_TABLE_SQL = "DELETE FROM "+TABLE_NAME;
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
    }

    public static abstract class ContentTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = CONTENT_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/content");
        public static final String TABLE_NAME = "content";
        public static final String CODE_COL = "code";
        public static final String VERSION_COL = "version";
        public static final String LAST_UPDATE_DATE_COL = "last_update_date";
        /**
         * No id column is declared, so rows are reached through their hidden rowid or through
         * code, which is UNIQUE but nullable; version and last_update_date may be left NULL.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                CODE_COL + VARCHAR128_UNIQUE +","+
                VERSION_COL + INTEGER_TYPE +","+
                LAST_UPDATE_DATE_COL + DATETIME_TYPE+")";
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
    }

    //Content update table, stores available content updates
    public static abstract class ContentUpdateTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = CONTENT_UPDATE_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/content_update");
        public static final String TABLE_NAME = "content_update";
        public static final String CODE_COL = "code";
        public static final String VERSION_COL = "version";
        public static final String UPDATE_URL_COL = "url";
        public static final String NOTICE_COL = "notice";
        /**
         * Shares the code and version names with ContentTable, but here version is NOT NULL, so an
         * insert without a version fails where ContentTable would accept it.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                CODE_COL + VARCHAR128_UNIQUE +","+
                VERSION_COL + INTEGER_TYPE_NOT_NULL +","+
                UPDATE_URL_COL + TEXT_TYPE +","+
                NOTICE_COL + TEXT_TYPE+")";
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
    }

    public static abstract class AccessedFactTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = ACCESSED_FACT_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/accessed_fact");
        public static final String TABLE_NAME = "accessed_fact";
        /**
         * ID_COL is BaseColumns._ID ("_id"), and the statement below also uses _ID directly, so
         * the constant and the created column name stay the same.
         */
        public static final String ID_COL = BaseColumns._ID;
        public static final String FACT_ID_COL = "fact_id";
        /**
         * Expands to CREATE TABLE accessed_fact(_id INTEGER PRIMARY KEY AUTOINCREMENT,fact_id
         * INTEGER NOT NULL). Nothing stops the same fact_id from appearing in several rows.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                BaseColumns._ID + AUTO_INTEGER_TYPE_PK+","+
                FACT_ID_COL + INTEGER_TYPE_NOT_NULL+")";
        /**
         * The INDEXES entry below builds accessed_fact_id_idx on fact_id, not on _id. CREATE INDEX
         * without IF NOT EXISTS fails if the index already exists, so it must run once, after
         * CREATE_TABLE_SQL.
         */
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes, add them here
        public static final String[] INDEXES = {"CREATE INDEX "+ TABLE_NAME +"_id_idx ON "+TABLE_NAME+"("+
                FACT_ID_COL +")"
        };
    }

    public static abstract class FactTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = FACT_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/fact");
        public static final String TABLE_NAME = "fact";
        public static final String ID_COL = "id";
        public static final String FACT_COL = "fact";
        public static final String CATEGORY_COL = "category";
        /**
         * category is NOT NULL with no default, so every inserted fact must name one; the category
         * index below serves filtering by it.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+","+
                FACT_COL + TEXT_TYPE +","+
                CATEGORY_COL + VARCHAR128_NOT_NULL+")";
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes, add them here
        public static final String[] INDEXES = {"CREATE INDEX "+ TABLE_NAME +"_category_idx ON "+TABLE_NAME+"("+
                CATEGORY_COL +")"
        };
    }

    public static abstract class WordTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = WORD_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/word");
        /**
         * CONTENT_CODE holds a text tag, "DICTIONARY", that is separate from TABLE_NAME "word";
         * the two are not interchangeable.
         */
        public static final String CONTENT_CODE = "DICTIONARY";
        public static final String TABLE_NAME = "word";
        public static final String ID_COL = "id";
        public static final String LANGUAGE_CODE_COL = "language_code";
        public static final String WORD_COL = "word";
        public static final String EN_TRANSLATION_COL = "english_translation";
        /**
         * Expands to CREATE TABLE word(id INTEGER NOT NULL PRIMARY KEY, language_code VARCHAR(30)
         * NOT NULL, word VARCHAR(128) NOT NULL, english_translation VARCHAR(128) DEFAULT NULL). No
         * uniqueness is declared, so the same word in the same language can be inserted twice.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+", "+
                LANGUAGE_CODE_COL + " VARCHAR(30) NOT NULL"+", "+
                WORD_COL + VARCHAR128_NOT_NULL+", "+
                EN_TRANSLATION_COL + VARCHAR128+" DEFAULT NULL)";
        public static final String CLEAR_TABLE_SQL = "DELETE FROM "+TABLE_NAME;
        /**
         * Index names share one namespace across the whole SQLite database, so
         * word_language_code_idx below must differ from every other index name.
         */
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes, add them here
        public static final String[] INDEXES = {"CREATE INDEX "+ TABLE_NAME +"_language_code_idx ON "+TABLE_NAME+"("+
                LANGUAGE_CODE_COL +")"
        };
    }

    public static abstract class WordMeaningTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = WORD_MEANING_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/word_meaning");
        public static final String TABLE_NAME = "word_meaning";
        public static final String ID_COL = "id";
        public static final String WORD_ID_COL = "word_id";
        public static final String MEANING_COL = "meaning";
        /**
         * word_id is a plain NOT NULL integer with no REFERENCES clause, so SQLite checks no link
         * to another table, and deleting rows elsewhere leaves these rows in place.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+", "+
                WORD_ID_COL + INTEGER_TYPE_NOT_NULL +", "+
                MEANING_COL + TEXT_TYPE+" NOT NULL)";
        public static final String CLEAR_TABLE_SQL = "DELETE FROM "+TABLE_NAME;
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes, add them here
        public static final String[] INDEXES = {"CREATE INDEX "+ TABLE_NAME +"_word_id_idx ON "+TABLE_NAME+"("+
                WORD_ID_COL +")"
        };
    }

    public static abstract class WordMeaningExampleTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = WORD_MEANING_EXAMPLE_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/word_meaning_example");
        public static final String TABLE_NAME = "word_meaning_example";
        public static final String ID_COL = "id";
        public static final String MEANING_ID_COL = "meaning_id";
        public static final String EXAMPLE_COL = "example";
        /**
         * Same shape as WordMeaningTable: meaning_id is an unchecked integer, indexed below, and
         * the example text must not be NULL.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+", "+
                MEANING_ID_COL + INTEGER_TYPE_NOT_NULL +", "+
                EXAMPLE_COL + TEXT_TYPE+" NOT NULL)";
        public static final String CLEAR_TABLE_SQL = "DELETE FROM "+TABLE_NAME;
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes, add them here
        public static final String[] INDEXES = {"CREATE INDEX "+ TABLE_NAME +"_meaning_id_idx ON "+TABLE_NAME+"("+
                MEANING_ID_COL +")"
        };
    }

    public static abstract class WordTranslationTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = WORD_TRANSLATION_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/word_translation");
        public static final String TABLE_NAME = "word_translation";
        public static final String ID_COL = "id";
        public static final String WORD_ID_COL = "word_id";
        public static final String FROM_LANG_CODE_COL = "from_language_code";
        public static final String TRANSLATION_WORD_ID_COL = "translation_word_id";
        public static final String TO_LANG_CODE_COL = "to_language_code";
        /**
         * Four NOT NULL columns besides id. Each index below covers a single one of them; there is
         * no combined index over several columns.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK +", "+
                WORD_ID_COL + INTEGER_TYPE_NOT_NULL +", "+
                FROM_LANG_CODE_COL + " VARCHAR(30) NOT NULL"+", "+
                TRANSLATION_WORD_ID_COL + INTEGER_TYPE_NOT_NULL +", "+
                TO_LANG_CODE_COL + " VARCHAR(30) NOT NULL"+")";
        public static final String CLEAR_TABLE_SQL = "DELETE FROM "+TABLE_NAME;
        /**
         * The index names below start with trans_ rather than the table name, for example
         * trans_word_id_idx and trans_to_language_code_idx; they still must not clash with any
         * other index in the database.
         */
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes, add them here
        public static final String[] INDEXES = {
                "CREATE INDEX trans_"+ WORD_ID_COL +"_idx ON "+TABLE_NAME+"("+
                WORD_ID_COL +")",
                "CREATE INDEX trans_"+ FROM_LANG_CODE_COL +"_idx ON "+TABLE_NAME+"("+
                FROM_LANG_CODE_COL +")",
                "CREATE INDEX trans_"+ TRANSLATION_WORD_ID_COL +"_idx ON "+TABLE_NAME+"("+
                TRANSLATION_WORD_ID_COL +")",
                "CREATE INDEX trans_"+ TO_LANG_CODE_COL +"_idx ON "+TABLE_NAME+"("+
                TO_LANG_CODE_COL +")"
        };
    }

    public static abstract class NamesTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = NAME_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/name");
        public static final String CONTENT_CODE = "NAMES";
        public static final String TABLE_NAME = "name";
        public static final String ID_COL = "id";
        public static final String NAME_COL = "name";
        public static final String GENDER_COL = "gender";
        /**
         * name is NOT NULL UNIQUE, written inline, so each name string can appear only once;
         * gender is required as well.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+", "+
                NAME_COL + " VARCHAR(128) NOT NULL UNIQUE" +", "+
                GENDER_COL + VARCHAR50_NOT_NULL+")";
        public static final String CLEAR_TABLE_SQL = "DELETE FROM "+TABLE_NAME;
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
    }


    public static abstract class NameSynonymTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = NAME_SYNONYM_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/name_synonym");
        public static final String TABLE_NAME = "name_synonym";
        public static final String ID_COL = "id";
        public static final String NAME_COL = "name";
        public static final String GENDER_COL = "gender";
        /**
         * The created columns are id, name_id and synonym. The last two are spelled as literals in
         * the statement rather than through constants, so queries must use those literal names.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+", "+
                "name_id" + INTEGER_TYPE_NOT_NULL +", "+
                "synonym" + VARCHAR128_NOT_NULL+")";
        public static final String CLEAR_TABLE_SQL = "DELETE FROM "+TABLE_NAME;
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
    }


    public static abstract class NameMeaningTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = NAME_MEANING_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/name_meaning");
        public static final String TABLE_NAME = "name_meaning";
        public static final String ID_COL = "id";
        public static final String NAME_ID_COL = "name_id";
        public static final String LANGUAGE_ID_COL = "language_id";
        public static final String MEANING_COL = "meaning";
        /**
         * Each row needs name_id, language_id and meaning. Only name_id gets an index below, so a
         * lookup by language_id alone scans the table.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+", "+
                NAME_ID_COL + INTEGER_TYPE_NOT_NULL +", "+
                LANGUAGE_ID_COL + INTEGER_TYPE_NOT_NULL+", "+
                MEANING_COL + TEXT_TYPE + " NOT NULL)";
        public static final String CLEAR_TABLE_SQL = "DELETE FROM "+TABLE_NAME;
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes
        public static final String[] INDEXES = {"CREATE INDEX "+ TABLE_NAME +"_name_id_idx ON "+TABLE_NAME+"("+
                NAME_ID_COL +")"
        };
    }

    public static abstract class QuestionTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = QUESTION_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/question");
        public static final String CONTENT_CODE = "QUESTIONS";
        public static final String TABLE_NAME = "question";
        public static final String ID_COL = "id";
        public static final String CLASS_COL = "class";
        public static final String SUBJECT_COL = "subject";
        public static final String QUESTION_COL = "question";
        public static final String ANSWER_TYPE_COL = "answer_type";
        public static final String ANSWER_NOTES_COL = "answer_notes";
        /**
         * Expands to CREATE TABLE question(id INTEGER NOT NULL PRIMARY KEY,class VARCHAR(50) NOT
         * NULL,subject VARCHAR(50) NOT NULL,question TEXT,answer_type VARCHAR(50) NOT
         * NULL,answer_notes TEXT). The question text may be NULL, while class, subject and
         * answer_type may not.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+","+
                CLASS_COL + VARCHAR50_NOT_NULL+","+
                SUBJECT_COL + VARCHAR50_NOT_NULL+","+
                QUESTION_COL + TEXT_TYPE+","+
                ANSWER_TYPE_COL + VARCHAR50_NOT_NULL+","+
                ANSWER_NOTES_COL + TEXT_TYPE + ")";
        public static final String CLEAR_TABLE_SQL = "DELETE FROM "+TABLE_NAME;
        /**
         * Three separate single-column indexes follow, on class, subject and answer_type, named
         * question_class_idx, question_subject_idx and question_answer_type_idx.
         */
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes
        public static final String[] INDEXES = {"CREATE INDEX "+ TABLE_NAME +"_class_idx ON "+TABLE_NAME+"("+
                CLASS_COL +")",
                "CREATE INDEX "+ TABLE_NAME +"_subject_idx ON "+TABLE_NAME+"("+
                SUBJECT_COL +")",
                "CREATE INDEX "+ TABLE_NAME +"_answer_type_idx ON "+TABLE_NAME+"("+
                ANSWER_TYPE_COL +")"
        };
    }

    public static abstract class AnswerOptionTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = ANSWER_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/answer_option");
        public static final String TABLE_NAME = "answer_option";
        public static final String ID_COL = "id";
        public static final String QUESTION_ID_COL = "question_id";
        public static final String OPTION_COL = "option";
        public static final String ANSWER_COL = "answer";
        public static final String CORRECT_COL = "correct";
        /**
         * option is an integer and correct is stored as VARCHAR(50) text, both NOT NULL, while the
         * answer text may be NULL. Several options can share one question_id, which the index
         * below serves.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+","+
                QUESTION_ID_COL + INTEGER_TYPE_NOT_NULL +","+
                OPTION_COL + INTEGER_TYPE_NOT_NULL+","+
                ANSWER_COL + TEXT_TYPE+","+
                CORRECT_COL + VARCHAR50_NOT_NULL+")";
        public static final String CLEAR_TABLE_SQL = "DELETE FROM "+TABLE_NAME;
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes, add them here
        public static final String[] INDEXES = {"CREATE INDEX "+TABLE_NAME+"_"+
                QUESTION_ID_COL +"_idx"+" ON "+TABLE_NAME+"("+
                QUESTION_ID_COL +")"
        };
    }

    public static abstract class AttemptedQuestionTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = ANSWERED_QUESTION_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/attempted_question");
        public static final String TABLE_NAME = "attempted_question";
        public static final String ID_COL = BaseColumns._ID;
        public static final String QUESTION_ID_COL = "question_id";
        /**
         * ID_COL is "_id" but typed INTEGER_TYPE_PK, without AUTOINCREMENT as in accessed_fact, so
         * the id of a deleted top row can be handed out again.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK +","+
                QUESTION_ID_COL + INTEGER_TYPE_NOT_NULL+")";
        /**
         * The index below is named attempted_question_qnid_idx, an abbreviation that differs from
         * the question_id column it covers.
         */
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes, add them here
        public static final String[] INDEXES = {"CREATE INDEX "+TABLE_NAME +"_qnid_idx ON "+TABLE_NAME+"("+
                QUESTION_ID_COL +")"
        };
    }

    public static abstract class CareerGuidanceTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = CAREER_GUIDANCE_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/career_guidance");
        public static final String CONTENT_CODE = "CAREERS";
        public static final String TABLE_NAME = "career_guidance";
        public static final String ID_COL = "id";
        public static final String CAREER_NAME_COL = "career_name";
        public static final String DESCRIPTION_COL = "description";
        public static final String STUDY_PERIOD_COL = "study_period";
        public static final String COMPULSORY_SUBJECTS_COL = "compulsory_subjects";
        public static final String SUBJECT_COMBINATIONS_COL = "subject_combinations";
        public static final String OPTIONAL_SUBJECTS_COL = "optional_subjects";
        public static final String INSTITUTIONS_COL = "institutions";
        /**
         * Only career_name is required; the other six text columns may be NULL.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + INTEGER_TYPE_PK+","+
                CAREER_NAME_COL + VARCHAR128_NOT_NULL+","+
                DESCRIPTION_COL + TEXT_TYPE+","+
                STUDY_PERIOD_COL + TEXT_TYPE+","+
                COMPULSORY_SUBJECTS_COL + TEXT_TYPE+","+
                SUBJECT_COMBINATIONS_COL + TEXT_TYPE+","+
                OPTIONAL_SUBJECTS_COL + TEXT_TYPE+","+
                INSTITUTIONS_COL + TEXT_TYPE+")";
        public static final String CLEAR_TABLE_SQL = "DELETE FROM "+TABLE_NAME;
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes
        public static final String[] INDEXES = {"CREATE INDEX "+ TABLE_NAME +"_career_name_idx ON "+TABLE_NAME+"("+
                CAREER_NAME_COL +")"
        };
    }

    public static abstract class StudentTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = STUDENT_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/student");
        public static final String CONTENT_CODE = "STUDENTS";
        public static final String TABLE_NAME = "student";
        public static final String ID_COL = BaseColumns._ID;
        public static final String SYSTEM_ID_COL = "system_id";
        public static final String CLASS_COL = "class";
        public static final String NAMES_COL = "names";
        public static final String SCHOOL_COL = "school";
        public static final String SYNCED_COL = "synced";
        public static final String DELETED_COL = "deleted";
        /**
         * system_id is nullable but UNIQUE, so any number of rows can lack it while each non-null
         * value belongs to one row. synced and deleted are NOT NULL with no default, so every
         * insert must supply both.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + AUTO_INTEGER_TYPE_PK +","+
                SYSTEM_ID_COL + " INTEGER NULL UNIQUE" +","+
                CLASS_COL + VARCHAR50_NOT_NULL+","+
                NAMES_COL + VARCHAR128_NOT_NULL+","+
                SCHOOL_COL + TEXT_TYPE+","+
                SYNCED_COL + INTEGER_TYPE_NOT_NULL +","+
                DELETED_COL + INTEGER_TYPE_NOT_NULL + ")";
        /**
         * The indexes below cover class, synced and deleted, named student_class_idx,
         * student_synced_idx and student_deleted_idx.
         */
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes, add them here
        public static final String[] INDEXES = {"CREATE INDEX "+TABLE_NAME+"_"+
                CLASS_COL +"_idx"+" ON "+TABLE_NAME+"("+
                CLASS_COL +")",
                "CREATE INDEX "+TABLE_NAME+"_"+
                SYNCED_COL +"_idx"+" ON "+TABLE_NAME+"("+
                SYNCED_COL +")",
                "CREATE INDEX "+TABLE_NAME+"_"+
                DELETED_COL +"_idx"+" ON "+TABLE_NAME+"("+
                DELETED_COL +")"
        };
    }

    public static abstract class StudySessionTable implements BaseColumns {
        //Define operational constants
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/study_session");
        public static final String TABLE_NAME = "study_session";
        public static final int URI_CODE = STUDY_SESSION_URI_CODE;
        public static final String ID_COL = BaseColumns._ID;
        public static final String STATUS_COL = "status";
        public static final String CLASS_COL = "class";
        public static final String SUBJECT_COL = "subject";
        public static final String STUDENT_ID_COL = "student_id";
        public static final String MAX_QUESTIONS_COL = "max_questions";
        public static final String START_TIME_COL = "start_time";
        public static final String END_TIME_COL = "end_time";
        public static final String END_REASON_COL = "end_reason";
        public static final String TOTAL_ATTEMPTED = "total_attempted";
        public static final String TOTAL_CORRECT = "total_correct";
        /**
         * The last separators come from COMMA_SEP, so the statement ends ...,end_reason
         * VARCHAR(128) NOT NULL,total_attempted INTEGER,total_correct INTEGER). end_reason has no
         * default, so a row needs a value for it even when first inserted; the totals may start as
         * NULL.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + AUTO_INTEGER_TYPE_PK +","+
                STATUS_COL + VARCHAR128_NOT_NULL +","+
                CLASS_COL + VARCHAR50_NOT_NULL +","+
                SUBJECT_COL + VARCHAR50_NOT_NULL +","+
                STUDENT_ID_COL + INTEGER_TYPE +","+
                MAX_QUESTIONS_COL + INTEGER_TYPE_NOT_NULL +","+
                START_TIME_COL + DATETIME_TYPE+","+
                END_TIME_COL + DATETIME_TYPE+","+
                END_REASON_COL + VARCHAR128_NOT_NULL + COMMA_SEP+
                TOTAL_ATTEMPTED + INTEGER_TYPE+COMMA_SEP+
                TOTAL_CORRECT + INTEGER_TYPE+")";

        /**
         * Five single-column indexes follow, on status, class, subject, student_id and start_time.
         * student_id is nullable, and its index also holds the NULL entries.
         */
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;

        //For batch creation of indexes, add them here
        public static final String[] INDEXES = {"CREATE INDEX "+TABLE_NAME+"_"+
                STATUS_COL +"_idx"+" ON "+TABLE_NAME+"("+
                STATUS_COL +")",
                "CREATE INDEX "+TABLE_NAME+"_"+
                CLASS_COL +"_idx"+" ON "+TABLE_NAME+"("+
                CLASS_COL +")",
                "CREATE INDEX "+TABLE_NAME+"_"+
                SUBJECT_COL +"_idx"+" ON "+TABLE_NAME+"("+
                SUBJECT_COL +")",
                "CREATE INDEX "+TABLE_NAME+"_"+
                STUDENT_ID_COL +"_idx"+" ON "+TABLE_NAME+"("+
                STUDENT_ID_COL +")",
                "CREATE INDEX "+TABLE_NAME+"_"+
                START_TIME_COL +"_idx"+" ON "+TABLE_NAME+"("+
                START_TIME_COL +")"
        };
    }

    public static abstract class StudyProgressTable implements BaseColumns {
        //Define operational constants
        public static final int URI_CODE = STUDY_PROGRESS_URI_CODE;
        public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI+"/study_progress");
        public static final String TABLE_NAME = "study_progress";
        public static final String ID_COL = "id";
        public static final String INDEX_COL = "progress_index";
        public static final String SESSION_COL = "session";
        public static final String QUESTIONS_COL = "questions";
        /**
         * id uses AUTOINCREMENT and progress_index is required, while session and questions are
         * free text that may be NULL.
         */
        public static final String CREATE_TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"("+
                ID_COL + AUTO_INTEGER_TYPE_PK +","+
                INDEX_COL + INTEGER_TYPE_NOT_NULL +","+
                SESSION_COL + TEXT_TYPE+","+
                QUESTIONS_COL + TEXT_TYPE+")";
        /**
         * Empties study_progress without resetting AUTOINCREMENT: sqlite_sequence keeps the
         * highest id, so new rows continue above it.
         */
        public static final String CLEAR_TABLE_SQL = "DELETE FROM "+TABLE_NAME;
        public static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS "+TABLE_NAME;
    }

}
