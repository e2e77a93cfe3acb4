package com.fenvalix.common.logging

import android.content.Context
import android.util.Log
import java.io.File
import java.util.logging.FileHandler
import java.util.logging.Level
import java.util.logging.SimpleFormatter

/**
 * Logs under one tag to logcat and to a log file in the app's files folder. The file holds at most
 * maxFileSizeKb kilobytes, and at most maxFiles such files are kept.
 */
object Logger {

    private var tag = "Logger"

    private var fileLogger: java.util.logging.Logger? = null

    @JvmStatic
    fun initialize(context: Context, tag: String, maxFileSizeKb: Int, maxFiles: Int) {
        this.tag = tag
        val logger = java.util.logging.Logger.getLogger(tag)
        logger.useParentHandlers = false
        logger.level = Level.ALL
        // A later call, as from each new activity, replaces the handler instead of adding one.
        logger.handlers.forEach {
            logger.removeHandler(it)
            it.close()
        }
        try {
            val handler = FileHandler(File(context.filesDir, "$tag%g.log").path, maxFileSizeKb * 1024, maxFiles, true)
            handler.formatter = SimpleFormatter()
            handler.level = Level.ALL
            logger.addHandler(handler)
            fileLogger = logger
        } catch (e: Exception) {
            Log.e(tag, "Cannot open the log file", e)
        }
    }

    @JvmStatic
    fun logSevere(message: String) {
        Log.e(tag, message)
        fileLogger?.severe(message)
    }

    @JvmStatic
    fun logSevere(e: Throwable) {
        Log.e(tag, "Error", e)
        fileLogger?.log(Level.SEVERE, e.toString(), e)
    }

    @JvmStatic
    fun logDebug(message: String) {
        Log.d(tag, message)
        fileLogger?.fine(message)
    }
}
