/*
 * Fetches the current weather for a city name over HTTP and shows its fields in a set of text
 * views. A lookup starts either from an editor action on the input field or from a preset city
 * button. A button first copies its city into the field and then takes the same path as a typed
 * entry. getInfo launches a coroutine that fetches the reply on the IO dispatcher, parses the JSON
 * on the main thread, and either fills the views or clears them through reset. The only shared
 * state is the lookup job.
 */
package com.example.weather

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {
    /**
     * Holds the coroutine of the most recent lookup and stays null until the first one; getInfo
     * cancels it before replacing it.
     */
    private var lookup: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        // With edge-to-edge on, the root is padded by the system bar insets so content is not
        // drawn under them; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Order must follow the compass clockwise from north in 45° steps, because the index is
        // deg / 45 rounded to the nearest point, mod 8. For example, 100° gives 2 ("Восточный") and
        // 350° and 360° wrap to 0.
        val windDirections = listOf("Северный", "С-В", "Восточный", "Ю-В", "Южный", "Ю-З", "Западный", "С-З")

        // The views are looked up once here and then passed as parameters to every helper, rather
        // than stored in fields.
        val userData = findViewById<EditText>(R.id.user_data)
        val weather = findViewById<TextView>(R.id.weather)
        val description = findViewById<TextView>(R.id.description)
        val temp =  findViewById<TextView>(R.id.temp)
        val feelsLike = findViewById<TextView>(R.id.feels_like)
        val humidity = findViewById<TextView>(R.id.humidity)
        val pressure = findViewById<TextView>(R.id.pressure)
        val windSpeed = findViewById<TextView>(R.id.wind_speed)
        val windGust = findViewById<TextView>(R.id.wind_gust)
        val windDeg = findViewById<TextView>(R.id.wind_deg)
        val visibility = findViewById<TextView>(R.id.visibility)
        val coord = findViewById<TextView>(R.id.coord)

        // The listener reacts to any editor action and returns true to consume it. Input is
        // trimmed first, so "  Москва " queries "Москва", and whitespace-only input clears the
        // screen instead of sending a request.
        userData.setOnEditorActionListener { v, actionId, event ->
            val city = userData.text.toString().trim()
            if (city.isNotEmpty()) {
                getInfo(this, weather, description,  temp, feelsLike, humidity,
                    pressure, windSpeed, windGust, windDeg, windDirections, visibility, coord, city)
            } else {
                reset(weather, description,  temp, feelsLike, humidity, pressure, windSpeed, windGust, windDeg, visibility, coord)
            }
            true
        }

        // Each pair maps a button id to the city name that is written into the input field and
        // sent as the query.
        val buttons = listOf(
            R.id.button1 to "Санкт-Петербург",
            R.id.button2 to "Москва",
            R.id.button3 to "Сосновый бор",
            R.id.button4 to "Нью-Йорк",
            R.id.button5 to "Лондон",
            R.id.button6 to "Анталья"
        )

        for ((buttonId, city) in buttons) {
            findViewById<Button>(buttonId).setOnClickListener {
                changeCity(userData, this, weather, description, temp, feelsLike, humidity,
                    pressure, windSpeed, windGust, windDeg, windDirections, visibility, coord, city)
            }
        }
    }

    /**
     * Blanks the three headline views but keeps the caption prefixes on the others, so labels stay
     * visible. It is called on blank input, failed requests, a non-200 code, and, through the
     * exception handler, on malformed replies.
     */
    private fun reset(weather: TextView, description: TextView, temp: TextView, feelsLike: TextView,
                      humidity: TextView, pressure: TextView, windSpeed: TextView, windGust: TextView,
                      windDeg: TextView, visibility: TextView, coord: TextView) {
        weather.text = ""
        description.text = ""
        temp.text = ""
        feelsLike.text = "Ощущается: "
        humidity.text = "Влажность: "
        pressure.text = "Давление: "
        windSpeed.text = "Скорость ветра: "
        windGust.text = "Порывы: "
        windDeg.text = "Направление: "
        visibility.text = "Видимость: "
        coord.text = "Координаты: "
    }

    /**
     * Has three outcomes: the body text on success, the literal "Error" on a non-2xx status, and
     * null when the call throws or the body is absent. It switches to the IO dispatcher so the
     * blocking execute() stays off the main thread.
     */
    private suspend fun sendGetRequest(url: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val request = Request.Builder()
                    .url(url)
                    .build()
                // use closes the response once the body has been read, including when reading it
                // throws.
                client.newCall(request).execute().use { response ->
                    return@withContext if (response.isSuccessful) {
                        response.body?.string()
                    } else {
                        "Error"
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return@withContext null
            }
        }
    }

    private fun getInfo(activity: MainActivity, weather: TextView, description: TextView, temp: TextView, feelsLike: TextView,
                        humidity: TextView, pressure: TextView, windSpeed: TextView, windGust: TextView,
                        windDeg: TextView, windDirections: List<String>, visibility: TextView, coord: TextView, city: String) {
        // Coroutines are cancelled with the activity's lifecycle, so late responses do not update
        // destroyed views; a new lookup cancels the last, so an older reply can't overwrite it.
        // A reply that is not JSON or lacks a field throws while it is read and clears the screen.
        val onBadReply = CoroutineExceptionHandler { _, _ ->
            reset(weather, description,  temp, feelsLike, humidity, pressure, windSpeed, windGust, windDeg, visibility, coord)
        }
        // The previous job is cancelled before the new one is stored, so at most one lookup can
        // write to the views.
        lookup?.cancel()
        lookup = activity.lifecycleScope.launch(onBadReply) {
            // The base URL comes from a system property and defaults to the public host.
            // Uri.encode percent-encodes the city, so the space in "Сосновый бор" becomes %20.
            // Metric units give degrees Celsius and m/s.
            val url = "${System.getProperty("weather.api", "https://api.openweathermap.org")}/data/2.5/weather?q=${Uri.encode(city)}&appid=YOUR_API_KEY&units=metric&lang=ru"
            val response = sendGetRequest(url)
            // A null reply and the "Error" marker are handled the same way, by clearing the
            // screen.
            if (response != null && response != "Error") {
                val jsonObject = JSONObject(response)
                // "cod" is read as a string and then parsed, so a numeric code and a numeric
                // string both pass; text that is not a number throws and reaches onBadReply.
                val cod = jsonObject.getString("cod")
                if (cod.toInt() == 200) {
                    val main = jsonObject.getJSONObject("main")
                    val mainWeather = jsonObject.getJSONArray("weather").getJSONObject(0)
                    val wind = jsonObject.getJSONObject("wind")
                    val coordinates = jsonObject.getJSONObject("coord")
                    // Gust is optional in the reply, so when getDouble throws on a missing key the
                    // default text is kept.
                    var gust = "отсутствует"
                    try {
                        gust = "${wind.getDouble("gust").roundToInt()} м/с"
                    } catch (_ : Exception) {}

                    weather.text = mainWeather.getString("main")
                    description.text = mainWeather.getString("description")
                    // roundToInt rounds halves upward, so 21.5 shows 22° and -0.5 shows 0°.
                    temp.text = "${main.getDouble("temp").roundToInt()}°"
                    feelsLike.text = "Ощущается: ${main.getDouble("feels_like").roundToInt()}º"
                    humidity.text = "Влажность: ${main.getInt("humidity")}%"
                    pressure.text = "Давление: ${main.getInt("pressure")}"
                    windSpeed.text = "Скорость ветра: ${wind.getDouble("speed").roundToInt()} м/с"
                    windGust.text = "Порывы: $gust"
                    // Eight compass sectors of 45 degrees each, centred on their points
                    windDeg.text = "Направление: ${windDirections[(wind.getInt("deg") / 45.0).roundToInt() % 8]}"
                    // Metres are converted with integer division, so 9500 shows 9 км.
                    visibility.text = "Видимость: ${jsonObject.getInt("visibility") / 1000} км"
                    // getInt truncates fractional coordinates, so 30.3 shows 30. Longitude is
                    // printed before latitude.
                    coord.text = "Координаты: ${coordinates.getInt("lon")}, ${coordinates.getInt("lat")}"
                } else {
                    reset(weather, description,  temp, feelsLike, humidity, pressure, windSpeed, windGust, windDeg, visibility, coord)
                }
            } else {
                reset(weather, description,  temp, feelsLike, humidity, pressure, windSpeed, windGust, windDeg, visibility, coord)
            }
        }
    }

    /**
     * Writes the city into the field first so that it matches the shown result, then runs the same
     * lookup as typed input.
     */
    private fun changeCity(userData: EditText, activity: MainActivity, weather: TextView, description: TextView,
                           temp: TextView, feelsLike: TextView, humidity: TextView, pressure: TextView,
                           windSpeed: TextView, windGust: TextView, windDeg: TextView, windDirections: List<String>,
                           visibility: TextView, coord: TextView, city: String) {
        userData.setText(city)
        getInfo(activity, weather, description,  temp, feelsLike, humidity,
            pressure, windSpeed, windGust, windDeg, windDirections, visibility, coord, city)
    }
}
