/*
 * Loads the main screen's session data. Credentials and host come from the "UnitVPrefs"
 * preferences, and a config-missing screen is shown if any of them is blank. Otherwise it points
 * Retrofit at the host and fetches the user info. It then runs six catalog fetches concurrently,
 * awaits them all, processes the results on the IO dispatcher and shows them on the main thread.
 * run wraps load, so any exception from this chain shows an error screen instead.
 */
package app.startup

import android.content.Context
import com.example.unitv.activities.MainActivity
import com.example.unitv.models.SeriesCategory
import com.example.unitv.network.RetrofitClient
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class SessionLoadCoroutine(
    private val activity: MainActivity,
    private val forceReload: Boolean
) {
    /**
     * The finally block runs after success as well as failure, so the UI resets whenever
     * forceReload is true.
     */
    suspend fun run(coroutineScope: CoroutineScope) {
        try {
            load(coroutineScope)
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                ShowSessionErrorCoroutine(activity)
            }
        } finally {
            if (forceReload) {
                withContext(Dispatchers.Main) {
                    UiResetCoroutine(activity)
                }
            }
        }
    }

    private suspend fun load(scope: CoroutineScope) {
        val prefs = activity.getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)
        val username = prefs.getString("username", "") ?: ""
        val password = prefs.getString("password", "") ?: ""
        val host = prefs.getString("baseUrl", null)

        // A missing key yields "" for the credentials or null for the host, and both count as not
        // configured.
        if (username.isEmpty() || password.isEmpty() || host.isNullOrEmpty()) {
            withContext(Dispatchers.Main) {
                ShowConfigMissingCoroutine(activity)
            }
            return
        }

        // The host must be set before the first api call, since every request below goes through
        // the reconfigured client.
        RetrofitClient.configureRetrofit(host)
        val userInfoResponse = RetrofitClient.api.getUserInfo(username, password)
        // A failed or empty user info response ends loading with no error screen, though run still
        // resets the UI when forceReload is set.
        if (!userInfoResponse.isSuccessful || userInfoResponse.body() == null) {
            return
        }

        val responseText = userInfoResponse.body()!!.string()
        // If the response has no userInfo section, loading stops here and none of the catalog
        // fetches start.
        val userInfo = Gson().fromJson(responseText, com.example.unitv.models.UserApiResponse::class.java).userInfo ?: return

        // The six fetches start in the caller's scope, so they run at the same time; the awaits
        // below only collect their results in a fixed order.
        val liveCategoriesDeferred = scope.async { FetchLiveCategoriesCoroutine(username, password) }
        val vodCategoriesDeferred = scope.async { FetchVodCategoriesCoroutine(username, password) }
        val vodStreamsDeferred = scope.async { FetchVodStreamsCoroutine(username, password) }
        val seriesDeferred = scope.async { FetchSeriesListCoroutine(username, password) }
        val seriesCategoriesDeferred = scope.async { FetchSeriesCategoriesCoroutine(username, password) }
        val bouquetsDeferred = scope.async { FetchBouquetsCoroutine(username, password) }

        // A null body becomes an empty list, so one empty or failed catalog response still lets
        // the session load with the rest.
        val liveCategories = liveCategoriesDeferred.await().body() ?: emptyList()
        val vodCategories = vodCategoriesDeferred.await().body() ?: emptyList()
        val vodStreams = vodStreamsDeferred.await().body() ?: emptyList()
        val seriesList = seriesDeferred.await().body() ?: emptyList()
        // Series categories are rebuilt as SeriesCategory from their id, name and parent id before
        // processing.
        val seriesCategories = seriesCategoriesDeferred.await().body()?.map { 
            SeriesCategory(it.categoryId, it.categoryName, it.parentId)
        } ?: emptyList()
        val bouquets = bouquetsDeferred.await().body() ?: emptyList()

        withContext(Dispatchers.IO) {
            ProcessSessionDataCoroutine(
                activity,
                userInfo,
                liveCategories,
                vodCategories,
                vodStreams,
                seriesList,
                seriesCategories,
                bouquets
            )
        }

        // The data is shown on the main thread only after processing on IO has finished.
        withContext(Dispatchers.Main) {
            ShowSessionDataCoroutine(activity)
        }
    }
}
