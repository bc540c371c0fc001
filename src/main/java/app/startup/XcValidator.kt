/*
 * Checks one base URL, username and password against the user-info endpoint during splash startup.
 * validate returns true only when the call succeeds and the body is JSON without a User blocked
 * notice. userInfo must also have status Active and an exp_date that is null or not yet past. In
 * that case it caches the user info through CacheManager. Any exception is logged and yields
 * false, and SplashLoader saves the login itself.
 */
package app.startup

import android.util.Log
import com.example.unitv.activities.SplashActivity
import com.example.unitv.models.UserApiResponse
import com.example.unitv.network.RetrofitClient
import com.example.unitv.utils.CacheManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.util.Date

class XcValidator(
    private val baseUrl: String,
    private val username: String,
    private val password: String,
    private val activity: SplashActivity
) {

    suspend fun validate(): Boolean {
        return try {
            val api = RetrofitClient.getApiForUrl(baseUrl)
            val response = api.getUserInfo(username, password)

            if (!response.isSuccessful || response.body() == null) return false

            // The body can be read only once, so its text is kept for all later checks.
            val raw = response.body()!!.string()
            if (raw.contains("User blocked", ignoreCase = true)) return false
            if (!raw.trim().startsWith("{")) return false

            val parsed = try {
                Gson().fromJson(raw, UserApiResponse::class.java)
            } catch (e: JsonSyntaxException) {
                null
            } ?: return false

            val info = parsed.userInfo ?: return false
            if (!"Active".equals(info.status, ignoreCase = true)) return false

            // exp_date is given in seconds
            val expMillis = info.exp_date?.let { it * 1000 }
            // exp_date is in seconds, so 1700000000 becomes 1700000000000 ms; a null date is
            // treated as unexpired.
            val expired = expMillis?.let { Date(it).before(Date()) } ?: false
            if (expired) return false

            // The cache is written before returning true, so it holds the latest accepted
            // account's info.
            CacheManager.saveUserInfo(activity, info)
            true
        } catch (e: Exception) {
            Log.w("SplashIBO", "Erro validando XC: ${e.message}")
            false
        }
    }
}
