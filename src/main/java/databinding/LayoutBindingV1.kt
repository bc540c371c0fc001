package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.example.unitv.R

/** The V1 home (layout home_v1); the buttons and the welcome text are named after their view ids. */
class LayoutBindingV1 private constructor(val root: View) {
    val btnTop10: Button = root.findViewById(R.id.btnTop10)
    val btnCanais: Button = root.findViewById(R.id.btnCanais)
    val btnFilmes: Button = root.findViewById(R.id.btnFilmes)
    val btnSeriesNaoAssistidas: Button = root.findViewById(R.id.btnSeriesNaoAssistidas)
    val btnSeriesFinalizadas: Button = root.findViewById(R.id.btnSeriesFinalizadas)
    val btnDestaques: Button = root.findViewById(R.id.btnDestaques)
    val btnFilmesNaoAssistidos: Button = root.findViewById(R.id.btnFilmesNaoAssistidos)
    val btnFavoritos: Button = root.findViewById(R.id.btnFavoritos)
    val btnRecentes: Button = root.findViewById(R.id.btnRecentes)
    val btnLogin: Button = root.findViewById(R.id.btnLogin)
    val btnSeries: Button = root.findViewById(R.id.btnSeries)
    val btnSeriesAntigas: Button = root.findViewById(R.id.btnSeriesAntigas)
    val textViewWelcome: TextView = root.findViewById(R.id.textViewWelcome)
    val streamings: Button = root.findViewById(R.id.btnStreamings)
    val detailsPanel: View = root.findViewById(R.id.detailsPanel)
    val detailsText: TextView = root.findViewById(R.id.detailsText)
    val expiryText: TextView = root.findViewById(R.id.textVencimento)

    companion object {
        fun inflate(inflater: LayoutInflater) = LayoutBindingV1(inflater.inflate(R.layout.home_v1, null))
    }
}
