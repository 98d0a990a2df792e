/*
 * Static logging that sends each message to logcat, to append-only text files on external storage
 * and to Crashlytics, according to three flags. initLogging must run first: it picks crash
 * reporting or a fallback crash handler, creates the timestamp formatter used by the file and
 * Crashlytics paths, and then sets the logcat and file flags from Globals.isLogging. switchLogging
 * only flips that global value, so the change takes effect when setLoggingFlags runs again. Until
 * initialization, all flags are false and messages are dropped.
 */
package com.valdefen.valdefen.statics;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.valdefen.valdefen.globals.Globals;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    private enum LogType { DEBUG, INFO, WARNING, ERROR }
    private static final String DEBUG_TAG = "ValdeFen_DEBUG";
    private static final String WARNING_TAG = "ValdeFen_WARNING";
    private static final String ERROR_TAG = "ValdeFen_ERROR";
    private static final String LOG_PATH = Environment.getExternalStorageDirectory().toString() + "/ValdeFen/log/";
    private static final String LOG_DEBUG_FILE_NAME = "log_debug.txt";
    private static final String LOG_WARNING_FILE_NAME = "log_warning.txt";
    private static final String LOG_ERROR_FILE_NAME = "log_error.txt";
    private static SimpleDateFormat formatter;
    /**
     * All false until initLogging or setLoggingFlags runs, so early log calls do nothing.
     */
    private static boolean logToCat = false;
    private static boolean logToFile = false;
    private static boolean logToCrashReport = false;

    public static void initLogging(Context context, boolean useCrashlytics){

        logToCrashReport = useCrashlytics;

        if(logToCrashReport){
            Fabric.with(context, new Crashlytics());
        }
        else{
            // Without Crashlytics, uncaught exceptions go to the error log as stack traces, and
            // then the process ends.
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                logError(Log.getStackTraceString(throwable));
                System.exit(0);
            });
        }

        formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        // Called after the formatter is set, because file logging reads formatter on every
        // message.
        setLoggingFlags();
    }

    public static void switchLogging(){
        Globals.isLogging = !Globals.isLogging;
    }

    public static void setLoggingFlags(){
        // Logcat and file output follow the same global switch; file output is turned off again if
        // the log folder cannot be created.
        logToCat = Globals.isLogging;
        logToFile = Globals.isLogging;
        if(logToFile){
            File file = new File(LOG_PATH);
            if (!file.exists()) {
                boolean created = file.mkdirs();
                if(!created){
                    logToFile = false;
                }
            }
        }
    }

    public static void logDebug(String message){
        log(LogType.DEBUG, message);
    }

    public static void logInfo(String message){
        log(LogType.INFO, message);
    }

    public static void logWarning(String message){
        log(LogType.WARNING, message);
    }

    public static void logError(String message){
        log(LogType.ERROR, message);
    }

    private static void log(LogType logType, String message){

        if(logToCat){
            switch (logType){
                case DEBUG:
                    Log.d(DEBUG_TAG, message);
                    break;
                case INFO:
                    // INFO goes to logcat under the debug tag, as there is no separate info tag.
                    Log.i(DEBUG_TAG, message);
                    break;
                case WARNING:
                    Log.w(WARNING_TAG, message);
                    break;
                case ERROR:
                    Log.e(ERROR_TAG, message);
                    break;
            }
        }

        if(logToFile || logToCrashReport){

            String logFileName = "";
            String logTag = "";

            switch (logType){
                case DEBUG:
                // DEBUG and INFO share the debug file and tag; only WARNING and ERROR get their
                // own.
                case INFO:
                    logFileName = LOG_DEBUG_FILE_NAME;
                    logTag = DEBUG_TAG;
                    break;
                case WARNING:
                    logFileName = LOG_WARNING_FILE_NAME;
                    logTag = WARNING_TAG;
                    break;
                case ERROR:
                    logFileName = LOG_ERROR_FILE_NAME;
                    logTag = ERROR_TAG;
                    break;
            }

            int threadId = android.os.Process.myTid();
            Date date = new Date();
            String stringDate = formatter.format(date);

            if(logToFile){
                FileWriter fileWriter = null;
                try {
                    // Opened in append mode and closed after every message, so each line is on
                    // disk even if the app dies right after; write failures are ignored.
                    fileWriter = new FileWriter(LOG_PATH + logFileName, true);
                    // Each line holds the timestamp, the thread id and the message, ended by CRLF.
                    fileWriter.write(stringDate + " " + threadId + " " + message + "\r\n");
                    fileWriter.flush();
                    fileWriter.close();
                }
                catch (IOException ignored) {
                }
            }

            if(logToCrashReport){
                // Crashlytics lines also carry the tag, because all levels share one Crashlytics
                // log.
                Crashlytics.log(logTag + " " + stringDate + " " + threadId + " " + message);
            }
        }
    }

    public static void reportTripRecoveryError(String userId, String errorMessage, String exception) {

        // Does nothing unless crash reporting was chosen in initLogging.
        if(!logToCrashReport){
            return;
        }

        // The error message is part of the event name, so each different message is counted as its
        // own event type.
        Answers.getInstance().logCustom(new CustomEvent("TripRecovering Error: " + errorMessage)
                .putCustomAttribute("UserId: ", userId)
                .putCustomAttribute("exception: ", exception));
    }

}
