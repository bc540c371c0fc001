package app.startup

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R
import com.example.unitv.activities.MainActivity

/** The V3 home (layout home_v3): details panel, rows and buttons; single-letter fields as MainActivityInitializer uses them. */
class LayoutBindingV3(activity: MainActivity) {
    val root: View = activity.layoutInflater.inflate(R.layout.home_v3, null)
    val titleText: TextView = root.findViewById(R.id.tvTitulo)
    val infoText: TextView = root.findViewById(R.id.tvInfo)
    val synopsisText: TextView = root.findViewById(R.id.tvSinopse)
    val durationText: TextView = root.findViewById(R.id.tvDuracao)
    val categoryText: TextView = root.findViewById(R.id.tvCategoria)
    val posterImage: ImageView = root.findViewById(R.id.ivPoster)
    val expiryText: TextView = root.findViewById(R.id.textExpiry)
    val b: Button = root.findViewById(R.id.btnRecarregar)
    val c: Button = root.findViewById(R.id.btnSair)
    val d: Button = root.findViewById(R.id.btnRecentes)
    val e: Button = root.findViewById(R.id.btnFavoritos)
    val f: Button = root.findViewById(R.id.btnSeriesNaoAssistidas)
    val g: Button = root.findViewById(R.id.btnFilmesNaoAssistidos)
    val h: Button = root.findViewById(R.id.btnSeriesFinalizadas)
    val i: Button = root.findViewById(R.id.btnSeriesAntigas)
    val j: Button = root.findViewById(R.id.btnPerfil)
    val k: Button = root.findViewById(R.id.btnLogin)
    val l: Button = root.findViewById(R.id.btnConfig)
    val m: Button = root.findViewById(R.id.btnAtualizar)
    val n: Button = root.findViewById(R.id.btnBusca)
    val u: RecyclerView = root.findViewById(R.id.rvFeatured)
    val v: RecyclerView = root.findViewById(R.id.rvRecent)
    val w: TextView = root.findViewById(R.id.textViewWelcome)
}
