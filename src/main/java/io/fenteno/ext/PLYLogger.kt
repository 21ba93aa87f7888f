/*
 * Writes SDK messages to Android's log under one tag, with an optional stack trace appended; each
 * entry point ends in log.
 */
package io.fenteno.ext

import android.util.Log

internal enum class LogLevel(val priority: Int) {
    INFO(Log.INFO),
    ERROR(Log.ERROR)
}

internal object PLYLogger {

    private const val TAG = "Fenteno"

    fun log(message: String, exception: Throwable?, logLevel: LogLevel) {
        // With no exception the suffix is empty, so only the message is printed.
        val trace = exception?.let { "\n" + Log.getStackTraceString(it) } ?: ""
        Log.println(logLevel.priority, TAG, message + trace)
    }

    fun internalLog(message: String, exception: Throwable?, logLevel: LogLevel) = log(message, exception, logLevel)

    fun e(message: String, throwable: Throwable?) = log(message, throwable, LogLevel.ERROR)
}
