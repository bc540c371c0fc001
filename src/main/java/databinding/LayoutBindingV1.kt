package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.example.unitv.R

/** The V1 home (layout home_v1); the single-letter fields keep the names MainActivityInitializer uses. */
class LayoutBindingV1 private constructor(val root: View) {
    val b: Button = root.findViewById(R.id.btnTop10)
    val c: Button = root.findViewById(R.id.btnCanais)
    val d: Button = root.findViewById(R.id.btnFilmes)
    val e: Button = root.findViewById(R.id.btnSeriesNaoAssistidas)
    val f: Button = root.findViewById(R.id.btnSeriesFinalizadas)
    val g: Button = root.findViewById(R.id.btnDestaques)
    val h: Button = root.findViewById(R.id.btnFilmesNaoAssistidos)
    val i: Button = root.findViewById(R.id.btnFavoritos)
    val j: Button = root.findViewById(R.id.btnRecentes)
    val k: Button = root.findViewById(R.id.btnLogin)
    val l: Button = root.findViewById(R.id.btnSeries)
    val m: Button = root.findViewById(R.id.btnSeriesAntigas)
    val n: TextView = root.findViewById(R.id.textViewWelcome)
    val streamings: Button = root.findViewById(R.id.btnStreamings)
    val detailsPanel: View = root.findViewById(R.id.detailsPanel)
    val detailsText: TextView = root.findViewById(R.id.detailsText)
    val expiryText: TextView = root.findViewById(R.id.textVencimento)

    companion object {
        fun inflate(inflater: LayoutInflater) = LayoutBindingV1(inflater.inflate(R.layout.home_v1, null))
    }
}
