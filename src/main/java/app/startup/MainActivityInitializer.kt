/*
 * Builds the main screen in one suspend pass. It first syncs a remotely fetched theme id into the
 * theme preferences, then uses that id to pick one of three layout bindings. It then loads cached
 * data, wires click and key listeners, and sets up horizontal lists. Everything is stored on the
 * activity: the bindings, the two layout flags, the helper, the navigation controller and the
 * adapters. The activity's refresh methods then act on whatever this pass chose. The binding must
 * be set before any listener or list setup reads it, and the layout flags decide which listener
 * blocks run at all.
 */
package app.startup

import android.content.Context
import app.adapters.StreamAdapter
import android.content.Intent
import android.util.Log
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R
import com.example.unitv.activities.LoginActivity
import com.example.unitv.activities.MainActivity
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.Constants
import com.example.unitv.utils.MaintenanceChecker
import com.example.unitv.utils.ThemeFetcher
import helpers.ActivityHelper
import navigation.NavigationController
import navigation.NavigationItem
import databinding.LayoutBindingV1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds only the activity reference and keeps no state of its own, so calling initialize again
 * rebuilds the content view and overwrites the activity's fields.
 */
class MainActivityInitializer(private val activity: MainActivity) {

    /**
     * Only the theme fetch runs on the IO dispatcher; the rest resumes on the caller's dispatcher,
     * which must be the main thread because the method calls setContentView and touches views.
     */
    suspend fun initialize() {
        // A null result leaves the stored theme untouched, so the selector below uses the last
        // saved id, or 1 when none was ever saved.
        val remoteThemeId = withContext(Dispatchers.IO) { ThemeFetcher().fetch() }
        remoteThemeId?.let {
            val prefs = activity.themeManager.prefs
            // Writes only when the id differs: stored 1 and remote 3 saves 3, while stored 3 and
            // remote 3 skips the write. apply() updates the in-memory preferences at once, so the
            // read just below already sees the new id.
            if (prefs.getInt("current_theme_id", 1) != it) {
                prefs.edit().putInt("current_theme_id", it).apply()
                Log.d("ThemeManager", "Tema salvo no cache: $it")
            }
        }

        // --- SELETOR DE TEMAS: Define o layout correto ---
        val currentThemeId = activity.themeManager.prefs.getInt("current_theme_id", 1)
        Log.d("MainActivity", "Iniciando UI com Theme ID: $currentThemeId")

        // Id 2 selects the V2 binding, 3 selects V3, and any other value, including the default 1,
        // falls back to V1 inflated from the layout inflater. Each branch sets both flags and
        // nulls the two unused bindings, so exactly one binding is non-null afterwards and
        // null-safe calls on the others do nothing.
        when (currentThemeId) {
            2 -> {
                activity.isV2Layout = true; activity.isV3Layout = false
                activity.bindingV2 = LayoutBindingV2(activity)
                activity.setContentView(activity.bindingV2!!.root)
                activity.bindingV1 = null; activity.bindingV3 = null
            }
            3 -> {
                activity.isV3Layout = true; activity.isV2Layout = false
                activity.bindingV3 = LayoutBindingV3(activity)
                activity.setContentView(activity.bindingV3!!.root)
                activity.bindingV1 = null; activity.bindingV2 = null
            }
            else -> {
                activity.isV2Layout = false; activity.isV3Layout = false
                activity.bindingV1 = LayoutBindingV1.inflate(activity.layoutInflater)
                activity.setContentView(activity.bindingV1!!.root)
                activity.bindingV2 = null; activity.bindingV3 = null
            }
        }

        // 1. HELPERS
        val userDataLoader = ActivityHelper(activity)
        // Kept on the activity so other activity code reaches the same helper that the maintenance
        // check works with.
        activity.userDataLoader = userDataLoader

        // Starts the maintenance check off the main thread without waiting, so initialize
        // continues at once. applyToHome is switched back to the main thread because it works on
        // the home screen.
        CoroutineScope(Dispatchers.IO).launch {
            MaintenanceChecker(userDataLoader).check()
            withContext(Dispatchers.Main) { userDataLoader.applyToHome() }
        }

        // Esconde o player ao iniciar
        activity.hideStreamDetails()

        // 2. INICIALIZAÇÃO VIEWS
        var userNameStr = ""
        // Any exception from the device formatter leaves the welcome text empty instead of
        // stopping startup.
        try { userNameStr = device.DeviceMac.formatted(activity) } catch (e: Exception) { userNameStr = "" }

        val binding1 = activity.bindingV1
        val binding2 = activity.bindingV2
        val binding3 = activity.bindingV3

        // Only the active binding is non-null, so at most one of these three lines sets text. The
        // findViewById line also sets any view with that id in the current content view, and each
        // line is guarded on its own.
        try { binding1?.textViewWelcome?.text = userNameStr } catch (e: Exception) {}
        try { binding2?.textViewWelcome?.text = userNameStr } catch (e: Exception) {}
        try { binding3?.textViewWelcome?.text = userNameStr } catch (e: Exception) {}
        try { activity.findViewById<TextView>(R.id.textViewWelcome)?.text = userNameStr } catch (e: Exception) {}

        // 3. CARREGAR DADOS
        val cUserInfo = CacheManager.loadUserInfo(activity)
        val cCats = CacheManager.loadCategories(activity)
        val cStreams = CacheManager.loadStreams(activity)
        val cVodCats = CacheManager.loadVodCategories(activity)
        val cVodStreams = CacheManager.loadVodStreams(activity)
        val cSeriesCats = CacheManager.loadSeriesCategories(activity)
        val cSeriesList = CacheManager.loadSeries(activity)

        val viewModel = activity.viewModel

        // Cached data is used only when live categories, live streams, user info and VOD streams
        // are all present; VOD categories, series categories and series are optional and default
        // to empty lists. If any required set is null, the activity fetches data instead, without
        // forcing a reload.
        if (cCats != null && cStreams != null && cUserInfo != null && cVodStreams != null) {
            AppCache.userInfo = cUserInfo
            AppCache.liveCategories = cCats
            AppCache.liveStreams = cStreams
            AppCache.vodCategories = cVodCats ?: emptyList()
            AppCache.vodStreams = cVodStreams
            AppCache.seriesCategories = cSeriesCats ?: emptyList()
            AppCache.series = cSeriesList ?: emptyList()

            // Featured items come from the VOD streams and recent items from the series list; the
            // featured button and the V3 lists read these same sources.
            activity.featuredSource = cVodStreams
            activity.recentSource = cSeriesList ?: emptyList()

            // Recomputes the view model's derived content before the four refresh calls, so each
            // section reads the lists just copied into AppCache.
            viewModel.recalculateContent()

            activity.updateUserInfo()
            activity.refreshTop10()
            activity.refreshFeatured()
            activity.refreshRecent()

        } else {
            activity.fetchData(forceReload = false)
        }

        // Covers the fetch path as well as later recalculations. Only a true value acts:
        // completion is reported to the view model first, then the same four refresh calls as the
        // cached path run.
        activity.viewModel.recalculateTrigger.observe(activity) { triggered ->
            if (triggered == true) {
                activity.viewModel.onRecalculationComplete()
                activity.updateUserInfo()
                activity.refreshTop10()
                activity.refreshFeatured()
                activity.refreshRecent()
            }
        }

        // 4. CONFIGURAR LISTENERS
        val sharedPreferences = activity.getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)
        // Selecting an item of the last-watched type does nothing. Any other selection stores its
        // id as the last watched id, then recomputes content and refreshes the top 10, featured
        // and recent sections.
        activity.navigationController = NavigationController(
            activity,
            sharedPreferences,
            25,
            object : NavigationController.OnItemSelectListener {
                override fun onItemSelected(item: NavigationItem) {
                    if (item.type != NavigationController.TYPE_LAST_WATCHED) {
                        CacheManager.saveLastWatchedId(activity, item.id)
                        activity.viewModel.recalculateContent()
                        activity.refreshTop10()
                        activity.refreshFeatured()
                        activity.refreshRecent()
                    }
                }
            }
        )

