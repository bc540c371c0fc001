/*
 * Runs splash startup. It fetches this device's AppInfo on the IO dispatcher, stores it and stops
 * on an expired subscription. It then tries each playlist URL's credentials in turn until
 * XcValidator accepts one. On the first success it saves the login and panel details, reconfigures
 * RetrofitClient and opens MainActivity after 2.5 seconds. A missing AppInfo, expiry, an empty URL
 * list or no valid URL each call navigateNext instead. The class is itself a suspend
 * (CoroutineScope) -> Unit, so it can be passed where such a function is expected; invoke ignores
 * the scope and calls load.
 */
package app.startup

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.example.unitv.activities.MainActivity
import com.example.unitv.activities.SplashActivity
import com.example.unitv.models.AppInfoModel
import com.example.unitv.network.RetrofitClient
import com.example.unitv.utils.AppInfoFetcher
import java.net.URI
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SplashLoader(private val activity: SplashActivity) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = load()

    suspend fun load() {
        // The fetch runs on IO so the panel request does not hold the main thread.
        val info = withContext(Dispatchers.IO) { loadAppInfo(activity) }

        if (info == null) {
            Log.d("SplashIBO", "Painel não retornou AppInfo para este MAC. Indo para ChangePlaylist.")
            activity.navigateNext()
            return
        }

        // AppInfo is saved before the expiry check, so an expired subscription's info is still
        // stored.
        activity.prefPanel.saveAppInfo(info)

        // Expiry date is "yyyy-MM-dd" and counts as valid until the end of that day
        val expired = info.expiredDate?.takeIf { it.isNotBlank() }?.let {
            // The month part is reduced by one because Calendar months count from 0, so 03 sets
            // MONTH to 2. A non-numeric part throws and counts as not expired, as does a string
            // that does not split into exactly three parts.
            try {
                val parts = it.trim().split("-")
                if (parts.size == 3) {
                    Calendar.getInstance().apply {
                        set(Calendar.YEAR, parts[0].toInt())
                        set(Calendar.MONTH, parts[1].toInt() - 1)
                        set(Calendar.DAY_OF_MONTH, parts[2].toInt())
                        set(Calendar.HOUR_OF_DAY, 23)
                        set(Calendar.MINUTE, 59)
                        set(Calendar.SECOND, 59)
                        set(Calendar.MILLISECOND, 999)
                    }.time.before(Date())
                } else false
            } catch (e: Exception) {
                false
            }
        } ?: false

        if (expired) {
            Toast.makeText(activity, "Sua assinatura expirou.", Toast.LENGTH_LONG).show()
            activity.navigateNext()
            return
        }

        val urls = info.result
        if (urls.isEmpty()) {
            Log.d("SplashIBO", "Painel retornou AppInfo, mas sem URLs. Indo para ChangePlaylist.")
            activity.navigateNext()
            return
        }

        // Start with the last used playlist, then wrap around to the ones before it
        val savedPosition = activity.prefPanel.prefs.getInt("playlist_position", 0)
        // A saved position outside the list falls back to 0; with 3 URLs, a stored 5 gives 0.
        val startIndex = if (urls.isNotEmpty() && savedPosition in 0 until urls.size) savedPosition else 0
        val urlOrder = if (urls.isEmpty()) {
            emptyList<AppInfoModel.UrlModel>()
        } else if (startIndex <= 0) {
            urls
        } else {
            // With 4 URLs and startIndex 2 the order tried is 2, 3, 0, 1, so every URL is still
            // tried once.
            urls.subList(startIndex, urls.size) + urls.subList(0, startIndex)
        }

        var validated = false
        for (cfg in urlOrder) {
            val rawUrl = cfg.url
            val creds = parseCredentials(rawUrl)
            // URLs without a host, query, username or password are skipped rather than ending the
            // loop.
            if (creds == null) {
                Log.d("SplashIBO", "URL inválida/sem credenciais")
                continue
            }

            Log.d("SplashIBO", "Testando XC: baseUrl=${creds.baseUrl}")
            // Each candidate is validated on IO one after another; the first that passes stops the
            // loop.
            val ok = withContext(Dispatchers.IO) {
                XcValidator(creds.baseUrl, creds.username, creds.password, activity).validate()
            }
            if (ok) {
                // The login goes to the activity's sharedPreferences, which are separate from the
                // prefPanel prefs written next.
                activity.sharedPreferences.edit()
                    .putString("baseUrl", creds.baseUrl)
                    .putString("username", creds.username)
                    .putString("password", creds.password)
                    .putBoolean("isLoggedIn", true)
                    .apply()
                // Null panel fields are stored as empty strings; each value is written in its own
                // edit and applied.
                activity.prefPanel.prefs.edit()
                    .putString("mac_address", info.mac_address ?: "")
                    .apply()
                activity.prefPanel.prefs.edit()
                    .putString("device_key", info.device_key ?: "")
                    .apply()
                activity.prefPanel.prefs.edit()
                    .putString("expire_date", info.expiredDate ?: "")
                    .apply()
                // The whole URL list is stored, not only the URL that validated.
                activity.prefPanel.prefs.edit()
                    .putString("urls_json", activity.prefPanel.gson.toJson(urls))
                    .apply()
                // A failure reconfiguring the client is swallowed and navigation to Main still
                // happens.
                try {
                    RetrofitClient.configureRetrofit(creds.baseUrl)
                } catch (e: Exception) {
                }

                Log.d("SplashIBO", "XC válido. Indo para Main.")
                validated = true
                break
            }
        }

        if (!validated) {
            Log.d("SplashIBO", "Painel retornou, mas nenhuma URL validou. Indo para ChangePlaylist.")
            activity.navigateNext()
            return
        }

        // MainActivity starts 2500 ms later on the main looper, and finish removes the splash from
        // the back stack.
        Handler(Looper.getMainLooper()).postDelayed({
            activity.startActivity(Intent(activity, MainActivity::class.java))
            activity.finish()
        }, 2500L)
    }

    // Asks the panel for this device's AppInfo; fetchAppInfo answers through its callback before returning.
    private fun loadAppInfo(activity: SplashActivity): AppInfoModel? {
        var model: AppInfoModel? = null
        AppInfoFetcher.fetchAppInfo(
            activity,
            activity.encodedDeviceId,
            if (activity.isTvDevice()) "tv" else "mobile"
        ) { model = it }
        return model
    }

    /**
     * Pieces of one playlist URL, passed to XcValidator and saved on success.
     */
    private data class Credentials(
        val baseUrl: String,
        val username: String,
        val password: String
    )

    // Splits a playlist URL into its base URL and the username/password query parameters
    private fun parseCredentials(url: String?): Credentials? {
        if (url.isNullOrBlank()) return null
        return try {
            val uri = URI(url.trim())
            val base = buildString {
                // A missing scheme defaults to http, while a missing host makes the whole function
                // return null.
                append(uri.scheme ?: "http")
                append("://")
                append(uri.host ?: return null)
                if (uri.port != -1) {
                    append(":")
                    append(uri.port)
                }
                append("/")
            }
            val query = uri.query ?: return null
            // Parameters without '=' or with an empty name are dropped. A value keeps everything
            // after the first '='. A repeated name keeps its last value, since toMap keeps the
            // later pair.
            val params = query.split("&")
                .mapNotNull {
                    val idx = it.indexOf("=")
                    if (idx <= 0) null else it.substring(0, idx) to it.substring(idx + 1)
                }
                .toMap()

            val username = params["username"]?.trim().orEmpty()
            val password = params["password"]?.trim().orEmpty()
            if (username.isBlank() || password.isBlank()) return null

            Credentials(base, username, password)
        } catch (e: Exception) {
            // A malformed URI or any other exception also yields null.
            null
        }
    }
}
