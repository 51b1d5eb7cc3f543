/*
 * Polls up to 200 times, 50 ms apart, running queued main-looper work before each check, then
 * fails.
 */
package com.cydevik.buzzline

import android.os.Looper
import org.robolectric.Shadows.shadowOf

fun waitFor(condition: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("condition not met in time")
}
