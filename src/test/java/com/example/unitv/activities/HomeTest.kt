/*
 * Robolectric tests of MainActivity's home cover theme choice, loading content from cache or
 * network, the rows and details panel, user texts and expiry alerts, maintenance flags,
 * navigation, refresh and logout, D-pad focus, and recency rules. One MockWebServer answers every
 * endpoint through a dispatcher driven by mutable fields (theme, maintenance, alert, broken) that
 * each test sets before building the home, and it records each request's action or file name in
 * hits. setUp points Constants.HOSTS_PROPERTY and the login prefs at the server, seeds
 * CacheManager and clears AppCache so each home starts from the cache; tearDown clears the
 * property and stops the server.
 */
package com.example.unitv.activities

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import app.adapters.StreamAdapter
import app.vod.ui.*
import com.example.unitv.R
import com.example.unitv.models.*
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.Constants
import com.google.gson.Gson
import dialogs.ProfileInfoDialogFragment
import okhttp3.mockwebserver.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Fixed once per test, so the seeded dates and the expected strings agree.
     */
    private val now = System.currentTimeMillis()
    private val day = 86_400_000L
    private val server = MockWebServer()
    /**
     * Copy-on-write because the dispatcher appends from server threads while the test reads from
     * the main thread.
     */
    private val hits = CopyOnWriteArrayList<String>()
    /**
     * Theme id the panel returns; null makes get_theme.php answer 404.
     */
    private var theme: String? = "1"
    private var maintenance = """{"btnCanais":true,"btnFilmes":true,"btnSeries":true,"message":""}"""
    /**
     * A null alert makes alert_status.php answer 404.
     */
    private var alert: String? = null
    /**
     * When set, every player_api.php call with an action gets non-JSON "nope", while the
     * action-less user call still succeeds.
     */
    private var broken = false
    /**
     * Added one day ago, in seconds.
     */
    private val novo = VodStream(11, "Novo", rating = "7.5", added = "${(now - day) / 1000}", containerExtension = "mkv")
    /**
     * Velho and Meio store "added" in milliseconds, 90 and 10 days ago, so the home must accept
     * both units; only Novo and Meio fall in the recent window.
     */
    private val vods = listOf(VodStream(12, "Velho", added = "${now - 90 * day}"), VodStream(13, "Meio", added = "${now - 10 * day}"), novo)
    /**
     * Last modified one day ago, in seconds; the other cached series dates from 2001 and is not
     * recent.
     */
    private val dark = Series(21, "Dark", lastModified = "${(now - day) / 1000}")
    private fun prefs(n: String) = app.getSharedPreferences(n, Context.MODE_PRIVATE)
    /**
     * Same dd/MM/yyyy pt-BR form the home displays.
     */
    private fun date(ms: Long) = SimpleDateFormat("dd/MM/yyyy", java.util.Locale("pt", "BR")).format(Date(ms))

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                val action = url.queryParameter("action")
                // Records the action, or the file name for requests without one, so tests can tell
                // whether a fetch happened.
                hits += action ?: url.pathSegments.last()
                val body = when (url.pathSegments.last()) {
                    "get_theme.php" -> theme?.let { """{"theme_id":"$it"}""" }
                    "maintenance.json" -> maintenance
                    "alert_status.php" -> alert
                    "player_api.php" -> if (broken && action != null) "nope" else when (action) {
                        // No action is the user-info call; expiry is 30 days ahead in seconds.
                        null -> """{"user_info":{"username":"u","exp_date":"${now / 1000 + 30 * 86400}"}}"""
                        "get_live_streams" -> """[{"stream_id":1,"name":"Globo"}]"""
                        "get_vod_streams" -> """[{"stream_id":31,"name":"Fresco","added":"${now / 1000}"}]"""
                        "get_series" -> """[{"series_id":"23","name":"Nova","last_modified":"${now / 1000}"}]"""
                        else -> """[{"category_id":"1","category_name":"Geral"}]"""
                    }
                    else -> null
                }
                // An unanswered endpoint returns 404, not an empty body.
                return body?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Points the app's host lookups at the mock server for this test only.
        System.setProperty(Constants.HOSTS_PROPERTY, server.url("/").toString())
        prefs("UnitVPrefs").edit().putString("baseUrl", server.url("/").toString()).putString("username", "u")
            .putString("password", "p").putBoolean("isLoggedIn", true).commit()
        CacheManager.saveUserInfo(app, UserInfo("u", exp_date = now / 1000 + 30 * 86400))
        CacheManager.saveCategories(app, listOf(VodCategory("1", "Geral")))
        CacheManager.saveStreams(app, listOf(LiveStream(1, "Globo")))
        CacheManager.saveVodStreams(app, vods)
        CacheManager.saveSeries(app, listOf(dark, Series(22, "Antiga", releaseDate = "2001-01-01")))
        // Clears the in-memory cache so each home loads from CacheManager or the network, not from
        // a previous test.
        AppCache.userInfo = null; AppCache.vodStreams = null; AppCache.liveStreams = null; AppCache.series = emptyList()
    }

    @After fun tearDown() {
        System.clearProperty(Constants.HOSTS_PROPERTY)
        server.shutdown()
    }

    /**
     * Pumps the main looper until cond holds or ms runs out, without asserting; with { false } it
     * simply lets ms of posted work run.
     */
    private fun idleUntil(ms: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    /** The home as IntroActivity opens it, with the maintenance check answered. */
    private fun home(themeId: String? = theme): MainActivity {
        // The theme is set before the build because the home asks for it during setup; hits is
        // cleared so assertions see only this home's requests.
        theme = themeId; hits.clear()
        // EXTRA_OPEN_HOME keeps MainActivity on the home instead of routing elsewhere.
        val a = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_HOME, true)).setup().get()
        idleUntil { (a.bindingV1 ?: a.bindingV2 ?: a.bindingV3) != null && "maintenance.json" in hits }
        // Extra time so the maintenance answer and other posted work apply before the test looks.
        idleUntil(300) { false }
        return a
    }

    private fun themeId() = prefs("theme_prefs").getInt("current_theme_id", 1)
    private fun started() = shadowOf(app).nextStartedActivity

    @Suppress("UNCHECKED_CAST")
    private fun clickItem(rv: RecyclerView, pos: Int) {
        val ad = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val h = ad.createViewHolder(rv, 0)
        ad.bindViewHolder(h, pos)
        h.itemView.performClick()
    }

    @Test fun themeFromPanelElseCachedId() {
        // The panel's theme "2" selects the V2 layout and is cached.
        assertNotNull(home("2").bindingV2)
        assertEquals(2, themeId())
        prefs("theme_prefs").edit().putInt("current_theme_id", 3).commit()
        // A 404 from the panel falls back to the cached id 3.
        val v3 = home(null)
        assertTrue(v3.isV3Layout && v3.bindingV3 != null)
        assertEquals(3, themeId())
        val other = home("9")
        // An unknown id gives the V1 layout.
        assertTrue(other.bindingV1 != null && !other.isV2Layout && !other.isV3Layout)
    }

    @Test fun contentFromCacheElseFetchedAndSaved() {
        // Series and VOD categories are missing from the cache, yet no fetch happens.
        prefs("AppCache").edit().remove("series").remove("vod_categories").commit()
        var a = home("3")
        assertEquals(listOf(11, 13), a.featuredAdapter!!.items.map { it.streamId })
        // The featured row comes from the cache: Novo and Meio, newest first.
        assertFalse("player_api.php" in hits)

        // Missing live streams makes the home fetch and save everything.
        prefs("AppCache").edit().remove("streams").commit()
        a = home()
        idleUntil { a.recentAdapter!!.items.isNotEmpty() }
        assertEquals(listOf("Globo"), CacheManager.loadStreams(app)!!.map { it.name })
        assertEquals(listOf(31), CacheManager.loadVodStreams(app)!!.map { it.streamId })
        assertEquals("Geral", CacheManager.loadSeriesCategories(app)!![0].categoryName)
        assertEquals(listOf(23), AppCache.series.map { it.seriesId })
        assertEquals(listOf(31), a.featuredAdapter!!.items.map { it.streamId })
        assertEquals(listOf(23), a.recentAdapter!!.items.map { it.seriesId })

        // Without a username, a refresh toasts and then hides its loading dialog.
        prefs("UnitVPrefs").edit().remove("username").commit()
        a.refreshAppData()
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Dados de login") == true }
        assertEquals("Dados de login não encontrados. Faça login novamente.", ShadowToast.getTextOfLatestToast())
        idleUntil { a.loadingDialog?.isShowing == false }
        assertFalse(a.loadingDialog!!.isShowing)

        // Garbled answers end in the error toast, and the dialog is still hidden.
        prefs("UnitVPrefs").edit().putString("username", "u").commit(); broken = true
        a.refreshAppData()
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Erro") == true }
        assertEquals("Erro ao carregar os dados. Tente novamente.", ShadowToast.getTextOfLatestToast())
        idleUntil { a.loadingDialog?.isShowing == false }
        assertFalse(a.loadingDialog!!.isShowing)
    }

    @Test fun rowsAndDetailsPanel() {
        // In V2 the top-10 row holds the same recent films.
        assertEquals(listOf(11, 13), home("2").top10Adapter!!.items.map { it.streamId })
        val a = home("3")
        val b = a.bindingV3!!
        assertEquals(listOf(21), a.recentAdapter!!.items.map { it.seriesId })
        // The details panel fills asynchronously, so the test waits for the fallback synopsis.
        idleUntil { b.synopsisText.text == "Sem sinopse disponível." }
        assertEquals("Novo", b.titleText.text)
        // Rating and the day added, shown from Novo's seconds timestamp.
        assertEquals("★ 7.5   •   Adicionado: ${date(now - day)}", b.infoText.text)
        assertEquals("Sem sinopse disponível.", b.synopsisText.text)
        // No poster URL, so the placeholder drawable is shown.
        assertEquals(R.drawable.placeholder_poster, shadowOf(b.posterImage.drawable).createdFromResId)

        // A featured film opens film details with its id, name and extension.
        clickItem(b.rvFeatured, 0)
        val film = started()
        assertEquals(FilmeDetalhesActivity::class.java.name, film.component!!.className)
        assertEquals(11, film.getIntExtra("extra_vod_id", 0))
        assertEquals("Novo", film.getStringExtra("extra_vod_name"))
        assertEquals("mkv", film.getStringExtra("extra_vod_ext"))
        // A recent series opens the info screen with the same Series object.
        clickItem(b.rvRecent, 0)
        val serie = started()
        assertEquals(InfoSeriesActivity::class.java.name, serie.component!!.className)
        assertEquals(dark, serie.getSerializableExtra("serie"))
    }

    @Test fun userTextsAndExpiryAlert() {
        val exp = now / 1000 + 30 * 86400
        val b = home("2").bindingV2!!
        // The welcome text shows device.DeviceMac.formatted rather than the user name.
        assertEquals(device.DeviceMac.formatted(app), b.textViewWelcome.text)
        assertEquals(date(exp * 1000), b.expiryText.text)
        assertTrue(b.root.findViewById<TextView>(R.id.textVencimento).text.startsWith("Expiração: ${date(exp * 1000)}"))
        // No alert dialog with 30 days left and no panel alert.
        assertNull(ShadowDialog.getLatestDialog())

        // Expiry one hour away, inside the warning range.
        CacheManager.saveUserInfo(app, UserInfo("u", exp_date = now / 1000 + 3600))
        // An active panel alert replaces the built-in expiry text.
        alert = """{"status":"active","message":"Renove hoje"}"""
        home()
        idleUntil { message() == "Renove hoje" }
        idleUntil(500) { false }
        // Extra idling checks that the alert dialog is shown once, not twice.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == "Renove hoje" })
        // With the panel alert gone, the built-in warning appears; one hour ahead may fall today
        // or tomorrow, hence the regex.
        alert = null
        home()
        idleUntil { message()?.startsWith("Sua assinatura vence") == true }
        assertTrue(message()!!.matches(Regex("Sua assinatura vence (hoje|amanhã) \\(\\d\\d/\\d\\d/\\d{4}\\)\\.")))
    }

    private fun message() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test fun maintenanceFlagsHideButtons() {
        // False flags hide their buttons, and a non-empty message is toasted.
        maintenance = """{"btnCanais":false,"btnFilmes":true,"btnSeries":false,"message":"Manutenção programada"}"""
        val b = home().bindingV1!!
        idleUntil { b.btnCanais.visibility == View.GONE }
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), listOf(b.btnCanais, b.btnFilmes, b.btnSeries).map { it.visibility })
        assertEquals("Manutenção programada", ShadowToast.getTextOfLatestToast())
    }

    @Test fun controlsOpenScreensAndBackReturnsHome() {
        val a = home()
        val b = a.bindingV1!!
        val box = a.findViewById<View>(R.id.fragment_container_view)
        val fm = a.supportFragmentManager
        fun open(v: View, expected: Class<*>) {
            // Fragment transactions are posted, so the looper runs for up to a second before the
            // container is checked.
            v.performClick(); idleUntil(1000) { false }
            assertEquals(View.VISIBLE, box.visibility)
            assertEquals(expected, fm.findFragmentById(R.id.fragment_container_view)!!.javaClass)
        }
        val series = SeriesListFragment::class.java
        // Four series buttons all open the same browser fragment.
        for ((v, cls) in listOf(b.btnCanais to TvListLiveFragment::class.java, b.btnSeries to series, b.btnSeriesNaoAssistidas to series, b.btnSeriesFinalizadas to series,
                b.btnSeriesAntigas to series, b.btnFilmes to FilmesFragment::class.java)) {
            open(v, cls)
            // The series browser takes two: the first moves focus to its categories.
            repeat(if (cls == series) 2 else 1) { a.onBackPressedDispatcher.onBackPressed(); idleUntil(300) { false } }
            assertEquals(View.GONE, box.visibility)
            assertNull(fm.findFragmentById(R.id.fragment_container_view))
            // Back returns to the home, clears the container, and never finishes the activity.
            assertFalse(a.isFinishing)
        }

        // Top 10 opens the first top-10 film, Novo.
        b.btnTop10.performClick()
        assertEquals(11, started().getIntExtra("extra_vod_id", 0))

        // Both the search key and Ctrl+F open search.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH))
        assertEquals(SearchActivity::class.java.name, started().component!!.className)
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F, 0, KeyEvent.META_CTRL_ON))
        assertEquals(SearchActivity::class.java.name, started().component!!.className)

        b.streamings.performClick(); idleUntil(300) { false }
        val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvStreamings)
        // The streamings dialog lists six services; entry 2 opens the activity asserted below.
        assertEquals(6, rv.adapter!!.itemCount)
        clickItem(rv, 2)
        assertEquals(NetflixActivity::class.java.name, started().component!!.className)
    }

    @Test fun refreshConfirmOrCancelAndLogout() {
        val a = home()
        a.findViewById<ImageView>(R.id.ivPerfil).performClick()
        // Cancelling the confirm dialog sends no request.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCancel).performClick()
        idleUntil(500) { false }
        assertFalse("player_api.php" in hits)
        a.findViewById<ImageView>(R.id.ivPerfil).performClick()
        val confirm = ShadowDialog.getLatestDialog()
        confirm.findViewById<View>(R.id.btnConfirm).performClick()
        // Confirming closes the dialog before the refresh runs.
        assertFalse(confirm.isShowing)
        // The refresh replaces cached films with the single fetched one.
        idleUntil { CacheManager.loadVodStreams(app)!!.size == 1 }
        assertEquals(listOf(31), CacheManager.loadVodStreams(app)!!.map { it.streamId })

        val v3 = home("3")
        v3.bindingV3!!.btnPerfil.performClick(); idleUntil(300) { false }
        // The V3 profile button shows a dialog fragment tagged "ProfileInfoDialog".
        val profile = v3.supportFragmentManager.findFragmentByTag("ProfileInfoDialog") as ProfileInfoDialogFragment
        assertEquals("Usuário: u", profile.requireView().findViewById<TextView>(R.id.tvProfileName).text)
        v3.bindingV3!!.btnConfig.performClick(); idleUntil(500) { false }
        assertTrue(v3.supportFragmentManager.findFragmentById(R.id.fragment_container_view) is SettingsFragment)

        // Logout opens playlist change, finishes the home, and clears saved login, cached user,
        // cached films and AppCache.userInfo.
        v3.bindingV3!!.btnSair.performClick()
        assertEquals(ChangePlaylistActivity::class.java.name, started().component!!.className)
        assertTrue(v3.isFinishing)
        assertNull(prefs("UnitVPrefs").getString("username", null))
        assertNull(CacheManager.loadUserInfo(app))
        assertNull(CacheManager.loadVodStreams(app))
        assertNull(AppCache.userInfo)
    }

    @Test fun dpadUpActivatesRowAndChoosingSavesLastWatched() {
        val a = home("2")
        val rv = a.bindingV2!!.rvTop10
        // D-pad up from the search button must land on the first top-10 row after a short delay.
        a.bindingV2!!.btnBusca.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        val first = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(first.isFocused)
        // A center press, down then up, counts as a click: it saves the last watched id and opens
        // the film.
        first.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        first.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(11, CacheManager.loadLastWatchedId(app))
        assertEquals(11, started().getIntExtra("extra_vod_id", 0))
    }

    @Test fun recencyRules() {
        // Built without setup, since filterRecent and refreshRecent work only on what they are
        // given.
        val a = Robolectric.buildActivity(MainActivity::class.java).get()
        val s = now / 1000
        // "added" may be seconds or milliseconds (1 and 9 in seconds, 2 in ms); 3 is 40 days old,
        // and 4 to 8 are dropped.
        val base = listOf(VodStream(1, added = "${s - 86400}"), VodStream(2, added = "${now - 2 * day}"),
            VodStream(3, added = "${s - 40 * 86400}"), VodStream(4, added = "abc"), VodStream(5, added = null),
            VodStream(6, added = ""), VodStream(7, added = "-5"), VodStream(8, added = "999999999"), VodStream(9, added = "$s"))
        // A 30-day window, newest first, up to 10 items.
        assertEquals(listOf(9, 1, 2), a.filterRecent(30, 10, base).map { it.streamId })
        // The limit keeps only the two newest.
        assertEquals(listOf(9, 1), a.filterRecent(30, 2, base).map { it.streamId })
        // Widening to 60 days admits entry 3.
        assertEquals(listOf(9, 1, 2, 3), a.filterRecent(60, 10, base).map { it.streamId })
        assertTrue(a.filterRecent(30, 10, emptyList()).isEmpty())

        // refreshRecent for series runs when the V3 layout is set and an adapter exists.
        a.isV3Layout = true
        a.recentAdapter = StreamAdapter({})
        val iso = SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(Date(now - 5 * day))
        // lastModified in seconds or ms is used when it parses; otherwise releaseDate yyyy-MM-dd
        // is tried, so 3 counts at 5 days old while 4, 5 and 7 are dropped and 6, at 61 days, is
        // too old.
        a.recentSource = listOf(Series(1, lastModified = "${s - 86400}"), Series(2, lastModified = "${now - 3 * day}"),
            Series(3, lastModified = "x", releaseDate = iso), Series(4, releaseDate = "null"), Series(5, lastModified = "bad"),
            Series(6, lastModified = "${s - 61 * 86400}"), Series(7, releaseDate = "ontem"))
        a.refreshRecent()
        assertEquals(listOf(1, 2, 3), a.recentAdapter!!.items.map { it.seriesId })
        // Seventy series a minute apart: the row keeps at most 60, newest first.
        a.recentSource = (1..70).map { Series(it, lastModified = "${s - it * 60}") }
        a.refreshRecent()
        assertEquals((1..60).toList(), a.recentAdapter!!.items.map { it.seriesId })
    }
}
