/*
 * Plays a series episode, and any episodes after it, as one ExoPlayer playlist, and records watch
 * progress. Episode data arrives in intent extras. On the first start only, onStart builds the
 * player and the playlist from either the queue arrays or a single next-episode extra, then seeks
 * to the saved position. saveProgress runs in onStop and onDestroy. It writes the current item's
 * position to series_resume, and writes the series entry and its ordering to series_continue.
 */
package com.example.unitv.activities

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.example.unitv.R
import com.example.unitv.utils.SeriesContinueWatching
import org.json.JSONArray
import org.json.JSONObject
import playback.PlayerListenerFactory

// -----------------------------------------------------------------------
// SeriesPlayerActivity — Player de séries com ExoPlayer
//
// Suporta:
//   - Episódio único ou fila de episódios
//   - Retomada de posição via SharedPreferences
//
// Intent Extras:
//   EXTRA_EP_TITLE: título do episódio
//   EXTRA_EP_ID: ID do episódio (int)
//   EXTRA_EP_EXT: extensão do arquivo (ex: "mkv", "mp4")
//   EXTRA_SERIES_ID: ID da série (para "Continue Assistindo")
//   EXTRA_SERIES_NAME: nome da série
//   EXTRA_SERIES_COVER: URL da capa da série
//   EXTRA_NEXT_EP_ID, EXTRA_NEXT_EP_EXT: próximo episódio (usado quando não há fila)
//   EXTRA_QUEUE_IDS, EXTRA_QUEUE_EXTS, EXTRA_QUEUE_TITLES: fila completa a partir do episódio atual
// -----------------------------------------------------------------------
class SeriesPlayerActivity : AppCompatActivity() {

    /**
     * This is null until the first onStart and again after onDestroy. Because onStart checks it,
     * the playlist survives stop/start.
     */
    private var exoPlayer: ExoPlayer? = null
    private lateinit var playerView: PlayerView

