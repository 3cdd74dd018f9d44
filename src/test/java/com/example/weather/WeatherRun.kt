/*
 * Drives MainActivity once under Robolectric through MainActivityTest's helpers and prints every
 * screen line. With no button property it types the city property (empty if unset) and presses the
 * action key; otherwise it clicks the numbered button and waits.
 */
package com.example.weather

import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (surefire's default run skips it): MainActivity under Robolectric, used as a person would, against
 * the service that -Dweather.api names. -Dcity=CITY types a city, -Dbutton=N clicks button N; prints the screen. */
@RunWith(RobolectricTestRunner::class)
class WeatherRun {
    @Test
    fun run() {
        val activity = launch()
        val button = System.getProperty("button")
        if (button == null) {
            activity.lookUp(System.getProperty("city", ""))
        } else {
            activity.findViewById<Button>(activity.resources.getIdentifier("button$button", "id", activity.packageName)).performClick()
            activity.await()
        }
        activity.screen().forEach(::println)
    }
}
