/*
 * Reacts to playback errors according to the player kind. Only kind 3 has handling; for any other
 * kind the error gets no response here.
 */
package playback

import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/** The players' listener. Kind 3 (series player): an episode that fails to play is logged and skipped. */
class PlayerListenerFactory(private val player: ExoPlayer, private val kind: Int) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        when (kind) {
            3 -> {
                Log.e("SeriesPlayer", "Erro na reprodução: ${error.message}")
                if (player.hasNextMediaItem()) {
                    player.seekToNextMediaItem()
                    // After an error the player stays idle until prepare() is called again. On the
                    // last episode nothing is skipped, so playback stays stopped.
                    player.prepare()
                }
            }
        }
    }
}
