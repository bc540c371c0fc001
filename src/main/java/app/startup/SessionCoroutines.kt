/*
 * Breaks the loader's steps into separate calls. Six fetches each return Retrofit's Response, so
 * an HTTP error status arrives as a value while connection failures throw. A saver writes the
 * results to disk and to memory. UI steps refresh the home rows, toast an error or close the
 * loading dialog, and because they touch views they must run on the main thread.
 */
package app.startup

import android.widget.Toast
import com.example.unitv.activities.MainActivity
import com.example.unitv.models.LiveStream
import com.example.unitv.models.Series
import com.example.unitv.models.SeriesCategory
import com.example.unitv.models.UserInfo
import com.example.unitv.models.VodCategory
import com.example.unitv.models.VodStream
import com.example.unitv.network.RetrofitClient
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.CacheManager
import retrofit2.Response

// The steps of SessionLoadCoroutine: the account server's requests (on the api that it configured)
// and what the home does with their result.

suspend fun FetchLiveCategoriesCoroutine(user: String, pass: String): Response<List<VodCategory>> =
    RetrofitClient.api.getLiveCategories(user, pass)

suspend fun FetchVodCategoriesCoroutine(user: String, pass: String): Response<List<VodCategory>> =
    RetrofitClient.api.getVodCategories(user, pass)

suspend fun FetchVodStreamsCoroutine(user: String, pass: String): Response<List<VodStream>> =
    RetrofitClient.api.getVodStreams(user, pass)

suspend fun FetchSeriesListCoroutine(user: String, pass: String): Response<List<Series>> =
    RetrofitClient.api.getSeries(user, pass)

suspend fun FetchSeriesCategoriesCoroutine(user: String, pass: String): Response<List<VodCategory>> =
    RetrofitClient.api.getSeriesCategories(user, pass)

/** The bouquets are the live streams. */
suspend fun FetchBouquetsCoroutine(user: String, pass: String): Response<List<LiveStream>> =
    RetrofitClient.api.getLiveStreams(user, pass)

/** Saves the loaded session on disk (CacheManager) and in memory (AppCache); the bouquets are the cached streams. */
fun ProcessSessionDataCoroutine(
    activity: MainActivity,
    userInfo: UserInfo,
    liveCategories: List<VodCategory>,
    vodCategories: List<VodCategory>,
    vodStreams: List<VodStream>,
    seriesList: List<Series>,
    seriesCategories: List<SeriesCategory>,
    bouquets: List<LiveStream>
) {
    // Each list goes to disk and then, below, to its AppCache field, so screens that read
    // CacheManager, such as the live TV list, see the same data.
    CacheManager.saveUserInfo(activity, userInfo)
    CacheManager.saveCategories(activity, liveCategories)
    CacheManager.saveStreams(activity, bouquets)
    CacheManager.saveVodCategories(activity, vodCategories)
    CacheManager.saveVodStreams(activity, vodStreams)
    CacheManager.saveSeries(activity, seriesList)
    CacheManager.saveSeriesCategories(activity, seriesCategories)
    AppCache.userInfo = userInfo
    AppCache.liveCategories = liveCategories
    // The bouquets fill liveStreams, the same list that saveStreams stored above.
    AppCache.liveStreams = bouquets
    AppCache.vodCategories = vodCategories
    AppCache.vodStreams = vodStreams
    AppCache.series = seriesList
    AppCache.seriesCategories = seriesCategories
}

/** The rows follow the loaded session: new sources, then the view model's refresh. */
fun ShowSessionDataCoroutine(activity: MainActivity) {
    // A null VOD cache becomes an empty featured row, while recentSource takes the series list as
    // it is, null included.
    activity.featuredSource = AppCache.vodStreams.orEmpty()
    activity.recentSource = AppCache.series
    // Runs last so the view model recalculates from the sources just set.
    activity.viewModel.recalculateContent()
}

fun ShowConfigMissingCoroutine(activity: MainActivity) {
    Toast.makeText(activity, "Dados de login não encontrados. Faça login novamente.", Toast.LENGTH_LONG).show()
}

fun ShowSessionErrorCoroutine(activity: MainActivity) {
    Toast.makeText(activity, "Erro ao carregar os dados. Tente novamente.", Toast.LENGTH_LONG).show()
}

/** Ends the loading dialog of a forced reload. */
fun UiResetCoroutine(activity: MainActivity) {
    // When no dialog was shown, the null skips the dismiss.
    activity.loadingDialog?.dismiss()
}
