/*
 * Shows StarFragment full screen after making sure the shared AppCache holds user info,
 * categories, streams and series. Each cache field is filled from disk only when it is null or
 * empty. The view model then recalculates its content before the fragment is added.
 */
package com.example.unitv.activities

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.example.unitv.R
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.CacheManager
import app.vod.ui.StarFragment
import viewmodels.MainViewModel

// -----------------------------------------------------------------------
// StarActivity — Tela que hospeda o StarFragment.
// -----------------------------------------------------------------------
class StarActivity : AppCompatActivity() {

    // Lazy-inject ViewModel
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_star)

        // ── Hidratar AppCache do disco se estiver vazio ──
        if (AppCache.userInfo == null) {
            CacheManager.loadUserInfo(this)?.let { AppCache.userInfo = it }
        }
        if (AppCache.liveCategories.isNullOrEmpty()) {
            CacheManager.loadCategories(this)?.let { AppCache.liveCategories = it }
        }
        if (AppCache.liveStreams.isNullOrEmpty()) {
            CacheManager.loadStreams(this)?.let { AppCache.liveStreams = it }
        }
        if (AppCache.vodCategories.isNullOrEmpty()) {
            CacheManager.loadVodCategories(this)?.let { AppCache.vodCategories = it }
        }
        if (AppCache.vodStreams.isNullOrEmpty()) {
            CacheManager.loadVodStreams(this)?.let { AppCache.vodStreams = it }
        }
        if (AppCache.seriesCategories.isNullOrEmpty()) {
            CacheManager.loadSeriesCategories(this)?.let { AppCache.seriesCategories = it }
        }
        // series is checked with isEmpty rather than isNullOrEmpty, so it is treated as non-null
        // here, unlike the other collections.
        if (AppCache.series.isEmpty()) {
            CacheManager.loadSeries(this)?.let { AppCache.series = it }
        }

        // This runs after hydration, so it works from the values just loaded from disk.
        viewModel.recalculateContent()

        // On recreation, the fragment manager restores the existing StarFragment, so adding
        // another would create a second instance.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.star_fragment_container, StarFragment())
                .commit()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back always finishes this activity directly, whatever fragment state is showing.
                finish()
            }
        })

    }
}
