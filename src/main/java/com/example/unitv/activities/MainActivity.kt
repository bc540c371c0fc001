/*
 * Hosts the home screen in one of three layouts or, unless launched with EXTRA_OPEN_HOME, only
 * routes to the next activity and finishes. The flags isV2Layout and isV3Layout pick which binding
 * the refresh, details and expiry methods write to, and with both false the V1 binding is used.
 * Catalogue lists come from featuredSource and recentSource when they are non-empty, otherwise
 * from AppCache. They are narrowed by timestamp through parseTimestamp or seriesSortKey before
 * they reach the adapters. Browsers open as fragments in a full-screen container tied to the back
 * stack, and dialogs handle streaming shortcuts, profile info and manual refresh.
 */
package com.example.unitv.activities

import navigation.NavigationController
import helpers.ActivityHelper
import com.example.unitv.R
import com.example.unitv.models.Series
import com.example.unitv.models.VodStream
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.SettingsManager
import com.example.unitv.utils.DialogClickListener
import com.example.unitv.utils.VencimentoAlertHelper
import com.squareup.picasso.Picasso
import dialogs.ProfileInfoDialogFragment
import databinding.LayoutBindingV1
import app.startup.LayoutBindingV2
import app.startup.LayoutBindingV3
import app.adapters.StreamAdapter
import app.startup.StreamingEntry
import app.startup.ItemListAdapter
import app.startup.MainActivityInitializer
import app.startup.SessionLoadCoroutine
import app.vod.ui.FilmesFragment
import app.vod.ui.SearchFragment
import app.vod.ui.SeriesListFragment
import app.vod.ui.SettingsFragment
import app.vod.ui.TvListLiveFragment
import com.example.unitv.utils.Constants
import com.example.unitv.utils.ThemeManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import services.DnsService
import viewmodels.MainViewModel
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("SetTextI18n")
class MainActivity : AppCompatActivity() {

    /**
     * Bindings of the three home layouts; only the one matching the flags below is written, and
     * every access goes through ?. so a binding that is still null is skipped.
     */
    var bindingV1: LayoutBindingV1? = null
    var bindingV2: LayoutBindingV2? = null
    var isV2Layout = false

    var bindingV3: LayoutBindingV3? = null
    var isV3Layout = false

    lateinit var navigationController: NavigationController
    lateinit var userDataLoader: ActivityHelper
    private lateinit var settingsManager: SettingsManager

    /** The home's theme choice ("current_theme_id" in its prefs), written by MainActivityInitializer. */
    val themeManager by lazy { ThemeManager(this) }

    /**
     * These adapters are null until assigned elsewhere; refreshTop10, refreshFeatured and
     * refreshRecent return early while their adapter is null.
     */
    var top10Adapter: ItemListAdapter<VodStream>? = null
    var featuredAdapter: StreamAdapter<VodStream>? = null
    var recentAdapter: StreamAdapter<Series>? = null
    /**
     * Main-thread scope with its own Job, so onDestroy can cancel every coroutine launched on it,
     * including the synopsis job.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Holds the last synopsis job; showStreamDetails cancels it before launching another, so only
     * the latest selection runs.
     */
    private var detailJob: Job? = null
    var loadingDialog: Dialog? = null
    /**
     * Applied by onActivityResult when the requestFastConnect request returns RESULT_OK and this
     * value is non-null.
     */
    private var pendingDns: String? = null
    private var streamingsDialog: Dialog? = null

    val viewModel: MainViewModel by viewModels()

    /**
     * When non-empty, refreshRecent uses this instead of AppCache.series.
     */
    var recentSource: List<Series> = emptyList()

    /**
     * When non-empty, refreshFeatured and refreshTop10 use this instead of AppCache.vodStreams.
     */
    var featuredSource: List<VodStream> = emptyList()

    /**
     * Synopsis text keyed by streamId; only ids above zero are read or stored, and once a
     * non-blank text is stored showStreamDetails shows it without launching a job.
     */
    private val synopsisCache = mutableMapOf<Int, String>()
    /**
     * Stream shown in the V3 panel, -1 before any selection; the synopsis job writes only if this
     * still equals its id, so a late job cannot overwrite a newer selection.
     */
    private var selectedStreamId: Int = -1

