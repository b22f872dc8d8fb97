// Stand-in for Anko's logging (org.jetbrains.anko), which is not served here: only the members
// this app calls.
package org.jetbrains.anko

import android.util.Log

/**
 * Gives a class a log tag and, through the extensions below, short logging calls.
 */
interface AnkoLogger {
    /**
     * The simple name of the implementing class, cut to the 23 characters Log allows.
     */
    val loggerTag: String
        get() {
            val name = javaClass.simpleName.ifEmpty { javaClass.name.substringAfterLast('.') }
            return if (name.length <= 23) name else name.substring(0, 23)
        }
}

fun AnkoLogger.info(message: Any?) {
    Log.i(loggerTag, message?.toString() ?: "null")
}

fun AnkoLogger.debug(message: Any?) {
    Log.d(loggerTag, message?.toString() ?: "null")
}

fun AnkoLogger.error(message: Any?) {
    Log.e(loggerTag, message?.toString() ?: "null")
}
