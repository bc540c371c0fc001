/*
 * Checks a server URL and login against the user-info endpoint. Only when the account reads as
 * active and unexpired does it cache the user info, store the login in the UnitVPrefs preferences
 * and point RetrofitClient at the new base URL. execute returns false in several cases: a failed
 * HTTP call, a body mentioning User blocked, a non-JSON or unparsable body, a missing userInfo, a
 * status other than Active, or a past exp_date. Any exception is logged and also gives false.
 */
package app.startup

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.util.Log
import com.example.unitv.models.UserApiResponse
import com.example.unitv.network.RetrofitClient
import com.example.unitv.utils.CacheManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.util.Date

class ChangePlaylistValidator(
    private val baseUrl: String,
    private val username: String,
    private val password: String,
    private val context: Context
) {

    suspend fun execute(): Boolean {
        try {
            val api = RetrofitClient.getApiForUrl(baseUrl)
            val response = api.getUserInfo(username, password)

            if (!response.isSuccessful || response.body() == null) return false

            // The body text is read once here and reused by every check below, since an OkHttp
            // body can be consumed only once.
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
            // A null exp_date counts as never expiring; otherwise a value of 1700000000 seconds
            // becomes 1700000000000 ms before being compared with the current time.
            val expired = expMillis?.let { Date(it).before(Date()) } ?: false
            if (expired) return false

            CacheManager.saveUserInfo(context, info)
            context.getSharedPreferences("UnitVPrefs", MODE_PRIVATE).edit()
                .putString("baseUrl", baseUrl)
                .putString("username", username)
                .putString("password", password)
                .putBoolean("isLoggedIn", true)
                .apply()
        } catch (e: Exception) {
            Log.w("ChangeIBO", "Erro validando XC: ${e.message}")
            return false
        }

        // A failure here is swallowed, so the login already saved above still yields true.
        try {
            RetrofitClient.configureRetrofit(baseUrl)
        } catch (e: Exception) {
        }
        return true
    }
}