    companion object {
        private const val DEFAULT_FLAG = 0

        /** Boolean extra of IntroActivity and LoginActivity: open the home instead of routing. */
        const val EXTRA_OPEN_HOME = "OPEN_HOME"
    }

    /**
     * Request code matched in onActivityResult to apply pendingDns.
     */
    private val requestFastConnect = 1001

    /**
     * Only the down event is intercepted: the Search key or Ctrl+F opens SearchActivity and is
     * consumed, while every other event, including the matching up event, goes to the default
     * dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            val isCtrlF = event.keyCode == KeyEvent.KEYCODE_F && event.isCtrlPressed

            if (event.keyCode == KeyEvent.KEYCODE_SEARCH || isCtrlF) {
                startActivity(Intent(this, SearchActivity::class.java))
                return true
            }

        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Confirmation dialog behind showManualRefreshDialog; the confirm action is delegated to
     * DialogClickListener with code 1, while cancel only dismisses.
     */
    private fun showConfirmDialog() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_confirm_action)
        dialog.setCancelable(true)

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnConfirm = dialog.findViewById<Button>(R.id.btnConfirm)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)

        btnConfirm.setOnClickListener(DialogClickListener(1, dialog, this))

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        // Focus moves to Cancel 100 ms after show(), so confirming needs a deliberate move to the
        // other button.
        btnCancel.postDelayed({ btnCancel.requestFocus() }, 100)
    }

    /**
     * The three showProfileInfo variants differ only in their layout guard: V1 runs when neither
     * flag is set, V2 and V3 when their own flag is. Each opens ProfileInfoDialogFragment only
     * when no fragment tagged ProfileInfoDialog is present, and logs failures instead of throwing.
     */
    private fun showProfileInfoV1() {
        if (isV2Layout || isV3Layout) return
        try {
            val fm = supportFragmentManager
            if (fm.findFragmentByTag("ProfileInfoDialog") == null) {
                ProfileInfoDialogFragment().show(fm)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Erro Dialog Perfil V1: ${e.message}")
        }
    }

    private fun showProfileInfoV2() {
        if (!isV2Layout) return
        try {
            val fm = supportFragmentManager
            if (fm.findFragmentByTag("ProfileInfoDialog") == null) {
                ProfileInfoDialogFragment().show(fm)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Erro Dialog Perfil: ${e.message}")
        }
    }

    private fun showProfileInfoV3() {
        if (!isV3Layout) return
        try {
            val fm = supportFragmentManager
            if (fm.findFragmentByTag("ProfileInfoDialog") == null) {
                ProfileInfoDialogFragment().show(fm)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Erro ao abrir dialog de perfil V3: ${e.message}")
        }
    }

    /**
     * Shows a three-column grid of streaming shortcuts, each entry pairing a drawable with the
     * activity it starts; a click dismisses the dialog before that activity starts.
     */
    private fun showStreamingsDialog() {

        try {
            // A second call while the dialog is still showing returns here, so repeated clicks do
            // not stack dialogs.
            if (streamingsDialog?.isShowing == true) return

            val dialog = Dialog(this)
            dialog.setContentView(R.layout.dialog_streamings)
            dialog.setCancelable(true)
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

            // Full width and content height, centred by the gravity set just below.
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            dialog.window?.let { window ->
                val lp = dialog.window?.attributes
                lp?.gravity = Gravity.CENTER
                window.attributes = lp
            }

            val btnClose = dialog.findViewById<View?>(R.id.btnClose)
            btnClose?.setOnClickListener { dialog.dismiss() }

            val rv = dialog.findViewById<RecyclerView>(R.id.rvStreamings)
            rv.isFocusable = true

            // FOCUS_AFTER_DESCENDANTS lets the items take focus first, with the grid itself
            // focusable as the fallback.
            rv.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            rv.layoutManager = GridLayoutManager(this, 3)

            val items = listOf(
                StreamingEntry(R.drawable.stream_disney, DisneyActivity::class.java, "disney"),
                StreamingEntry(R.drawable.stream_globoplay, GloboplayActivity::class.java, "globoplay"),
                StreamingEntry(R.drawable.stream_netflix, NetflixActivity::class.java, "netflix"),
                StreamingEntry(R.drawable.stream_paramount, ParamountActivity::class.java, "paramount"),
                StreamingEntry(R.drawable.stream_prime, PrimeVideoActivity::class.java, "primevideo"),
                StreamingEntry(R.drawable.stream_star, StarActivity::class.java, "star")
            )

            rv.setAdapter(ItemListAdapter(items, 0) { item ->
                val next = item.className
                dialog.dismiss()
                startActivity(Intent(this, next))
            })

            streamingsDialog = dialog
            dialog.show()
            // Focus is requested 200 ms after show(), so it goes into the grid once the dialog is
            // on screen.
            rv.postDelayed({ rv.requestFocus() }, 200)

        } catch (e: Exception) {
            Log.e("MainActivity", "Erro streamings: ${e.message}")
        }

    }

    /**
     * Starts DnsService with the address in the DNS extra, stores it as selected_dns in UnitVPrefs
     * and confirms it with a toast.
     */
    private fun applyDns(dns: String) {
        val serviceIntent = Intent(this, DnsService::class.java)
        serviceIntent.putExtra("DNS", dns)
        startService(serviceIntent)
        // persist selected dns
        val prefs = getSharedPreferences("UnitVPrefs", MODE_PRIVATE)
        prefs.edit().putString("selected_dns", dns).apply()
        Toast.makeText(this, "DNS aplicado: $dns", Toast.LENGTH_SHORT).show()

    }

    /**
     * Fills the V3 details panel for one stream and does nothing in the other layouts. Title, info
     * line, synopsis, cleared duration and category, and poster are each set in their own try
     * block, so a failure in one leaves the others updated.
     */
    private fun showStreamDetails(stream: VodStream) {
        if (isV3Layout) {
            selectedStreamId = stream.streamId
            try {
                bindingV3?.titleText?.text = stream.name?.trim() ?: ""
            } catch (_: Exception) {
            }

            val ratingStr = stream.rating?.trim().orEmpty()
            // parseTimestamp gives milliseconds; 0 (a missing or non-numeric value) leaves the
            // date part empty.
            val addedTs = parseTimestamp(stream.added)
            val dataAdd = if (addedTs > 0L) {
                try {
                    val sdf = SimpleDateFormat("dd/MM/yyyy", java.util.Locale("pt", "BR"))
                    sdf.format(Date(addedTs))
                } catch (_: Exception) {
                    ""
                }
            } else ""

            try {
                val infoSb = StringBuilder()
                // A literal "null" rating, in any letter case, counts as missing. With only a
                // rating of 7.5 the line reads "★ 7.5"; with a date as well, the date part follows
                // after the bullet separator.
                if (ratingStr.isNotEmpty() && !ratingStr.equals("null", true)) {
                    infoSb.append("★ ").append(ratingStr)
                }
                if (dataAdd.isNotEmpty()) {
                    if (infoSb.isNotEmpty()) infoSb.append("   •   ")
                    infoSb.append("Adicionado: ").append(dataAdd)
                }
                // An empty info line is replaced by one space, so the view never receives empty
                // text.
                val info = infoSb.toString().ifEmpty { " " }
                bindingV3?.infoText?.text = info
            } catch (_: Exception) {
            }

            val id = stream.streamId
            // Ids of zero or below never read the cache and never launch the job, so they keep the
            // loading text.
            val cachedPlot = if (id > 0) synopsisCache[id] else null
            if (!cachedPlot.isNullOrBlank()) {
                try {
                    bindingV3?.synopsisText?.text = cachedPlot
                } catch (_: Exception) {
                }
            } else {
                try {
                    bindingV3?.synopsisText?.text = "Carregando sinopse…"
                } catch (_: Exception) {
                }
                // Launches only when no non-blank text is stored, because
                // synopsisCache[id]?.isBlank() != false is true for a missing or blank entry.
                if (isV3Layout && id > 0 && (synopsisCache[id]?.isBlank() != false)) {
                    detailJob?.cancel()
                    // The job stores the no-synopsis text in the cache and writes it to the view
                    // only if this stream is still selected.
                    detailJob = scope.launch {
                        val display = "Sem sinopse disponível."

                        synopsisCache[id] = display
                        if (selectedStreamId == id) {
                            try {
                                bindingV3?.synopsisText?.text = display
                            } catch (_: Exception) {
                            }
                        }
                    }
                }
            }

            try {
                bindingV3?.durationText?.text = "" // limpar duração
            } catch (_: Exception) {
            }
            try {
                bindingV3?.categoryText?.text = "" // limpar categoria
            } catch (_: Exception) {
            }

            // A missing, empty or literal "null" icon path shows the placeholder; otherwise
            // Picasso loads the path, shows the placeholder while loading and on error, and scales
            // with fit and centerCrop.
            try {
                val path = stream.streamIcon?.trim()
                if (path.isNullOrEmpty() || path.equals("null", true)) {
                    bindingV3?.posterImage?.setImageResource(R.drawable.placeholder_poster)
                } else {
                    val request = Picasso.get().load(path)
                    request.placeholder(R.drawable.placeholder_poster)
                    request.error(R.drawable.placeholder_poster)
                    request.fit()
                    request.centerCrop()
                    request.into(bindingV3?.posterImage)
                }
            } catch (_: Exception) {
                // If building the request throws, the placeholder is set directly.
                try {
                    bindingV3?.posterImage?.setImageResource(R.drawable.placeholder_poster)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * V3 only: puts the newest streams added in the last 60 days, at most 80, into featuredAdapter
     * and shows the details of the first. Nothing changes when the adapter is null or when both
     * featuredSource and AppCache.vodStreams are empty.
     */
    fun refreshFeatured() {
        if (!isV3Layout) return
        if (featuredAdapter == null) return
        val base = if (featuredSource.isNotEmpty()) featuredSource else AppCache.vodStreams.orEmpty()
        if (base.isEmpty()) return
        val days = 60
        val filtered = filterRecent(days, 80, base)
        featuredAdapter?.let {
            it.items = filtered
            it.notifyDataSetChanged()
        }
        if (filtered.isNotEmpty()) showStreamDetails(filtered[0])
    }

    /**
     * V3 only: lists at most 60 series whose seriesSortKey lies within the last 60 days, newest
     * first. A series with key 0, meaning no usable lastModified or releaseDate, is always
     * dropped.
     */
    fun refreshRecent() {
        if (!isV3Layout) return
        if (recentAdapter == null) return
        val base = if (recentSource.isNotEmpty()) recentSource else AppCache.series
        if (base.isEmpty()) return
        val days = 60
        // 60 days is 60 × 86,400,000 = 5,184,000,000 ms before now.
        val cutoffMs = System.currentTimeMillis() - (days.toLong() * 24L * 60L * 60L * 1000L)
        val filtered: List<Series> = base
            .asSequence()
            .sortedByDescending { seriesSortKey(it) }
            .filter { s ->
                val ts = seriesSortKey(s)
                ts > 0L && ts >= cutoffMs
            }
            .take(60)
            .toList()
        recentAdapter?.let {
            it.items = filtered
            it.notifyDataSetChanged()
        }
    }

    /**
     * V2 only: takes filterRecent over the last 30 days with limit 120 and keeps its first ten,
     * which are the ten newest because that list is sorted newest first.
     */
    fun refreshTop10() {
        if (!isV2Layout) return
        if (top10Adapter == null) return
        val base = if (featuredSource.isNotEmpty()) featuredSource else AppCache.vodStreams.orEmpty()
        if (base.isEmpty()) return
        val days = 30
        val filtered = filterRecent(days, 120, base)
        val top10 = filtered.take(10)
        top10Adapter?.let {
            it.items = top10
            it.notifyDataSetChanged()
        }
    }

    /**
     * Sorts by parseTimestamp descending before filtering, so take(limit) keeps the newest
     * matches. An item added 10 days ago passes a 30-day window, while one with no or non-numeric
     * added value has timestamp 0 and is dropped.
     */
    fun filterRecent(days: Int, limit: Int, base: List<VodStream>): List<VodStream> {
        val cutoffMs = System.currentTimeMillis() - (days.toLong() * 24L * 60L * 60L * 1000L)
        return base
            .asSequence()
            .sortedByDescending { parseTimestamp(it.added) }
            .filter { s ->
                val ts = parseTimestamp(s.added)
                ts > 0L && ts >= cutoffMs
            }
            .take(limit)
            .toList()
    }

    /**
     * Clears and hides the V1 details panel and text; with a null bindingV1 nothing happens.
     */
    fun hideStreamDetails() {
        try {
            bindingV1?.detailsPanel?.visibility = View.GONE
        } catch (_: Exception) {
        }
        try {
            bindingV1?.detailsText?.text = ""
            bindingV1?.detailsText?.visibility = View.GONE
        } catch (_: Exception) {
        }
    }

    /**
     * Only the fast-connect request code with RESULT_OK applies pendingDns; other results, and a
     * null pendingDns, do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == requestFastConnect) {
            if (resultCode == RESULT_OK) {
                pendingDns?.let { applyDns(it) }
            }
        }
    }

    /**
     * Shows a black screen with a centred spinner, then either builds the home or routes away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        // Immersive sticky full screen with hidden navigation, and the screen stays on while this
        // activity is visible.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        settingsManager = SettingsManager(this)

        val layout = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            addView(ProgressBar(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { gravity = Gravity.CENTER }
            })
        }
        setContentView(layout)
        // Back from the last screen of the container returns to the home.
        supportFragmentManager.addOnBackStackChangedListener {
            if (supportFragmentManager.backStackEntryCount == 0) closeContainer()
        }

        // With EXTRA_OPEN_HOME true, MainActivityInitializer builds the home, and the V1
        // streamings view gets its click listener only after that; a null bindingV1 leaves it
        // without one.
        CoroutineScope(Dispatchers.Main).launch {
            if (intent.getBooleanExtra(EXTRA_OPEN_HOME, false)) {
                MainActivityInitializer(this@MainActivity).initialize()
                bindingV1?.streamings?.setOnClickListener { showStreamingsDialog() }
                return@launch
            }
            val userInfo = CacheManager.loadUserInfo(this@MainActivity)
            // The intro is chosen only when saved user info exists and the stored show-splash
            // value is false or missing, and it receives that user info.
            val showIntro = userInfo != null && !(CacheManager.getShowSplash(this@MainActivity) ?: false)

            val target = if (showIntro) {
                Intent(this@MainActivity, IntroActivity::class.java).apply {
                    putExtra("USER_INFO", userInfo)
                }
            } else {
                // Otherwise layoutPrincipal picks the next screen: 1 gives NativeActivity, 2 gives
                // UniTVActivity and any other value gives LoginActivity, each with SKIP_AUTO_LOGIN
                // set.
                when (settingsManager.layoutPrincipal) {
                    1 -> Intent(this@MainActivity, NativeActivity::class.java).apply {
                        putExtra("SKIP_AUTO_LOGIN", true)
                    }
                    2 -> Intent(this@MainActivity, UniTVActivity::class.java).apply {
                        putExtra("SKIP_AUTO_LOGIN", true)
                    }
                    else -> Intent(this@MainActivity, LoginActivity::class.java).apply {
                        putExtra("SKIP_AUTO_LOGIN", true)
                    }
                }
            }
            startActivity(target)
            // In the routing path this activity finishes right after starting the target, so it
            // never shows a home.
            finish()
        }
    }

    fun showManualRefreshDialog() = showConfirmDialog()

    /**
     * Forces a reload, which also shows the blocking loading dialog.
     */
    fun refreshAppData() = fetchData(true)

    /**
     * Calls all three variants; their guards let only the one for the current layout act.
     */
    fun showProfileOptions() {
        showProfileInfoV1()
        showProfileInfoV2()
        showProfileInfoV3()
    }

    fun openSettings() = showInContainer(SettingsFragment())

    fun onItemSelected(series: Series, index: Int) {
        startActivity(Intent(this, InfoSeriesActivity::class.java).putExtra("serie", series))
    }

    /**
     * "container_<id>" opens the cached series of that id (InfoSeriesActivity) or else the VOD's
     * details; every other key shows its browser in the home's full-screen container.
     */
    fun openSmartLiving(key: String) {
        if (key.startsWith("container_")) {
            // A non-numeric suffix gives -1, and a series match wins over a VOD with the same id.
            val id = key.removePrefix("container_").toIntOrNull() ?: -1
            val serie = AppCache.series.firstOrNull { it.seriesId == id }
            if (serie != null) {
                onItemSelected(serie, AppCache.series.indexOf(serie))
                return
            }
            // With no VOD match the details screen still starts, with the parsed id and a null
            // name and extension.
            val vod = AppCache.vodStreams?.firstOrNull { it.streamId == id }
            startActivity(Intent(this, FilmeDetalhesActivity::class.java)
                .putExtra("extra_vod_name", vod?.name)
                .putExtra("extra_vod_id", id)
                .putExtra("extra_vod_ext", vod?.containerExtension))
            return
        }
        // Keys without a case here, including unknown ones, open FilmesFragment.
        val fragment = when (key) {
            "all_channels" -> TvListLiveFragment()
            "all_series", Constants.KEY_REC_UNWATCHED_SERIES, Constants.KEY_REC_UNWATCHED_FINISHED_SERIES,
            getString(R.string.menu_rec_old_series) -> SeriesListFragment()
            "search_all" -> SearchFragment()
            else -> FilmesFragment()
        }
        showInContainer(fragment)
    }

    /**
     * Replaces the container content and adds the transaction to the back stack, so Back pops it;
     * once the stack is empty, the listener in onCreate calls closeContainer.
     */
    private fun showInContainer(fragment: Fragment) {
        findViewById<View>(R.id.fragment_container_view)?.visibility = View.VISIBLE
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_view, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** Hides the container and drops what a fragment swapped into it without the back stack. */
    private fun closeContainer() {
        supportFragmentManager.findFragmentById(R.id.fragment_container_view)?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
        }
        findViewById<View>(R.id.fragment_container_view)?.visibility = View.GONE
    }

    /**
     * Removes the saved URL, credentials and login flag, clears the stored catalogue and every
     * AppCache field, then opens ChangePlaylistActivity and finishes.
     */
    fun logoutUser() {
        getSharedPreferences("UnitVPrefs", MODE_PRIVATE).edit()
            .remove("baseUrl").remove("username").remove("password").remove("isLoggedIn").apply()
        CacheManager.clearCatalogue(this)
        AppCache.userInfo = null
        AppCache.liveCategories = null
        AppCache.liveStreams = null
        AppCache.vodCategories = null
        AppCache.vodStreams = null
        AppCache.seriesCategories = null
        AppCache.series = emptyList()
        startActivity(Intent(this, ChangePlaylistActivity::class.java))
        finish()
    }

    /**
     * Cancels the synopsis job and the Job of scope, so later launches on scope do not run, then
     * dismisses and drops the loading dialog.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            detailJob?.cancel()
        } catch (_: Exception) {
        }
        try {
            scope.coroutineContext[Job]?.cancel()
        } catch (_: Exception) {
        }
        try {
            loadingDialog?.dismiss()
        } catch (_: Exception) {
        }
        loadingDialog = null
    }

    /**
     * Writes the formatted expiry date to the binding of the current layout and lets
     * VencimentoAlertHelper treat the matching view, then hides the V1 details panel. Nothing
     * happens while AppCache.userInfo is null.
     */
    fun updateUserInfo() {
        val user = AppCache.userInfo ?: return
        val expiryAlert = VencimentoAlertHelper(this)
        // Values below 10,000,000,000 are taken as seconds, so 1,700,000,000 becomes
        // 1,700,000,000,000 ms before dd/MM/yyyy formatting; a null or non-positive date gives
        // empty text.
        val vencText = user.exp_date?.takeIf { it > 0L }?.let { ts ->
            val ms = if (ts < 10000000000L) ts * 1000L else ts // heurística simples
            try {
                val fmt = SimpleDateFormat("dd/MM/yyyy", java.util.Locale("pt", "BR"))
                fmt.format(Date(ms))
            } catch (_: Exception) {
                ""
            }
        } ?: ""

        if (!isV2Layout && !isV3Layout) {
            try {
                bindingV1?.expiryText?.text = vencText
                bindingV1?.expiryText?.let { expiryAlert.showExpiration(user.exp_date, it) }
            } catch (_: Exception) {
            }
        }

        if (isV2Layout) {
            try {
                bindingV2?.expiryText?.text = vencText
                // In V2 and V3 the alert goes to the view with id textVencimento found under the
                // root, while expiryText receives the text.
                bindingV2?.root?.findViewById<TextView>(R.id.textVencimento)?.let { expiryAlert.showExpiration(user.exp_date, it) }
            } catch (_: Exception) {
            }
        }

        if (isV3Layout) {
            try {
                bindingV3?.expiryText?.text = vencText
                bindingV3?.root?.findViewById<TextView>(R.id.textVencimento)?.let { expiryAlert.showExpiration(user.exp_date, it) }
            } catch (_: Exception) {
            }
        }

        hideStreamDetails()
    }

    /**
     * Loads the session data through SessionLoadCoroutine; with forceReload a blocking loading
     * dialog is shown first.
     */
    fun fetchData(forceReload: Boolean) {
        if (forceReload) {
            // Shown on the UI thread and made non-cancellable so the user cannot dismiss it before
            // the load ends.
            runOnUiThread {
                // Created once and reused by later forced reloads; a failing show() is ignored.
                if (loadingDialog == null) loadingDialog = Dialog(this).apply { setContentView(ProgressBar(context)) }
                loadingDialog?.apply {
                    try {
                        setCancelable(false)
                        setCanceledOnTouchOutside(false)
                        show()
                    } catch (ex: Exception) {
                    }
                }
            }
        }

        // The requests run in lifecycleScope, whose SupervisorJob lets a failed one reach the error
        // message. With forceReload the loading dialog ends in UiResetCoroutine, after the load.
        CoroutineScope(Dispatchers.IO).launch {
            SessionLoadCoroutine(this@MainActivity, forceReload).run(lifecycleScope)
        }
    }

    /**
     * Sort key in milliseconds: a lastModified in 1,000,000,000..9,999,999,999 is seconds times
     * 1000 and any other positive number is used unchanged. Otherwise releaseDate is parsed as
     * yyyy-MM-dd in the default time zone, and failing that the key is 0.
     */
    private fun seriesSortKey(s: Series): Long {
        val raw = s.lastModified?.trim().orEmpty()
        val seconds = raw.toLongOrNull() ?: 0L
        return when {
            seconds in 1_000_000_000L..9_999_999_999L -> seconds * 1000L
            seconds > 0L -> seconds // usa o próprio número
            else -> {
                // Fallback para releaseDate (yyyy-MM-dd), caso não exista lastModified válido
                val rd = s.releaseDate?.trim().orEmpty()
                if (rd.isNotEmpty() && !rd.equals("null", true)) {
                    try {
                        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                        sdf.parse(rd)?.time ?: 0L
                    } catch (_: Exception) {
                        0L
                    }
                } else {
                    0L
                }
            }
        }
    }

}

/**
 * Values in 1,000,000,000..9,999,999,999 are seconds times 1000, so 1700000000 gives
 * 1700000000000. Other numbers, millisecond values among them, pass unchanged, and null or
 * non-numeric text gives 0.
 */
private fun parseTimestamp(value: String?): Long {
    val n = value?.trim()?.toLongOrNull() ?: return 0L
    return when {
        n in 1_000_000_000L..9_999_999_999L -> n * 1000L
        else -> n
    }
}
