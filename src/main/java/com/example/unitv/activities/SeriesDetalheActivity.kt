package com.example.unitv.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import app.vod.ui.SeriesDetailFragment
import com.example.unitv.R

/** Hosts SeriesDetailFragment for the series of the "serie" extra. */
class SeriesDetalheActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_detalhe)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.series_detail_container, SeriesDetailFragment().apply {
                    arguments = bundleOf("serie" to intent.getSerializableExtra("serie"))
                })
                .commit()
        }
    }
}
