/*
 * Hosts PrimeVideoFragment full screen after making sure the shared AppCache holds the catalogue.
 * Each AppCache field that is null or empty is filled from the saved copy in CacheManager. Only
 * then is viewModel.recalculateContent called, so it works on the filled data. Back finishes the
 * activity directly.
 */
package com.example.unitv.activities

import viewmodels.MainViewModel
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.commit
import com.example.unitv.R
import com.example.unitv.utils.AppCache
import com.example.unitv.utils.CacheManager
import app.vod.ui.PrimeVideoFragment

class PrimeVideoActivity : AppCompatActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // fullscreen minimal container
        supportActionBar?.hide()
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_prime_video)

        // Hydrate AppCache
        if (AppCache.userInfo == null) {
            // A null result from CacheManager leaves the field as it was.
            CacheManager.loadUserInfo(this@PrimeVideoActivity)?.let {
                AppCache.userInfo = it
            }
        }
        // Fields that are already filled are left alone, so data loaded earlier in the process is
        // not replaced by saved copies.
        if (AppCache.liveCategories.isNullOrEmpty()) {
            CacheManager.loadCategories(this@PrimeVideoActivity)?.let {
                AppCache.liveCategories = it
            }
        }
        if (AppCache.liveStreams.isNullOrEmpty()) {
            CacheManager.loadStreams(this@PrimeVideoActivity)?.let {
                AppCache.liveStreams = it
            }
        }
        if (AppCache.vodCategories.isNullOrEmpty()) {
            CacheManager.loadVodCategories(this@PrimeVideoActivity)?.let {
                AppCache.vodCategories = it
            }
        }
        if (AppCache.vodStreams.isNullOrEmpty()) {
            CacheManager.loadVodStreams(this@PrimeVideoActivity)?.let {
                AppCache.vodStreams = it
            }
        }
        if (AppCache.seriesCategories.isNullOrEmpty()) {
            CacheManager.loadSeriesCategories(this@PrimeVideoActivity)?.let {
                AppCache.seriesCategories = it
            }
        }
        if (AppCache.series.isEmpty()) {
            CacheManager.loadSeries(this@PrimeVideoActivity)?.let {
                AppCache.series = it
            }
        }
        // Runs after every field has been filled, so the view model sees the full catalogue.
        viewModel.recalculateContent()

        // On recreation the fragment manager restores the fragment itself, so it is added only on
        // the first creation.
        if (savedInstanceState == null) {
            supportFragmentManager.commit {
                replace(R.id.fragment_container_view, PrimeVideoFragment())
            }
        }

        // This always-enabled callback finishes the activity when Back is pressed.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    finish()
                }
            }
        )
    }
}
