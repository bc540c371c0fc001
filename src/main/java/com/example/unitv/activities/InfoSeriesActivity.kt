package com.example.unitv.activities

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.startup.SeriesInfoClickListener
import com.bumptech.glide.Glide
import com.example.unitv.R
import com.example.unitv.models.Series
import com.example.unitv.utils.FavoritesStore

/** A series' page (extra "serie"): cover, name, genre, rating, year and plot; back, favourite and episodes. */
class InfoSeriesActivity : AppCompatActivity() {

    lateinit var serie: Series
    var isFavorite = false
    lateinit var imageFav: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_series)
        serie = intent.getSerializableExtra("serie") as Series

        findViewById<TextView>(R.id.seriesName).text = serie.name.orEmpty()
        findViewById<TextView>(R.id.seriesMeta).text =
            listOfNotNull(serie.genre, serie.rating?.let { "★ $it" }, serie.releaseDate).filter { it.isNotBlank() }.joinToString(" • ")
        findViewById<TextView>(R.id.seriesPlot).text = serie.plot.orEmpty()
        Glide.with(this).load(serie.cover).placeholder(R.drawable.placeholder_poster)
            .error(R.drawable.placeholder_poster).into(findViewById<ImageView>(R.id.seriesCover))

        imageFav = findViewById(R.id.btnFavorite)
        isFavorite = FavoritesStore.getFavoriteSeries(this).contains(serie.seriesId.toString())
        imageFav.alpha = if (isFavorite) 1.0f else 0.45f

        findViewById<Button>(R.id.btnBack).setOnClickListener(SeriesInfoClickListener(this, 0))
        imageFav.setOnClickListener(SeriesInfoClickListener(this, 1))
        findViewById<Button>(R.id.btnDetails).setOnClickListener(SeriesInfoClickListener(this, 2))
    }
}
