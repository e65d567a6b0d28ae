package com.dorrator.video.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * Helper for executing database migrations based
 * on version differences. This file extracts SQL files
 * located inside the folder `assets/db/v_XX`.
 */
public class IVDBMigrationHelper {

    private static final String TAG = IVDBMigrationHelper.class.getSimpleName();

    private static final String SQL_DIR_PATTERN = "db" + File.separator + "v_%02d";

    private Context mContext;

    private AssetManager mAssetManager;

    private Pattern mCommentPattern;

    public IVDBMigrationHelper(Context context) {
        // Matches C-style block comments across lines; SQL line comments starting with two dashes
        // are not removed.
        mCommentPattern = Pattern.compile("/\\*[^*]*\\*+(?:[^*/][^*]*\\*+)*/", Pattern.DOTALL);
        mContext = context;
        mAssetManager = mContext.getAssets();
    }

    public void executePendingMigrations(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, ">> Executing pending migrations from version " + oldVersion + " to " + newVersion);
        // Starts one past oldVersion because that version's schema is already in place; folders
        // run in ascending order.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            // The folder number is zero-padded to two digits, so version 7 maps to db/v_07, while
            // 100 and above give three digits.
            String dbMigrationFile = String.format(SQL_DIR_PATTERN, i);
            execMigrateDirectory(db, dbMigrationFile);
        }
    }

    /**
     * Reads the entire file and returns its content.
     *
     * @param filePath
     */
    private String readFileContent(String filePath) {
        StringBuilder contentBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(mAssetManager.open(filePath), "UTF-8"));
            String currentLine;

            while ((currentLine = bufferedReader.readLine()) != null) {
                // readLine drops line breaks, so each line gets its own back; a double-dash comment
                // then ends with its line.
                contentBuilder.append(currentLine).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A missing or unreadable file yields an empty string, which the caller skips.
        return contentBuilder.toString();
    }

    /**
     * This method filters the source SQL by removing
     * all the comments and unnecessary white spaces.
     *
     * @param sourceSQL The SQL content
     */
    private String removeComments(String sourceSQL) {
        return mCommentPattern
                .matcher(sourceSQL)
                .replaceAll("")
                .replaceAll("(?m)^\\s+", "")
                .trim();
    }

    /**
     * Executes a single SQL migration by parsing
     * the content of the provided SQL file path.
     *
     * @param db
     * @param sqlPath
     */
    public void execSingleMigration(SQLiteDatabase db, String sqlPath) {
        String sql = readFileContent(sqlPath);
        if (!TextUtils.isEmpty(sql)) {
            sql = removeComments(sql);

            try {
                // The whole file goes to one execSQL call, which runs a single statement, so each
                // file should hold exactly one statement.
                SQLiteInstrumentation.execSQL(db, sql);
                Log.d(TAG, sqlPath + " Migrated successfully: " + sql);
            } catch (Throwable e) {
                Log.e(TAG, sqlPath + " Migrated failed: " + sql);
                // The upgrade fails with it, so the database keeps its old version
                throw e;
            }
        }
    }

    /**
     * Reads the directory provided and executes every SQL contained
     * inside it. This method assumes all the SQL files contained
     * within are compatible with SQLite.
     *
     * @param db
     * @param directory
     */
    public void execMigrateDirectory(SQLiteDatabase db, String directory) {
        try {
            // Files run in the order the asset list returns them; name them so that order matches
            // their dependencies.
            String files[] = mAssetManager.list(directory);

            for (String singleFile : files) {
                singleFile = directory + File.separator + singleFile;
                Log.d(TAG, ">> File to migrate: " + singleFile);

                execSingleMigration(db, singleFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
