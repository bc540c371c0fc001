/*
 * Robolectric tests cover the streaming grids, the live TV channel and stream lists,
 * MediaListAdapter's diffing and selection, and the settings screen. Before each test, VOD
 * categories and streams are cached so that each streaming screen's selection by category or name
 * keyword can be checked against a known catalogue. Helpers start activities or host a fragment
 * inside a streaming activity's container, then read either adapter items or the laid-out rows.
 * The main looper is idled after setup and after every change so that RecyclerViews lay out rows
 * before they are inspected.
 */
package app.vod.ui

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.commitNow
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ItemClickListener
import app.adapters.MediaListAdapter
import app.adapters.StreamClickListener
import app.adapters.StreamAdapter
import com.example.unitv.R
import com.example.unitv.activities.*
import com.example.unitv.models.*
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.SettingsManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamingTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun catalogue() {
        // Category names carry the keywords that some grids select by category.
        CacheManager.saveVodCategories(ctx, listOf(VodCategory("1", "Netflix Ação"), VodCategory("2", "Desenhos Disney"),
            VodCategory("3", "Adulto"), VodCategory("4", "Esportes")))
        // Each grid selects its own set; "FICCAO" (no accent) and a null name match no name keyword.
        CacheManager.saveVodStreams(ctx, listOf(VodStream(11, "Drama da Globo", categoryId = "4"),
            VodStream(12, "Paramount+ Show", categoryId = "1"), VodStream(13, "Prime Video Especial", categoryId = "2"),
            VodStream(14, "Star+ Original", categoryId = "3"), VodStream(15, "FICCAO sem acento", categoryId = "4"),
            VodStream(16, null, categoryId = "1"), VodStream(17, "SUSPENSE noturno")))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles after setup so the first layout pass and any posted loading have run.
     */
    private fun <A : AppCompatActivity> start(c: Class<A>) = Robolectric.buildActivity(c).setup().get().also { idle() }

    /** Shows [f] full screen in a streaming activity's container, as the home shows its screens. */
    private fun host(f: Fragment): View {
        // A streaming activity is used only because its layout has fragment_container_view;
        // replace swaps out whatever it showed.
        val a = start(NetflixActivity::class.java)
        a.supportFragmentManager.commitNow { replace(R.id.fragment_container_view, f) }
        // commitNow creates the view, but rows appear only after this layout pass.
        idle()
        return f.requireView()
    }

    private fun names(rv: RecyclerView) = (rv.adapter as StreamAdapter<*>).items.map { (it as VodStream).name }

    /**
     * Fails with a null assertion if the row at that position has not been laid out.
     */
    private fun row(rv: RecyclerView, i: Int): View = rv.findViewHolderForAdapterPosition(i)!!.itemView

    @Test
    fun eachStreamingActivityShowsItsGridAndBackCloses() {
        // Each activity is paired with its RecyclerView id and the expected names; two activities
        // share one id. Stream 16 appears through its category despite its null name, 17 appears
        // only through its name, and 15 appears in no grid.
        val expected = mapOf(
            DisneyActivity::class.java to (R.id.rvDisney to listOf("Prime Video Especial")),
            GloboplayActivity::class.java to (R.id.rvGloboplay to listOf("Drama da Globo")),
            NetflixActivity::class.java to (R.id.rvNetflix to listOf("Paramount+ Show", null)),
            ParamountActivity::class.java to (R.id.rvParamount to listOf("Paramount+ Show", "SUSPENSE noturno")),
            PrimeVideoActivity::class.java to (R.id.rvPrimeVideo to listOf("Prime Video Especial", "SUSPENSE noturno")),
            StarActivity::class.java to (R.id.rvParamount to listOf("Star+ Original")))
        for ((c, e) in expected) {
            val a = start(c)
            val rv = a.findViewById<RecyclerView>(e.first)
            assertEquals(c.simpleName, e.second, names(rv))
            // The child count equals the item count, so every expected row is actually laid out.
            assertEquals(e.second.size, rv.childCount)
            // Back from any streaming activity finishes it.
            a.onBackPressedDispatcher.onBackPressed()
            assertTrue(c.simpleName, a.isFinishing)
        }
    }

    @Test
    fun disneyAndGloboplayItemsOpenDetails() {
        for ((c, id) in listOf(DisneyActivity::class.java to R.id.rvDisney, GloboplayActivity::class.java to R.id.rvGloboplay)) {
            val a: Activity = start(c)
            // The first row of each grid opens film details for that stream.
            row(a.findViewById(id), 0).performClick()
            val i = shadowOf(a).nextStartedActivity
            assertEquals(FilmeDetalhesActivity::class.java.name, i.component!!.className)
            assertEquals(if (c == DisneyActivity::class.java) 13 else 11, i.getIntExtra("extra_vod_id", 0))
        }
    }

    @Test
    fun adultGridSelectsByCategoryKeyword() {
        // The adult list reuses the rvNetflix id and selects stream 14 through the "Adulto"
        // category.
        assertEquals(listOf("Star+ Original"), names(host(HentaiListFragment()).findViewById(R.id.rvNetflix)))
    }

    private fun text(r: View, id: Int) = r.findViewById<TextView>(id).text.toString()

    /**
     * Stores favourite channel ids as a JSON array of quoted strings; with no ids it writes "[]".
     */
    private fun favourites(vararg ids: String) = ctx.getSharedPreferences("AppFavorites", Context.MODE_PRIVATE).edit()
        .putString("favoriteChannels", ids.joinToString(",", "[", "]") { "\"$it\"" }).commit()

    @Test
    fun liveTvListsChannelsThenTheChosenChannelsStreams() {
        // Streams 1 and 3 share name and category; stream 2 has an empty icon.
        CacheManager.saveStreams(ctx, listOf(LiveStream(1, "Globo", null, "10"), LiveStream(2, "ESPN", "", "20"), LiveStream(3, "Globo", null, "10")))
        favourites("3")
        val v = host(TvListLiveFragment())
        val ch = v.findViewById<RecyclerView>(R.id.rvChannels)
        val st = v.findViewById<RecyclerView>(R.id.rvStreams)
        // Without an animator, notifyItemChanged rebinds the same holder, so row(ch, 0) afterwards
        // still returns the view whose title was overwritten.
        ch.itemAnimator = null // rows are rebound in place, not cross-faded
        // Streams with the same name collapse into one channel, listed in order of first
        // appearance.
        assertEquals(listOf("Globo", "ESPN"), (0..1).map { text(row(ch, it), R.id.title) })
        assertEquals("Categoria ID: 20", text(row(ch, 1), R.id.subtitle))
        // An empty icon falls back to the blank_tv drawable.
        assertEquals(R.drawable.blank_tv, shadowOf(row(ch, 1).findViewById<ImageView>(R.id.icon).drawable).createdFromResId)
        // The channel's star shows because one of its streams (3) is a favourite.
        assertEquals(listOf(View.VISIBLE, View.GONE), (0..1).map { row(ch, it).findViewById<View>(R.id.favoriteIcon).visibility })
        // The stream list stays empty until a channel is chosen.
        assertEquals(0, st.adapter!!.itemCount)

        // Focus alone, without a click, fills the stream list with that channel's streams.
        row(ch, 0).requestFocus(); idle()
        assertEquals(listOf("Globo", "Globo"), (0..1).map { text(row(st, it), R.id.title) })
        // Stars are per stream: only stream 3 is marked.
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { row(st, it).findViewById<View>(R.id.favoriteIcon).visibility })

        // "fav_changed" redraws only the star; a change without payload rebinds the whole row.
        favourites()
        // A hand-set title shows whether the next notify rebinds the whole row.
        row(ch, 0).findViewById<TextView>(R.id.title).text = "x"
        ch.adapter!!.notifyItemChanged(0, "fav_changed"); idle()
        assertEquals(View.GONE, row(ch, 0).findViewById<View>(R.id.favoriteIcon).visibility)
        assertEquals("x", text(row(ch, 0), R.id.title))
        ch.adapter!!.notifyItemChanged(0); idle()
        assertEquals("Globo", text(row(ch, 0), R.id.title))
    }

    @Test
    fun mediaListAdapterKeepsSelectionByNameOrIdAndDiffs() {
        // Three channels keyed by name; e is later copied with different streams under the same
        // name.
        val g = LogicalChannel("Globo", listOf(LiveStream(1)))
        val e = LogicalChannel("ESPN", listOf(LiveStream(2)))
        val s = LogicalChannel("SporTV", listOf(LiveStream(4)))
        val channels = MediaListAdapter(ItemClickListener {})
        val events = mutableListOf<String>()
        // Records insertions, removals and changes as "+pos", "-pos" and "~pos" to show exactly
        // which diff updates setItems sends.
        channels.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(p: Int, n: Int) { events += "+$p" }
            override fun onItemRangeRemoved(p: Int, n: Int) { events += "-$p" }
            override fun onItemRangeChanged(p: Int, n: Int, o: Any?) { events += "~$p" }
        })
        channels.setItems(listOf(g, e))
        channels.selectedPosition = 1
        events.clear()
        channels.setItems(listOf(g, e, s))
        // Appending one channel yields a single insertion at 2 rather than a full refresh.
        assertEquals(listOf("+2"), events)
        channels.setItems(listOf(g, e.copy(streams = listOf(LiveStream(5))), s))
        // Same name but different streams counts as the same item with changed content, reported
        // as a change at 1.
        assertEquals(listOf("+2", "~1"), events)
        channels.setItems(listOf(s, g, e))
        // Selection follows the channel by name: e moves from position 1 to 2.
        assertEquals(2, channels.selectedPosition)
        channels.setItems(listOf(e, g))
        assertEquals(0, channels.selectedPosition)
        channels.setItems(listOf(g))
        // When the selected channel disappears, the selection becomes -1.
        assertEquals(-1, channels.selectedPosition)

        val streams = MediaListAdapter(StreamClickListener {})
        streams.setItems(listOf(LiveStream(1, "a"), LiveStream(2, "b")))
        streams.selectedPosition = 0
        streams.setItems(listOf(LiveStream(2, "b"), LiveStream(1, "renomeado")))
        // For streams, selection follows the stream id even though its name changed, moving to
        // position 1.
        assertEquals(1, streams.selectedPosition)
    }

    @Test
    fun settingsSetLayoutAndSplashFlagThatRoutingFollows() {
        // Layout 1 must show as the rbNative radio button checked.
        SettingsManager(ctx).layoutPrincipal = 1
        val v = host(SettingsFragment())
        assertTrue(v.findViewById<RadioButton>(R.id.rbNative).isChecked)
        // The splash flag is unset (null) until the checkbox is touched.
        assertNull(CacheManager.getShowSplash(ctx))
        v.findViewById<View>(R.id.cbSkipIntro).performClick()
        assertEquals(true, CacheManager.getShowSplash(ctx))
        // With a user cached, starting MainActivity without extras routes by the chosen layout.
        CacheManager.saveUserInfo(ctx, UserInfo("ana"))
        for ((rb, target) in listOf(R.id.rbUniTV to UniTVActivity::class.java, R.id.rbLogin to LoginActivity::class.java,
                R.id.rbNative to NativeActivity::class.java)) {
            v.findViewById<View>(rb).performClick()
            // Each radio choice is saved immediately, and a fresh MainActivity starts the matching
            // activity.
            assertEquals(target.name, shadowOf(start(MainActivity::class.java)).nextStartedActivity.component!!.className)
        }
    }
}
