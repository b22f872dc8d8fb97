/*
 * Formats a duration in milliseconds as zero-padded minutes and seconds.
 */
package ir.norsaza.daramad.internal

import java.util.Locale

object Utility {
    /**
     * Leftover milliseconds are dropped, e.g. 125999 gives 2 minutes and 5 seconds, so "02:05".
     */
    fun durationToString(duration:Long):String{
        val minutes = (duration/1000) / 60
        val seconds = (duration/1000) % 60

        return String.format(Locale.ENGLISH, "%02d", minutes) + ":" + String.format(Locale.ENGLISH, "%02d", seconds)
    }
}
