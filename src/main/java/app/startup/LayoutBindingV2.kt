package app.startup

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R
import com.example.unitv.activities.MainActivity

/** The V2 home (layout home_v2); the single-letter fields keep the names MainActivityInitializer uses. */
class LayoutBindingV2(activity: MainActivity) {
    val root: View = activity.layoutInflater.inflate(R.layout.home_v2, null)
    val expiryText: TextView = root.findViewById(R.id.textExpiry)
    val b: Button = root.findViewById(R.id.btnBusca)
    val c: Button = root.findViewById(R.id.btnFavoritos)
    val d: Button = root.findViewById(R.id.btnLogin)
    val e: Button = root.findViewById(R.id.btnPerfil)
    val f: Button = root.findViewById(R.id.btnConfig)
    val g: Button = root.findViewById(R.id.btnSeriesAntigas)
    val h: Button = root.findViewById(R.id.btnNaoAssistidos)
    val i: Button = root.findViewById(R.id.btnAtualizar)
    val j: Button = root.findViewById(R.id.btnAjustes)
    val k: RecyclerView = root.findViewById(R.id.rvTop10)
    val l: TextView = root.findViewById(R.id.textViewWelcome)
}
