/*
 * Robolectric tests drive the series flow through the browser fragment, the info and details
 * screens, and the player. The browser reads cached series and categories, the info screen toggles
 * a favourite, details fetches seasons and episodes from a MockWebServer, and the player builds
 * its queue and writes resume and continue-watching state. Shared preferences ("UnitVPrefs",
 * "AppFavorites", "series_continue", "series_resume") are seeded before each screen is built,
 * because the screens read them during setup. The helpers build screens the way the app opens
 * them, and waitFor pumps the main looper so that background results reach the views before
 * assertions run.
 */
package app.vod.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import app.adapters.MediaListAdapter
import app.startup.ItemListAdapter
import com.example.unitv.R
import com.example.unitv.activities.InfoSeriesActivity
import com.example.unitv.activities.MainActivity
import com.example.unitv.activities.SeriesDetalheActivity
import com.example.unitv.activities.SeriesPlayerActivity
import com.example.unitv.activities.SeriesPlayerActivity.Companion as P
import com.example.unitv.models.Series
import com.example.unitv.models.VodCategory
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.FavoritesStore
import launcher.startProviders
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SeriesTest {
    /**
     * Application context behind every helper; preferences and CacheManager writes go through it,
     * so screens built later in the same test see them.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Polls for up to 5 s, idling the main looper and sleeping 50 ms per round so callbacks posted
     * from network or cache threads get to run.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        // Checked once more after the loop, so a condition met on the last idle still passes and a
        // timeout fails the test here instead of returning quietly.
        assertTrue(cond())
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private fun prefs(name: String) = app.getSharedPreferences(name, 0)

    /**
     * Writes the base URL and credentials the screens read on creation; commit() is synchronous,
     * so they are stored before the next activity is set up. The player tests show the result:
     * base + "series/u/p/11.mkv".
     */
    private fun login(base: String) = prefs("UnitVPrefs").edit().putString("baseUrl", base)
        .putString("username", "u").putString("password", "p").putBoolean("isLoggedIn", true).commit()

    /**
     * Reads the adapter's backing list rather than laid-out children, so a filter result is
     * visible even before the RecyclerView lays out rows; the cast is unchecked because the
     * adapter's type argument is erased.
     */
    @Suppress("UNCHECKED_CAST")
    private fun ids(rv: RecyclerView) = (rv.adapter as ItemListAdapter<Series>).items.map { it.seriesId }

    /** Hosts the browser in a plain activity whose content is the home's container. */
    private fun browse(series: List<Series>, cats: List<VodCategory>): Pair<AppCompatActivity, SeriesListFragment> {
        // The cache is filled before the fragment exists because the fragment reads series and
        // categories when it is created.
        CacheManager.saveSeries(app, series)
        CacheManager.saveSeriesCategories(app, cats)
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The FrameLayout takes the home's container id, so the fragment and its settings button
        // sit in the same container the home uses.
        act.setContentView(FrameLayout(act).apply { id = R.id.fragment_container_view })
        val f = SeriesListFragment()
        // commitNow, so the fragment's view exists when the pair is returned.
        act.supportFragmentManager.beginTransaction().add(R.id.fragment_container_view, f).commitNow()
        return act to f
    }

    @Test
    fun browserListsFixedEntriesAndCategories() {
        // Same yyyy-MM-dd form as releaseDate, so series 1 counts as released today while series 2
        // (2000-01-01) does not.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // Favourites are a JSON array of string ids; "2" makes series B the only favourite.
        prefs("AppFavorites").edit().putString("favoriteSeries", "[\"2\"]").commit()
        // "x" matches no series and is dropped, so Continue Assistindo shows [3, 1] in stored
        // order, not id order.
        prefs("series_continue").edit().putString("order", "[\"3\",\"x\",\"1\"]").commit()
        val (act, _) = browse(
            listOf(Series(1, "A", categoryId = "10", releaseDate = today), Series(2, "B", categoryId = "20", categoryName = "Drama", releaseDate = "2000-01-01"), Series(3, "C", categoryId = "99")),
            listOf(VodCategory("10", "PT | Ação"), VodCategory("30", "PT | Drama")))
        val cats = act.findViewById<RecyclerView>(R.id.seriesCategory)
        val grid = act.findViewById<RecyclerView>(R.id.seriesGrid)
        // With server categories cached, the first one ("PT | Ação", id 10) opens first and
        // matches series 1 by categoryId.
        assertEquals(listOf(1), ids(grid))
        // Six rows: the four fixed entries ahead of the two cached categories.
        waitFor { cats.childCount == 6 }
        assertEquals(listOf("Favoritos", "Continue Assistindo", "Recentes Lancados", "🗑️ Limpar Histórico", "PT | Ação", "PT | Drama"),
            (0 until 6).map { (cats.getChildAt(it) as TextView).text.toString() })
        // Row 2 shows [1, 3]: series 2, dated 2000-01-01, is left out while undated series 3
        // stays. Row 5, "PT | Drama" with id 30, matches no categoryId and falls back to the name,
        // reaching series 2 through its categoryName "Drama".
        val expected = mapOf(0 to listOf(2), 1 to listOf(3, 1), 2 to listOf(1, 3), 5 to listOf(2))
        for ((row, list) in expected) { cats.getChildAt(row).performClick(); assertEquals(list, ids(grid)) }
        // Row 3 clears the continue history, so row 1 then lists nothing.
        cats.getChildAt(3).performClick()
        assertEquals("Histórico de Continuar Assistindo apagado!", ShadowToast.getTextOfLatestToast())
        cats.getChildAt(1).performClick()
        assertEquals(emptyList<Int>(), ids(grid))

        // Back inside the browser moves focus to the category list instead of finishing the host.
        act.onBackPressedDispatcher.onBackPressed()
        assertTrue(cats.hasFocus())
        assertFalse(act.isFinishing)
        act.findViewById<android.view.View>(R.id.settings).performClick()
        // The settings button's transaction is not committed immediately, so the looper is idled
        // before checking the container.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(act.supportFragmentManager.findFragmentById(R.id.fragment_container_view) is SettingsFragment)

        // In the home a series click opens its page.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Here the fragment sits in MainActivity's content, where a grid click opens the info
        // screen instead of staying in a plain host.
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, SeriesListFragment()).commitNow()
        // Drops activities MainActivity started during setup, so the next recorded start is the
        // one caused by the click.
        shadowOf(app).clearNextStartedActivities()
        val mainGrid = main.findViewById<RecyclerView>(R.id.seriesGrid)
        // The cached category 10 still opens first, leaving series 1 as the only row.
        waitFor { mainGrid.childCount == 1 }
        mainGrid.getChildAt(0).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(InfoSeriesActivity::class.java.name, open.component?.className)
        assertEquals(1, (open.getSerializableExtra("serie") as Series).seriesId)
    }

    @Test
    fun categoryRulesMatchIdThenNameAndCapContinueAt120() {
        // Series 1 has categoryId "Drama", series 2 has categoryName "drama", and all others
        // (including 2) have categoryId "5".
        val many = (1..125).map { Series(it, "S$it", categoryId = if (it == 1) "Drama" else "5", categoryName = if (it == 2) "drama" else "x") }
        // Continue order lists all 125 ids newest first, more than the list keeps.
        prefs("series_continue").edit().putString("order", org.json.JSONArray((125 downTo 1).map { "$it" }).toString()).commit()
        val (_, f) = browse(many, emptyList())
        val grid = f.requireView().findViewById<RecyclerView>(R.id.seriesGrid)
        // Without server categories the browser opens Favoritos, empty here since no favourite is
        // stored.
        assertEquals(emptyList<Int>(), ids(grid)) // no server category: Favoritos opens
        f.onCategorySelected(VodCategory("continue", "Continue Assistindo"))
        // Capped at 120 entries: 125 down to 6 is exactly 120 ids, and 5..1 are cut.
        assertEquals((125 downTo 6).toList(), ids(grid))
        f.onCategorySelected(VodCategory("5", "PT | Drama"))
        // An id match wins: category "5" yields 2..125 and leaves out series 1, even though the
        // name "PT | Drama" would match it.
        assertEquals((2..125).toList(), ids(grid))
        f.onCategorySelected(VodCategory("77", "PT | Drama"))
        // Id 77 matches nothing, so the name is used after its "PT | " prefix, case-insensitively,
        // against both categoryId (series 1) and categoryName (series 2).
        assertEquals(listOf(1, 2), ids(grid))
        f.onCategorySelected(VodCategory("77", "Comédia"))
        // Neither id nor name matches, giving an empty grid rather than a fallback list.
        assertEquals(emptyList<Int>(), ids(grid))
    }

    @Test
    fun infoShowsSeriesTogglesFavouriteAndOpensDetails() {
        // Series 7 starts as a favourite, so the star opens at full alpha.
        prefs("AppFavorites").edit().putString("favoriteSeries", "[\"7\"]").commit()
        val s = Series(7, "Lost", plot = "Ilha")
        val a = Robolectric.buildActivity(InfoSeriesActivity::class.java, Intent(app, InfoSeriesActivity::class.java).putExtra("serie", s)).setup().get()
        assertEquals("Lost", a.findViewById<TextView>(R.id.seriesName).text.toString())
        // Alpha 1 marks a favourite; 0.45 marks a series that is not.
        assertEquals(1f, a.imageFav.alpha)
        a.imageFav.performClick()
        assertEquals("Removido dos favoritos.", ShadowToast.getTextOfLatestToast())
        assertEquals(0.45f, a.imageFav.alpha)
        // Removing the only favourite leaves an empty set, not a stale entry.
        assertEquals(emptySet<String>(), FavoritesStore.getFavoriteSeries(app))
        a.imageFav.performClick()
        assertEquals("Adicionado aos favoritos.", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("7"), FavoritesStore.getFavoriteSeries(app))
        // The details button forwards the same Series under "serie".
        a.findViewById<android.view.View>(R.id.btnDetails).performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(SeriesDetalheActivity::class.java.name, next.component?.className)
        assertEquals(s, next.getSerializableExtra("serie"))
        a.findViewById<android.view.View>(R.id.btnBack).performClick()
        assertTrue(a.isFinishing)
    }

    /** The details screen as InfoSeriesActivity's details button opens it. */
    private fun details(s: Series): SeriesDetalheActivity {
        // Goes through the info screen so the details activity is built from the exact intent that
        // screen starts.
        Robolectric.buildActivity(InfoSeriesActivity::class.java, Intent(app, InfoSeriesActivity::class.java).putExtra("serie", s))
            .setup().get().findViewById<android.view.View>(R.id.btnDetails).performClick()
        return Robolectric.buildActivity(SeriesDetalheActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    @Test
    fun detailsBindsSeasonsListsEpisodesAndPlaysWithQueue() {
        startProviders(app)
        // No login is stored yet, so details reports missing login data instead of fetching.
        details(Series(5, "Lost", cover = "file:///c.jpg")) // a cover loads through Picasso
        assertEquals("Dados de login não encontrados.", ShadowToast.getTextOfLatestToast())

        val server = MockWebServer()
        // Builds one episode JSON object; season is a number while id and episode_num are strings,
        // as the parser must accept.
        fun ep(id: Int, s: Int, e: Int) = "{\"id\":\"$id\",\"title\":\"E$id\",\"season\":$s,\"episode_num\":\"$e\",\"container_extension\":\"mkv\"}"
        // Seasons arrive keyed "10" before "2", and season 10's episodes arrive in the order 10,
        // 9, 1, so sorting is tested at both levels.
        server.enqueue(MockResponse().setBody("{\"info\":{\"name\":\"Lost (2004)\",\"plot\":\"Ilha\",\"genre\":\"Drama\"}," +
            "\"episodes\":{\"10\":[${ep(110, 10, 10)},${ep(109, 10, 9)},${ep(101, 10, 1)}],\"2\":[${ep(21, 2, 1)}]}}"))
        login(server.url("/").toString())
        val a = details(Series(5, "Lost", cover = "")) // a blank cover loads no image
        val name = a.findViewById<TextView>(R.id.name)
        waitFor { name.text.toString() == "Lost (2004)" }
        // The first recorded request is the series info call the details screen made.
        val req = server.takeRequest().requestUrl!!
        assertEquals(listOf("get_series_info", "u", "5"), listOf("action", "username", "series_id").map { req.queryParameter(it) })
        assertEquals("Drama", a.findViewById<TextView>(R.id.genero).text.toString())
        val seasons = a.findViewById<RecyclerView>(R.id.seasons_list)
        val episodes = a.findViewById<RecyclerView>(R.id.episodes_list)
        // Seasons sort numerically, so "2" comes before "10" where string order would invert them;
        // the first season's single episode is shown.
        assertEquals(listOf("2", "10"), (seasons.adapter as MediaListAdapter).items)
        assertEquals(listOf(21), ids(episodes))
        waitFor { seasons.childCount == 2 }
        assertEquals("Temp. 10", (seasons.getChildAt(1) as TextView).text.toString())
        // Focusing a season, not clicking it, switches the episode list, which is sorted by
        // episode number: 1, 9, 10 gives ids 101, 109, 110.
        seasons.getChildAt(1).requestFocus()
        assertEquals(listOf(101, 109, 110), ids(episodes))
        waitFor { episodes.childCount == 3 }
        // Clicking the second episode (109) queues it and the rest of the season after it, so 101
        // is left out.
        episodes.getChildAt(1).performClick()
        val play = shadowOf(app).nextStartedActivity
        assertEquals(SeriesPlayerActivity::class.java.name, play.component?.className)
        assertEquals(109, play.getIntExtra(P.EXTRA_EP_ID, 0))
        assertEquals(listOf(109, 110), play.getIntArrayExtra(P.EXTRA_QUEUE_IDS)!!.toList())
        assertEquals(listOf("E109", "E110"), play.getStringArrayListExtra(P.EXTRA_QUEUE_TITLES))
        // Series id, name and the blank cover are passed through unchanged.
        assertEquals(listOf(5, "Lost", ""), listOf(play.getIntExtra(P.EXTRA_SERIES_ID, 0),
            play.getStringExtra(P.EXTRA_SERIES_NAME), play.getStringExtra(P.EXTRA_SERIES_COVER)))
        server.shutdown()
    }

    /** 10 s of 8 kHz mono 8-bit PCM. */
    private fun wav(): ByteArray {
        // 8000 samples per second for 10 s at one byte each gives 80000 data bytes after a 44-byte
        // header; the RIFF size 36 + n counts everything after its first 8 bytes. A 10 s length
        // makes 9800 ms fall past 95 %.
        val n = 80000
        return ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + n)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000)
            .putShort(1).putShort(8).put("data".toByteArray()).putInt(n).array()
    }

    /**
     * Episode 11 of series 7 is given with a leading-dot extension, and it still becomes "11.mkv".
     * extras lets each test add a queue or a next episode. The login is written before setup(), so
     * onCreate reads it.
     */
    private fun player(server: MockWebServer, extras: Intent.() -> Unit) =
        Robolectric.buildActivity(SeriesPlayerActivity::class.java, Intent(app, SeriesPlayerActivity::class.java)
            .putExtra(P.EXTRA_EP_ID, 11).putExtra(P.EXTRA_EP_EXT, ".mkv").putExtra(P.EXTRA_SERIES_ID, 7).apply(extras)).also {
            login(server.url("/").toString())
        }.setup()

    /**
     * Lists the URI of every media item in the player's playlist, in order.
     */
    private fun uris(c: org.robolectric.android.controller.ActivityController<SeriesPlayerActivity>) =
        c.get().findViewById<PlayerView>(R.id.exoPlayerView).player!!.let { p -> (0 until p.mediaItemCount).map { p.getMediaItemAt(it).localConfiguration!!.uri.toString() } }

    @Test
    fun playerPlaysQueueResumesAndSavesProgress() {
        val server = MockWebServer()
        // Each media response waits on this latch for up to 5 s, so the player cannot finish
        // loading before the test pauses it.
        val held = CountDownLatch(1) // the media answers once the test holds the player
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(wav())).also { held.await(5, TimeUnit.SECONDS) }
        }
        val base = server.url("/").toString()
        // Saved resume position for episode 11.
        prefs("series_resume").edit().putLong("ep_11", 5000).commit()
        // An existing continue entry for series 9 checks that saving series 7 puts it ahead of
        // older entries.
        prefs("series_continue").edit().putString("s_9", "{}").putString("order", "[\"9\"]").commit()
        val c = player(server) {
            // Three queue ids but only two extensions: the playlist holds just the first two
            // episodes.
            putExtra(P.EXTRA_QUEUE_IDS, intArrayOf(11, 12, 13)).putStringArrayListExtra(P.EXTRA_QUEUE_EXTS, arrayListOf("mkv", "mp4"))
            putExtra(P.EXTRA_SERIES_NAME, "Lost")
        }
        assertEquals(listOf("${base}series/u/p/11.mkv", "${base}series/u/p/12.mp4"), uris(c))
        val p = c.get().findViewById<PlayerView>(R.id.exoPlayerView).player!!
        // Pausing before the media loads keeps playback at the resumed 5000 ms while the duration
        // is read.
        p.pause() // holds the resumed position while the duration loads
        held.countDown()
        waitFor { p.duration > 0 }
        assertEquals(5000L, p.currentPosition)
        // Pause then stop triggers the save: series 7 moves to the front of the order and its
        // entry records episode, position and name.
        c.pause().stop()
        val cont = prefs("series_continue")
        assertEquals("[\"7\",\"9\"]", cont.getString("order", null))
        val entry = JSONObject(cont.getString("s_7", null)!!)
        assertEquals(listOf("11", 5000L, "Lost"), listOf(entry.getString("episodeId"), entry.getLong("positionMs"), entry.getString("seriesName")))

        // Finished (past 95 %): position 0 and the series leaves continue watching.
        c.restart()
        waitFor { p.duration > 0 }
        // 9800 of 10000 ms is 98 %, past the 95 % finish threshold.
        p.pause(); p.seekTo(9800)
        c.stop()
        // A finished episode stores position 0 and its series leaves continue watching.
        assertEquals(0L, prefs("series_resume").getLong("ep_11", -1))
        assertEquals("[\"9\"]", cont.getString("order", null))
        assertFalse(cont.contains("s_7"))
        // Advanced to the next episode, the player keeps it across stop and start.
        p.seekToNextMediaItem()
        c.restart()
        assertEquals("12", p.currentMediaItem!!.mediaId)
        c.destroy()
        server.shutdown()
    }

    @Test
    fun playerWithoutQueueAddsNextEpisodeAndUnknownDurationDropsSeries() {
        // No response is queued, so media requests hang and the duration stays unknown.
        val server = MockWebServer() // never answers: the duration stays unknown
        val base = server.url("/").toString()
        // An earlier resume position that must survive an unplayed session.
        prefs("series_resume").edit().putLong("ep_11", 3000).commit()
        // Series 7 is already in continue watching, and the unknown duration must remove it.
        prefs("series_continue").edit().putString("s_7", "{}").putString("order", "[\"7\",\"9\"]").commit()
        // No queue: only the next episode id, which is requested as .mp4 since no extension is
        // given for it.
        val c = player(server) { putExtra(P.EXTRA_NEXT_EP_ID, 12) }
        assertEquals(listOf("${base}series/u/p/11.mkv", "${base}series/u/p/12.mp4"), uris(c))
        c.pause().stop()
        // The stored position stays 3000, and the unknown duration is saved as 0.
        assertEquals(3000L, prefs("series_resume").getLong("ep_11", -1))
        assertEquals(0L, prefs("series_resume").getLong("dur_ep_11", -1))
        assertEquals("[\"9\"]", prefs("series_continue").getString("order", null))
        assertFalse(prefs("series_continue").contains("s_7"))
        c.destroy()
        server.shutdown()
    }
}
