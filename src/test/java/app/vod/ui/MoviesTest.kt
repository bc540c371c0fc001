/*
 * Robolectric tests of the movie screens, driven entirely from cached data. setUp saves a login
 * whose base has nothing answering, three movies in two categories, and one series. Fragments are
 * hosted in a bare activity, list items are clicked by binding a fresh holder outside layout, and
 * started intents are read from the application's queue. The cases cover the category browser and
 * its built-in categories, details and favourites, the player's resume position, and both search
 * screens.
 */
package app.vod.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.SearchHeaderItem
import app.adapters.StreamAdapter
import com.example.unitv.R
import com.example.unitv.activities.*
import com.example.unitv.models.Series
import com.example.unitv.models.VodCategory
import com.example.unitv.models.VodStream
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.FavoritesStore
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MoviesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One clock for all fixtures, so their relative ages stay consistent within a run.
     */
    private val now = System.currentTimeMillis()
    private fun prefs(n: String) = app.getSharedPreferences(n, Context.MODE_PRIVATE)
    /**
     * The added values are strings. Matrix is a day old in seconds, Avatar two days old in
     * milliseconds, and Velho Oeste forty days old in seconds, so the recent category sees both
     * units and one old item.
     */
    private val matrix = VodStream(1, "Matrix", added = "${now / 1000 - 86400}", categoryId = "10", containerExtension = "mkv")
    private val avatar = VodStream(2, "Avatar", added = "${now - 2 * 86400000}", categoryId = "20", containerExtension = "mp4")
    private val old = VodStream(3, "Velho Oeste", added = "${now / 1000 - 40 * 86400}", categoryId = "10")
    private val dark = Series(7, "Dark Matrix")

    @Before fun setUp() {
        // This base also forms the player's stream URL in vodPlayer.
        prefs("UnitVPrefs").edit().putString("baseUrl", "http://127.0.0.1:1/").putString("username", "u")
            .putString("password", "p").putBoolean("isLoggedIn", true).apply()
        CacheManager.saveVodStreams(app, listOf(matrix, avatar, old))
        CacheManager.saveVodCategories(app, listOf(VodCategory("10", "Ação"), VodCategory("20", "Drama")))
        CacheManager.saveSeries(app, listOf(dark))
    }

    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Unlike waitFor, this does not assert; callers check the result themselves afterwards.
        while (!cond() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }

    private fun <F : Fragment> host(f: F): F {
        val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commitNow followed by idle runs onCreateView and any posted work before the test touches
        // the fragment.
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return f
    }

    @Suppress("UNCHECKED_CAST")
    private fun click(rv: RecyclerView, pos: Int) {
        // Creates and binds a holder directly, so no layout pass is needed and any view type,
        // including a search header, can be clicked.
        val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val h = a.createViewHolder(rv, a.getItemViewType(pos))
        a.bindViewHolder(h, pos)
        h.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown(f: FilmesFragment) = (f.rvFilmes.adapter as StreamAdapter<VodStream>).items.map { it.streamId }
    private fun next() = shadowOf(app).nextStartedActivity

    @Test fun moviesBrowser() {
        // Movie 2 is a favourite, stored as a JSON set of string ids.
        FavoritesStore.gson.toJson(setOf("2")).let { prefs("AppFavorites").edit().putString("favoriteMovies", it).apply() }
        // A saved position for movie 3 puts it in continue_watch.
        prefs("vod_resume").edit().putLong("vod_3_pos", 5000).apply()
        val f = host(FilmesFragment())
        // The four built-in categories come first, followed by the server's categories in their
        // order.
        assertEquals(listOf("favorites", "continue_watch", "recent", "clear_history", "10", "20"), f.categories.map { it.categoryId })
        assertEquals(6, f.rvCategorias.adapter!!.itemCount)
        // The screen opens on the first server category, "10": Matrix and Velho Oeste.
        assertEquals(listOf(1, 3), shown(f))
        val v = f.requireView()
        v.findViewById<View>(R.id.btnFavoritos).performClick(); assertEquals(listOf(2), shown(f))
        // Lists movie 3, the only one with a saved position.
        v.findViewById<View>(R.id.btnMais).performClick(); assertEquals(listOf(3), shown(f))
        // Lists the recent movies: 1 and 2, but not the forty-day-old 3.
        v.findViewById<View>(R.id.btnLista).performClick(); assertEquals(listOf(1, 2), shown(f))
        // Position 5 is category "20", which holds only Avatar.
        click(f.rvCategorias, 5); assertEquals(listOf(2), shown(f))
        // Position 3 is clear_history: it empties vod_resume and shows category "10" again.
        click(f.rvCategorias, 3)
        assertTrue(prefs("vod_resume").all.isEmpty())
        assertEquals("Histórico de Continuar Assistindo apagado!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(1, 3), shown(f))
        // Rotating backwards moves only the server categories; the four built-ins stay in front.
        f.rotateCategories(false)
        assertEquals(listOf("favorites", "continue_watch", "recent", "clear_history", "20", "10"), f.categories.map { it.categoryId })
        v.findViewById<View>(R.id.btnBusca).performClick()
        assertEquals(SearchActivity::class.java.name, next().component!!.className)
        click(f.rvFilmes, 0)
        assertEquals(1, next().getIntExtra("extra_vod_id", 0))
        v.findViewById<View>(R.id.btnPerfil).performClick()
        // The refresh button closes the profile dialog, and the exit button finishes the host
        // activity.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnAtualizar).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        v.findViewById<View>(R.id.btnPerfil).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnSair).performClick()
        assertTrue(f.requireActivity().isFinishing)
    }

    @Test fun specialCategoriesAndFilter() {
        CacheManager.saveVodCategories(app, emptyList())
        val f = host(FilmesFragment())
        // Sem categorias do servidor abre "Recentes"
        assertEquals("recent", f.selectedCategory!!.categoryId)
        // 130 movies aged 1 to 130 seconds in milliseconds, plus the forty-day-old movie and one
        // with no date.
        f.streams = (1..130).map { VodStream(it, "F$it", added = "${now - it * 1000}") } + old + VodStream(200, "Sem data")
        f.loadCategoryStreams(VodCategory("recent"))
        // Recent is capped at 120, newest first; the old movie and the undated one are left out.
        assertEquals((1..120).toList(), shown(f))
        // A movie with a null categoryId matches no category.
        f.streams = listOf(matrix, avatar, old, VodStream(4, "X", categoryId = null))
        f.loadCategoryStreams(VodCategory("10")); assertEquals(listOf(1, 3), shown(f))
        // No favourites are saved in this test, so the list is empty.
        f.loadCategoryStreams(VodCategory("favorites")); assertEquals(emptyList<Int>(), shown(f))
        prefs("vod_resume").edit().putLong("vod_3_pos", 1).putLong("vod_1_pos", 1).apply()
        // Both saved positions count; the result is [1, 3] even though 3 was saved first.
        f.loadCategoryStreams(VodCategory("continue_watch")); assertEquals(listOf(1, 3), shown(f))
    }

    @Test fun movieDetails() {
        val i = Intent(app, FilmeDetalhesActivity::class.java).putExtra("extra_vod_name", "Matrix")
            .putExtra("extra_vod_id", 1).putExtra("extra_vod_ext", "mkv")
        val a = Robolectric.buildActivity(FilmeDetalhesActivity::class.java, i).setup().get()
        assertEquals("Matrix", a.findViewById<TextView>(R.id.tvVodName).text.toString())
        a.findViewById<View>(R.id.btnAssistir).performClick()
        val p = next()
        assertEquals(VodPlayerActivity::class.java.name, p.component!!.className)
        // The player receives the same name, id and extension extras.
        assertEquals(listOf("Matrix", 1, "mkv"), listOf(p.getStringExtra("extra_vod_name"), p.getIntExtra("extra_vod_id", 0), p.getStringExtra("extra_vod_ext")))
        val fav = a.findViewById<ImageView>(R.id.imageFav)
        // Alpha 0.45 marks a non-favourite and 1.0 a favourite; each click toggles the stored set
        // and the alpha together.
        assertEquals(0.45f, fav.alpha, 0f)
        fav.performClick()
        assertEquals(setOf("1"), FavoritesStore.getFavoriteMovieIds(app)); assertEquals(1.0f, fav.alpha, 0f)
        fav.performClick()
        assertEquals(emptySet<String>(), FavoritesStore.getFavoriteMovieIds(app)); assertEquals(0.45f, fav.alpha, 0f)
        a.findViewById<View>(R.id.btnVoltar).performClick(); assertTrue(a.isFinishing)

        // Id 0 is refused with a toast, and no player is started.
        i.putExtra("extra_vod_id", 0)
        Robolectric.buildActivity(FilmeDetalhesActivity::class.java, i).setup().get().findViewById<View>(R.id.btnAssistir).performClick()
        assertEquals("VOD inválido.", ShadowToast.getTextOfLatestToast())
        assertNull(next())
    }

    @Test fun vodPlayer() {
        // A saved position of 5000 ms is restored when the player starts.
        prefs("vod_resume").edit().putLong("vod_1_pos", 5000).apply()
        val i = Intent(app, VodPlayerActivity::class.java).putExtra("extra_vod_id", 1).putExtra("extra_vod_ext", "mkv")
        val c = Robolectric.buildActivity(VodPlayerActivity::class.java, i).setup()
        val player = c.get().exoPlayer!!
        // The URL is built as base/movie/username/password/id.extension from the saved login and
        // the extras.
        assertEquals("http://127.0.0.1:1/movie/u/p/1.mkv", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(5000L, player.currentPosition)
        player.seekTo(7000)
        // Stopping writes the current position, 7000, back under vod_1_pos.
        c.pause().stop()
        assertEquals(7000L, prefs("vod_resume").getLong("vod_1_pos", 0))
        c.restart()
        assertTrue(player.playWhenReady)
        c.destroy()
        i.putExtra("extra_vod_id", 0)
        // Id 0 makes the activity finish during setup.
        assertTrue(Robolectric.buildActivity(VodPlayerActivity::class.java, i).setup().get().isFinishing)
    }

    /**
     * The labels of search rows: a header's title, otherwise the movie or series name.
     */
    private fun labels(items: List<Any>) = items.map { if (it is SearchHeaderItem) it.title else (it as? VodStream)?.name ?: (it as Series).name }

    @Test fun searchActivity() {
        val a = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.rv_search_result)
        val empty = a.findViewById<View>(R.id.tv_search_empty)
        assertEquals(View.GONE, empty.visibility)
        a.findViewById<EditText>(R.id.input_search).setText("MATRIX")
        // "MATRIX" matches both titles regardless of case, and results arrive asynchronously,
        // hence the polling.
        idleUntil { rv.adapter!!.itemCount > 0 }
        // A header comes before each non-empty group: movies first, then series.
        assertEquals(listOf("Filmes Encontrados", "Matrix", "Séries Encontrados", "Dark Matrix"), labels((rv.adapter as app.adapters.SearchAdapter).items))
        click(rv, 1)
        assertEquals(1, next().getIntExtra("extra_vod_id", 0))
        // Position 3, the series row, opens InfoSeriesActivity with the Series itself as a
        // serializable extra.
        click(rv, 3)
        next().let { assertEquals(InfoSeriesActivity::class.java.name to 7, it.component!!.className to (it.getSerializableExtra("serie") as Series).seriesId) }
        a.findViewById<EditText>(R.id.input_search).setText("zzz")
        // No match shows the empty label and hides the list.
        idleUntil { empty.visibility == View.VISIBLE }
        assertEquals(View.GONE, rv.visibility)
    }

    @Test fun searchFragment() {
        val f = host(SearchFragment())
        f.inputSearch.setText("dark")
        idleUntil { f.searchAdapter.items.isNotEmpty() }
        // Only the series group appears for "dark"; the empty movie group gets no header.
        assertEquals(listOf("Séries", "Dark Matrix"), labels(f.searchAdapter.items))
        // Cancelling the debounce timer and then pressing search runs the query at once, without
        // idling.
        f.inputSearch.setText("AVATAR"); f.debounceTimer!!.cancel()
        f.inputSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(listOf("Filmes", "Avatar"), labels(f.searchAdapter.items))
        val span = (f.rvSearchResult.layoutManager as GridLayoutManager).spanSizeLookup
        // Headers span all four columns, while results take one.
        assertEquals(listOf(4, 1), (0..1).map { span.getSpanSize(it) })
        click(f.rvSearchResult, 1)
        // A movie chosen here opens VodPlayerActivity.
        assertEquals(VodPlayerActivity::class.java.name, next().component!!.className)
        f.requireActivity().onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Back removes the fragment from its host.
        assertFalse(f.isAdded)
        // Only the item whose name contains "matrix", ignoring case, is kept; Series(8), given no
        // name, is dropped.
        assertEquals(listOf(dark), SearchFragment.filterList(listOf(dark, Series(8), Series(9, "Outra")), "matrix") { (it as Series).name })
        // An empty query returns nothing rather than everything.
        assertEquals(emptyList<Any>(), SearchFragment.filterList(listOf(dark), "") { (it as Series).name })
    }
}
