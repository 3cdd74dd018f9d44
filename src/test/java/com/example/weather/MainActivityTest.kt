/*
 * Tests MainActivity under Robolectric against a local MockWebServer, whose address reaches the
 * app through the weather.api property. The top-level helpers launch the activity, type a city,
 * wait for its coroutines and read the screen, and WeatherRun reuses them. Each test queues its
 * JSON answers before acting, then compares the whole screen with a shown or cleared list.
 */
package com.example.weather

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.job
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Runs the main looper (bounded) until the activity's lookups have landed. */
fun MainActivity.await() {
    // Sleeping gives the network call time off the main thread, and idling runs whatever it posted
    // back. The loop always idles at least once and stops when lifecycleScope has no child jobs or
    // ten seconds pass, without failing.
    val end = System.currentTimeMillis() + 10_000
    do {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    } while (lifecycleScope.coroutineContext.job.children.any() && System.currentTimeMillis() < end)
}

/** Types the city and presses the keyboard's action key. */
fun MainActivity.lookUp(city: String) {
    // onEditorAction delivers IME_ACTION_SEARCH as the keyboard key would.
    findViewById<EditText>(R.id.user_data).run { setText(city); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
    await()
}

/** The field's and each TextView's text, top to bottom. */
fun MainActivity.screen(): List<String> {
    val main = findViewById<ViewGroup>(R.id.main)
    // Only direct children of main are read, in child order. Buttons are dropped, and any other
    // child must be a TextView (the EditText is one), else the cast throws.
    return (0 until main.childCount).map { main.getChildAt(it) }.filter { it !is Button }.map { (it as TextView).text.toString() }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer().also { System.setProperty("weather.api", it.url("").toString().trimEnd('/')) }

    /**
     * gust is spliced in raw after deg, so it must start with a comma, as in ,"gust":7.4.
     */
    private fun answer(deg: Int, gust: String = "") = MockResponse().setBody("""{"cod":200,"coord":{"lon":29.12,"lat":59.9},
        "weather":[{"main":"Облака","description":"пасмурно"}],"main":{"temp":21.5,"feels_like":20.6,"humidity":80,
        "pressure":1012},"visibility":9500,"wind":{"speed":3.6,"deg":$deg$gust}}""")

    /**
     * From answer(): temp 21.5 shows as 22°, feels_like 20.6 as 21º, speed 3.6 as 4 м/с,
     * visibility 9500 as 9 км, and coordinates 29.12, 59.9 as 29, 59.
     */
    private fun shown(field: String, gust: String, direction: String) = listOf(field, "Облака", "пасмурно", "22°",
        "Ощущается: 21º", "Влажность: 80%", "Давление: 1012", "Скорость ветра: 4 м/с", "Порывы: $gust",
        "Направление: $direction", "Видимость: 9 км", "Координаты: 29, 59")

    /**
     * The field keeps its text and captions stay with empty values; the first three lines and the
     * temperature are blank.
     */
    private fun cleared(field: String) = listOf(field, "", "", "", "Ощущается: ", "Влажность: ", "Давление: ",
        "Скорость ветра: ", "Порывы: ", "Направление: ", "Видимость: ", "Координаты: ")

    @After
    fun stop() = server.shutdown()

    @Test
    fun opensWithTheRootPaddedBySystemBarInsets() {
        val main = launch().findViewById<View>(R.id.main)
        ViewCompat.dispatchApplyWindowInsets(main, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4)).build())
        assertEquals(listOf(1, 2, 3, 4), listOf(main.paddingLeft, main.paddingTop, main.paddingRight, main.paddingBottom))
    }

    @Test
    fun typedCityShowsItsWeather() {
        server.enqueue(answer(350))
        val activity = launch().apply { lookUp("Сосновый бор") }
        val url = server.takeRequest().requestUrl!!
        assertEquals(listOf("Сосновый бор", "metric", "ru"), listOf("q", "units", "lang").map { url.queryParameter(it) })
        // With no gust the line reads отсутствует, and deg 350 gives Северный.
        assertEquals(shown("Сосновый бор", "отсутствует", "Северный"), activity.screen())
    }

    @Test
    fun cityButtonFillsTheFieldAndShowsItsWeather() {
        server.enqueue(answer(30, ""","gust":7.4"""))
        val activity = launch().apply { findViewById<Button>(R.id.button6).performClick(); await() }
        assertEquals("Анталья", server.takeRequest().requestUrl!!.queryParameter("q"))
        // deg 30 gives С-В and gust 7.4 rounds to 7 м/с.
        assertEquals(shown("Анталья", "7 м/с", "С-В"), activity.screen())
    }

    @Test
    fun blankFieldClearsTheValuesAndKeepsTheCaptions() {
        server.enqueue(answer(30))
        // Only one answer is queued, for Москва.
        val activity = launch().apply { lookUp("Москва"); lookUp(" ") }
        assertEquals(cleared(" "), activity.screen())
    }

    @Test
    fun unknownCityErrorCodeBadReplyAndNoConnectionClearTheScreen() {
        val activity = launch()
        val notFound = MockResponse().setResponseCode(404).setBody("""{"cod":"404","message":"city not found"}""")
        // A 404, a 200 whose body says cod 401, a cod 200 body with no data, and null for no
        // server; each round first shows 22° so the clearing is visible.
        for (failure in listOf(notFound, MockResponse().setBody("""{"cod":"401"}"""),
            MockResponse().setBody("""{"cod":200}"""), null)) {
            server.enqueue(answer(30))
            activity.lookUp("Москва")
            assertEquals("22°", activity.findViewById<TextView>(R.id.temp).text.toString())
            if (failure == null) server.shutdown() else server.enqueue(failure)
            activity.lookUp("Москва")
            assertEquals(cleared("Москва"), activity.screen())
        }
    }
}
