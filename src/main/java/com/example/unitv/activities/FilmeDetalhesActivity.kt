package com.example.unitv.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.startup.MovieDetailClickListener
import com.bumptech.glide.Glide
import com.example.unitv.R
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.FavoritesStore

/**
 * Detalhes de um filme aberto de uma grade: nome, pôster (do VOD em cache com esse id),
 * voltar, assistir e favoritar (MovieDetailClickListener lê os campos públicos).
 */
class FilmeDetalhesActivity : AppCompatActivity() {

    var vodId = -1
    var vodName: String? = null
    var vodExt: String? = null
    var isFavorite = false
    lateinit var imageFav: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filme_detalhes)

        vodName = intent.getStringExtra("extra_vod_name")
        vodId = intent.getIntExtra("extra_vod_id", -1)
        vodExt = intent.getStringExtra("extra_vod_ext")

        findViewById<TextView>(R.id.tvVodName).text = vodName.orEmpty()
        val poster = findViewById<ImageView>(R.id.imagePoster)
        val icon = CacheManager.loadVodStreams(this)?.find { it.streamId == vodId }?.streamIcon
        if (icon.isNullOrBlank()) {
            poster.setImageResource(R.drawable.placeholder_poster)
        } else {
            Glide.with(this).load(icon).placeholder(R.drawable.placeholder_poster)
                .error(R.drawable.placeholder_poster).into(poster)
        }

        imageFav = findViewById(R.id.imageFav)
        isFavorite = FavoritesStore.getFavoriteMovieIds(this).contains(vodId.toString())
        imageFav.alpha = if (isFavorite) 1.0f else 0.45f

        findViewById<View>(R.id.btnVoltar).setOnClickListener(MovieDetailClickListener(this, 0))
        findViewById<View>(R.id.btnAssistir).setOnClickListener(MovieDetailClickListener(this, 1))
        imageFav.setOnClickListener(MovieDetailClickListener(this, 2))
    }
}