        // --- A. V1 ---
        try { binding1?.btnLogin?.setOnClickListener { activity.startActivity(Intent(activity, LoginActivity::class.java)) } } catch (e: Exception) {}
        try { binding1?.btnCanais?.setOnClickListener { activity.openSmartLiving("all_channels") } } catch (e: Exception) {}
        try { binding1?.btnFilmes?.setOnClickListener { activity.openSmartLiving("all_movies") } } catch (e: Exception) {}
        try { binding1?.btnSeries?.setOnClickListener { activity.openSmartLiving("all_series") } } catch (e: Exception) {}
        // The Top 10 button opens the container whose id comes from the unified top-10 lookup.
        // D-pad up on key-down activates the Top 10 row and consumes the event; every other key,
        // including the key-up of that press, returns false so default handling proceeds.
        try { // Top 10 Btn
            binding1?.btnTop10?.setOnClickListener {
                val targetId = app.utils_v2.TraktManager.getUnifiedTop10ItemId(activity)
                activity.openSmartLiving("container_$targetId")
            }
            binding1?.btnTop10?.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN) {
                    activity.navigationController?.activateRow(NavigationController.ROW_TOP_10)
                    return@setOnKeyListener true
                }
                false
            }
        } catch (e: Exception) {}

        // With no featured items the id falls back to -1, so the button opens "container_-1";
        // otherwise it uses the first featured stream's id. D-pad up moves to the Featured row,
        // the same way the Top 10 button moves to its row.
        try { // Featured Btn
            binding1?.btnDestaques?.setOnClickListener {
                val targetId = activity.featuredSource.firstOrNull()?.getStreamIdAsInt() ?: -1
                activity.openSmartLiving("container_$targetId")
            }
            binding1?.btnDestaques?.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN) {
                    activity.navigationController?.activateRow(NavigationController.ROW_FEATURED)
                    return@setOnKeyListener true
                }
                false
            }
        } catch (e: Exception) {}

        // Runs only when neither V2 nor V3 is active, which is the V1 case. Focus swaps the
        // background between the neon focus border and the normal card border. The key listener
        // returns false for every key, so it leaves key handling unchanged.
        if (!activity.isV2Layout && !activity.isV3Layout) {
            try {
                val ivPerfil = binding1?.root?.findViewById<ImageView>(R.id.ivPerfil)
                ivPerfil?.setOnFocusChangeListener(object : android.view.View.OnFocusChangeListener {
                    override fun onFocusChange(v: android.view.View?, hasFocus: Boolean) {
                        if (hasFocus) v?.setBackgroundResource(R.drawable.neon_border_focus)
                        else v?.setBackgroundResource(R.drawable.card_border_normal)
                    }
                })
                ivPerfil?.setOnClickListener { activity.showManualRefreshDialog() }
                ivPerfil?.setOnKeyListener { _, keyCode, event -> false }
            } catch (e: Exception) { Log.e("MainActivity", "Erro ao configurar ivPerfil V1: ${e.message}") }
        }

        // --- B. V2 ---
        if (activity.isV2Layout) {
            // In V2, the search, profile and settings buttons all send D-pad up to the Top 10 row,
            // consuming only the key-down event.
            binding2?.btnLogin?.setOnClickListener { activity.startActivity(Intent(activity, LoginActivity::class.java)) }
            binding2?.btnFavoritos?.setOnClickListener { activity.openSmartLiving(Constants.KEY_FAVORITES) }
            binding2?.btnBusca?.setOnClickListener { activity.openSmartLiving("search_all") }

            // BUSCA V2
            binding2?.btnBusca?.setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN) {
                    activity.navigationController?.activateRow(NavigationController.ROW_TOP_10)
                    true
                } else false
            }

            try { // PERFIL V2
                binding2?.btnPerfil?.setOnClickListener { activity.showProfileOptions() }
                binding2?.btnPerfil?.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN) {
                        activity.navigationController?.activateRow(NavigationController.ROW_TOP_10)
                        true
                    } else false
                }
            } catch (e: Exception) {}

            try { // CONFIG V2
                binding2?.btnConfig?.setOnClickListener { activity.openSettings() }
                binding2?.btnConfig?.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN) {
                        activity.navigationController?.activateRow(NavigationController.ROW_TOP_10)
                        true
                    } else false
                }
            } catch (e: Exception) {}
        }

        // --- E. V3 ---
        if (activity.isV3Layout) {
            // Each V3 button is wrapped in its own try, so a failure on one button does not stop
            // the others from getting listeners.
            try { binding3?.btnPerfil?.setOnClickListener { activity.showProfileOptions() } } catch(e:Exception){}
            try { binding3?.btnLogin?.setOnClickListener { activity.startActivity(Intent(activity, LoginActivity::class.java)) } } catch(e:Exception){}
            try { binding3?.btnConfig?.setOnClickListener { activity.openSettings() } } catch(e:Exception){}
            try { binding3?.btnSair?.setOnClickListener { activity.logoutUser() } } catch(e:Exception){}
            try { binding3?.btnAtualizar?.setOnClickListener { activity.showManualRefreshDialog() } } catch (e: Exception) {}

            try { // BUSCA V3
                binding3?.btnBusca?.setOnClickListener { activity.openSmartLiving("search_all") }
                binding3?.btnBusca?.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.action == KeyEvent.ACTION_DOWN) {
                        activity.navigationController?.activateRow(NavigationController.ROW_TOP_10)
                        true
                    } else false
                }
            } catch(e:Exception){}

            // The reload button's key listener returns false for every key, so only its click, the
            // manual refresh dialog, changes behaviour.
            try {
                binding3?.btnRecarregar?.apply {
                    setOnClickListener {
                        activity.showManualRefreshDialog()
                    }
                    setOnKeyListener { _, keyCode, event ->
                        false
                    }
                }
            } catch(e:Exception){
                Log.e("MainActivity", "Erro ao configurar ivPerfil V3: ${e.message}")
            }
        }

        // C. COMUNS
        binding1?.btnFavoritos?.setOnClickListener { activity.openSmartLiving(Constants.KEY_FAVORITES) }
        binding1?.btnRecentes?.setOnClickListener { activity.openSmartLiving(Constants.KEY_RECENTS) }
        binding1?.btnSeriesAntigas?.setOnClickListener { activity.openSmartLiving(activity.getString(R.string.menu_rec_old_series)) }
        binding1?.btnFilmesNaoAssistidos?.setOnClickListener { activity.openSmartLiving(Constants.KEY_REC_UNWATCHED_MOVIES) }
        binding1?.btnSeriesNaoAssistidas?.setOnClickListener { activity.openSmartLiving(Constants.KEY_REC_UNWATCHED_SERIES) }
        binding1?.btnSeriesFinalizadas?.setOnClickListener { activity.openSmartLiving(Constants.KEY_REC_UNWATCHED_FINISHED_SERIES) }

        // In V2, the refresh button calls refreshAppData directly, while V1's profile image and
        // V3's refresh buttons open the manual refresh dialog instead.
        if (activity.isV2Layout) {
            binding2?.btnSeriesAntigas?.setOnClickListener { activity.openSmartLiving(activity.getString(R.string.menu_rec_old_series)) }
            binding2?.btnNaoAssistidos?.setOnClickListener { activity.openSmartLiving(activity.getString(R.string.home_not_watched)) }
            binding2?.btnAtualizar?.setOnClickListener { activity.refreshAppData() }
            binding2?.btnAjustes?.setOnClickListener { activity.openSettings() }
        }

        if (activity.isV3Layout) {
            binding3?.btnRecentes?.setOnClickListener { activity.openSmartLiving(Constants.KEY_RECENTS) }
            binding3?.btnFavoritos?.setOnClickListener { activity.openSmartLiving(Constants.KEY_FAVORITES) }
            binding3?.btnSeriesNaoAssistidas?.setOnClickListener { activity.openSmartLiving(Constants.KEY_REC_UNWATCHED_SERIES) }
            binding3?.btnFilmesNaoAssistidos?.setOnClickListener { activity.openSmartLiving(Constants.KEY_REC_UNWATCHED_MOVIES) }
            binding3?.btnSeriesFinalizadas?.setOnClickListener { activity.openSmartLiving(Constants.KEY_REC_UNWATCHED_FINISHED_SERIES) }
            binding3?.btnSeriesAntigas?.setOnClickListener { activity.openSmartLiving(activity.getString(R.string.menu_rec_old_series)) }
        }

        // 5. RECYCLERVIEWS
        if (activity.isV2Layout) {
            // Only V2 builds a top-10 list. Each click opens the container for that item's stream
            // id. refreshTop10 runs after the adapter is stored on the activity, so it has an
            // adapter to fill.
            binding2?.rvTop10?.let { rv ->
                rv.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
                activity.top10Adapter = ItemListAdapter { item -> activity.openSmartLiving("container_${item.getStreamIdAsInt()}") }
                rv.adapter = activity.top10Adapter
                activity.refreshTop10()
            }
        }

        if (activity.isV3Layout) {
            // The second StreamAdapter argument returns false for every item. After the list is
            // laid out, the post asks the item at position 1 (the second item) for focus; with
            // fewer than two bound items no view holder is found and no focus is requested.
            binding3?.rvFeatured?.let { rv ->
                rv.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

                activity.featuredAdapter = StreamAdapter(
                    { item -> activity.openSmartLiving("container_${item.getStreamIdAsInt()}") },
                    { false }
                )
                rv.adapter = activity.featuredAdapter
                activity.refreshFeatured()

                rv.post { rv.findViewHolderForAdapterPosition(1)?.itemView?.requestFocus() }
            }
        }

        if (activity.isV3Layout) {
            // Builds the recent list the same way as the featured list, but requests focus on
            // position 0 after layout; with an empty list nothing is focused.
            binding3?.rvRecent?.let { rv ->
                rv.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

                activity.recentAdapter = StreamAdapter(
                    { item -> activity.openSmartLiving("container_${item.getStreamIdAsInt()}") },
                    { false }
                )
                rv.adapter = activity.recentAdapter
                activity.refreshRecent()

                rv.post { rv.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus() }
            }
        }
    }
}
