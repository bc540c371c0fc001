/*
 * Inflates the V3 home once and gives MainActivity typed fields for its details panel, buttons and
 * two rows. The class does no binding of its own, so filling the views is left to the caller.
 */
package app.startup

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R
import com.example.unitv.activities.MainActivity

/** The V3 home (layout home_v3): details panel, rows and buttons; the buttons, rows and welcome text are named after their ids. */
class LayoutBindingV3(activity: MainActivity) {
    /**
     * Parentless inflation leaves the root's layout_ attributes unused until it is attached. The
     * root is declared first because every later initializer searches it.
     */
    val root: View = activity.layoutInflater.inflate(R.layout.home_v3, null)
    /**
     * The details panel's field names differ from their ids, so search the layout by id, not by
     * field name.
     */
    val titleText: TextView = root.findViewById(R.id.tvTitulo)
    val infoText: TextView = root.findViewById(R.id.tvInfo)
    val synopsisText: TextView = root.findViewById(R.id.tvSinopse)
    val durationText: TextView = root.findViewById(R.id.tvDuracao)
    val categoryText: TextView = root.findViewById(R.id.tvCategoria)
    val posterImage: ImageView = root.findViewById(R.id.ivPoster)
    val expiryText: TextView = root.findViewById(R.id.textExpiry)
    /**
     * From here the fields keep their view ids as names; an id missing from home_v3 throws when
     * the binding is built.
     */
    val btnRecarregar: Button = root.findViewById(R.id.btnRecarregar)
    val btnSair: Button = root.findViewById(R.id.btnSair)
    val btnRecentes: Button = root.findViewById(R.id.btnRecentes)
    val btnFavoritos: Button = root.findViewById(R.id.btnFavoritos)
    val btnSeriesNaoAssistidas: Button = root.findViewById(R.id.btnSeriesNaoAssistidas)
    val btnFilmesNaoAssistidos: Button = root.findViewById(R.id.btnFilmesNaoAssistidos)
    val btnSeriesFinalizadas: Button = root.findViewById(R.id.btnSeriesFinalizadas)
    val btnSeriesAntigas: Button = root.findViewById(R.id.btnSeriesAntigas)
    val btnPerfil: Button = root.findViewById(R.id.btnPerfil)
    val btnLogin: Button = root.findViewById(R.id.btnLogin)
    val btnConfig: Button = root.findViewById(R.id.btnConfig)
    val btnAtualizar: Button = root.findViewById(R.id.btnAtualizar)
    val btnBusca: Button = root.findViewById(R.id.btnBusca)
    val rvFeatured: RecyclerView = root.findViewById(R.id.rvFeatured)
    val rvRecent: RecyclerView = root.findViewById(R.id.rvRecent)
    val textViewWelcome: TextView = root.findViewById(R.id.textViewWelcome)
}