    /**
     * While the controller is hidden, the first centre or Enter key-down only shows the controller
     * and is consumed. Once the controller is fully visible, the key goes through normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (!playerView.isControllerFullyVisible) {
                    playerView.showController()
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // UI IMERSIVA
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )
        supportActionBar?.hide()
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        )
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        setContentView(R.layout.activity_player_series)
        playerView = findViewById(R.id.exoPlayerView)
        playerView.keepScreenOn = true
        
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            if (visibility == View.VISIBLE) {
                // Focus moves to the player view whenever the controller appears, so D-pad
                // navigation starts from there.
                playerView.requestFocus()
            }
        })
    }

    override fun onDestroy() {
        saveProgress()
        playerView.player = null
        // saveProgress must run first because it reads the player's current item and position;
        // after release and nulling, it would return without saving.
        exoPlayer?.release()
        exoPlayer = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Re-ocultar barras ao retornar
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )
    }

    override fun onStart() {
        super.onStart()

        // Timeouts de conexão e leitura de 30s, com redirecionamento entre protocolos
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(30000)
            .setReadTimeoutMs(30000)
            .setAllowCrossProtocolRedirects(true)
        val mediaSourceFactory = DefaultMediaSourceFactory(this)
            .setDataSourceFactory(dataSourceFactory)
        
        // The player is built once and kept across stop/start until onDestroy, with its playlist,
        // its current episode and position: a later onStart only plays again.
        if (exoPlayer == null) {
            exoPlayer = ExoPlayer.Builder(this).setMediaSourceFactory(mediaSourceFactory).build().also { player ->
                player.addListener(PlayerListenerFactory(player, 3))
            }
        }

        playerView.player = exoPlayer
        // A player that already has items was set up by an earlier onStart. It is only prepared
        // again and resumed, without rebuilding the playlist or seeking.
        if (exoPlayer!!.mediaItemCount > 0) { exoPlayer?.apply { prepare(); playWhenReady = true }; return }

        val epTitle  = intent.getStringExtra(EXTRA_EP_TITLE) ?: "Episódio"
        val epId     = intent.getIntExtra(EXTRA_EP_ID, -1)
        val epExt    = intent.getStringExtra(EXTRA_EP_EXT) ?: "mp4"
        // Extensions may arrive with a leading dot; ".mkv" becomes "mkv", so the built path does
        // not end in "..mkv".
        val epExtSafe = epExt.removePrefix(".")

        // A missing ID defaults to -1, so an absent or non-positive ID ends the activity before
        // any item is added.
        if (epId <= 0) { finish(); return }

        val playlist = arrayListOf<MediaItem>()
        
        // 1. Adicionar o episódio atual primeiro
        playlist.add(buildMediaItem(epExtSafe, epId, epTitle))

        val queueIds = intent.getIntArrayExtra(EXTRA_QUEUE_IDS)
        val queueExts = intent.getStringArrayListExtra(EXTRA_QUEUE_EXTS)
        val queueTitles = intent.getStringArrayListExtra(EXTRA_QUEUE_TITLES)

        // Fila de episódios — recebe fila completa a partir do episódio atual
        if (queueIds != null && queueExts != null && queueIds.isNotEmpty()) {
            // The arrays are parallel, so the shortest one bounds the loop; when titles are
            // absent, only IDs and extensions count. Example: 5 IDs, 4 extensions and 6 titles
            // give 4 iterations.
            val count = minOf(queueIds.size, queueExts.size, queueTitles?.size ?: queueIds.size)
            for (idx in 0 until count) {
                val nid = queueIds[idx]
                val next = queueExts[idx] ?: "mp4"
                val nextSafe = next.removePrefix(".")
                val nextTitle = queueTitles?.getOrNull(idx) ?: "Episódio $nid"
                // The queue may include the current episode, which is already item 0, so it is
                // skipped by ID wherever it appears.
                if (nid != epId) { // Não duplicar episódio atual
                    playlist.add(buildMediaItem(nextSafe, nid, nextTitle))
                }
            }
        } else {
            // Sem fila: apenas o próximo episódio
            val nextId  = intent.getIntExtra(EXTRA_NEXT_EP_ID, -1)
            val nextExt = intent.getStringExtra(EXTRA_NEXT_EP_EXT) ?: "mp4"
            val nextExtSafe = nextExt.removePrefix(".")
            if (nextId > 0) {
                playlist.add(buildMediaItem(nextExtSafe, nextId, "Próximo episódio"))
            }
        }

        exoPlayer?.apply {
            setMediaItems(playlist)
            prepare()
            
            // Verificar progresso salvo
            val prefs = getSharedPreferences("series_resume", Context.MODE_PRIVATE)
            val savedPos = prefs.getLong("ep_$epId", 0L)
            if (savedPos > 0) {
                // The saved position belongs to the current episode's ID, so the seek targets item
                // 0. A stored 0, from a finished episode or no save at all, starts from the
                // beginning.
                seekTo(0, savedPos)
            }
            
            playWhenReady = true
        }
    }

    override fun onStop() {
        super.onStop()
        saveProgress()
        // Pausing instead of releasing keeps the playlist and position for the next onStart.
        exoPlayer?.playWhenReady = false
    }

    private fun buildMediaItem(ext: String, epId: Int, title: String): MediaItem {
        val prefs   = getSharedPreferences("UnitVPrefs", Context.MODE_PRIVATE)
        // Trailing slashes are trimmed and exactly one is added back, so "base/" and "base" both
        // become "base/" before "series/".
        val baseUrl = (prefs.getString("baseUrl", "") ?: "").trimEnd('/') + "/"
        val user    = prefs.getString("username", "") ?: ""
        val pass    = prefs.getString("password", "") ?: ""
        val url     = "${baseUrl}series/$user/$pass/$epId.$ext"
        // The media ID is the episode ID as text; saveProgress reads it back as the key for the
        // saved position.
        return MediaItem.Builder()
            .setMediaId(epId.toString())
            .setUri(url)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
            .build()
    }

    /**
     * Salva posição atual do episódio nas SharedPreferences e
     * atualiza (ou remove) o registro de "Continue Assistindo" da série.
     */
    private fun saveProgress() {
        val player = exoPlayer ?: return
        // Nothing is saved without a current item, for example when onStart finished the activity
        // for a bad episode ID and the playlist stayed empty.
        val currentItem = player.currentMediaItem ?: return
        val epId = currentItem.mediaId ?: return

        var position = player.currentPosition
        var duration = player.duration

        // Verificar se o episódio foi (quase) assistido até o final
        val isFinished = duration > 0 && position > (duration * 0.95)

        // Past 95%, the episode counts as finished and its position resets to 0, so the next play
        // starts over. Example: a duration of 2,700,000 ms gives a threshold of 2,565,000 ms, so
        // stopping at 2,600,000 saves 0.
        if (isFinished) {
            position = 0L
        }

        // ExoPlayer reports an unknown duration as C.TIME_UNSET, a negative value, so it is stored
        // as 0.
        if (duration <= 0) {
            duration = 0L
        }

        // Salvar posição do episódio individual
        getSharedPreferences("series_resume", Context.MODE_PRIVATE)
            .edit()
            .putLong("ep_$epId", position)
            .putLong("dur_ep_$epId", duration)
            .apply()

        // Atualizar registro de "Continue Assistindo" de séries
        val seriesId = intent.getIntExtra(EXTRA_SERIES_ID, -1)
        // Continue-watching is touched only when a positive series ID was passed; otherwise only
        // the per-episode values above are written.
        if (seriesId > 0) {
            val seriesName = intent.getStringExtra(EXTRA_SERIES_NAME)
            val seriesCover = intent.getStringExtra(EXTRA_SERIES_COVER)
            val episodeTitle = currentItem.mediaMetadata.title?.toString()
            // A finished episode (position reset to 0) or an unknown duration removes the series
            // from continue-watching instead of updating it.
            if (position > 0 && duration > 0) {
                val seriesKey = seriesId.toString()
                val updatedAt = System.currentTimeMillis()
                if (seriesKey.isBlank()) return

                val continuePrefs = getSharedPreferences("series_continue", Context.MODE_PRIVATE)
                val entry = JSONObject()
                entry.put("seriesId", seriesKey)
                entry.put("episodeId", epId)
                entry.put("positionMs", position)
                entry.put("durationMs", duration)
                entry.put("updatedAt", updatedAt)
                if (seriesName != null && !seriesName.isBlank()) {
                    entry.put("seriesName", seriesName)
                }
                if (seriesCover != null && !seriesCover.isBlank()) {
                    entry.put("coverUrl", seriesCover)
                }
                if (episodeTitle != null && !episodeTitle.isBlank()) {
                    entry.put("episodeTitle", episodeTitle)
                }
                // Each series has one entry under "s_" plus its ID, overwritten on every save, so
                // only the latest episode and position per series survive.
                continuePrefs.edit().putString("s_$seriesKey", entry.toString()).apply()

                // Colocar a série no início da ordem, sem duplicatas
                val order = ArrayList<String>()
                // A missing or unparsable order falls back to an empty array, and the order is
                // then rebuilt with just this series.
                val savedOrder = try {
                    JSONArray(continuePrefs.getString("order", "[]") ?: "[]")
                } catch (e: Exception) {
                    JSONArray()
                }
                for (i in 0 until savedOrder.length()) {
                    val id = savedOrder.optString(i)
                    // Blank IDs are dropped while copying, and so is this series' own ID, so it
                    // never appears twice.
                    if (!id.isBlank() && id != seriesKey) {
                        order.add(id)
                    }
                }
                // The series goes to the front, so the order runs from the most recently saved
                // series. Example: saving series 3 turns ["7","3","9"] into ["3","7","9"].
                order.add(0, seriesKey)
                val newOrder = JSONArray()
                for (id in order) {
                    newOrder.put(id)
                }
                continuePrefs.edit().putString("order", newOrder.toString()).apply()
            } else {
                SeriesContinueWatching.remove(this, seriesId.toString())
            }
        }
    }

    companion object {
        const val EXTRA_EP_TITLE      = "extra_ep_title"
        const val EXTRA_EP_ID         = "extra_ep_id"
        const val EXTRA_EP_EXT        = "extra_ep_ext"
        const val EXTRA_NEXT_EP_ID    = "extra_next_ep_id"
        const val EXTRA_NEXT_EP_EXT   = "extra_next_ep_ext"
        // Fila de episódios (listas de int/string em paralelo a partir do episódio atual)
        const val EXTRA_QUEUE_IDS     = "extra_queue_ids"
        const val EXTRA_QUEUE_EXTS    = "extra_queue_exts"
        const val EXTRA_QUEUE_TITLES  = "extra_queue_titles"
        // Metadata para continue watching de séries
        const val EXTRA_SERIES_ID    = "extra_series_id"
        const val EXTRA_SERIES_NAME  = "extra_series_name"
        const val EXTRA_SERIES_COVER = "extra_series_cover"
    }
}
