/*
 * Inflates the V2 home once and looks each view up by id, giving MainActivity typed fields instead
 * of repeated findViewById calls.
 */
package app.startup

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R
import com.example.unitv.activities.MainActivity

/** The V2 home (layout home_v2); the buttons, the row and the welcome text are named after their view ids. */
class LayoutBindingV2(activity: MainActivity) {
    /**
     * Inflated with no parent, so the root's own layout_ attributes are not applied until it is
     * attached. It must come first because every later field searches it.
     */
    val root: View = activity.layoutInflater.inflate(R.layout.home_v2, null)
    /**
     * The fields are non-null, so an id missing from home_v2 throws when the binding is built.
     */
    val expiryText: TextView = root.findViewById(R.id.textExpiry)
    val btnBusca: Button = root.findViewById(R.id.btnBusca)
    val btnFavoritos: Button = root.findViewById(R.id.btnFavoritos)
    val btnLogin: Button = root.findViewById(R.id.btnLogin)
    val btnPerfil: Button = root.findViewById(R.id.btnPerfil)
    val btnConfig: Button = root.findViewById(R.id.btnConfig)
    val btnSeriesAntigas: Button = root.findViewById(R.id.btnSeriesAntigas)
    val btnNaoAssistidos: Button = root.findViewById(R.id.btnNaoAssistidos)
    val btnAtualizar: Button = root.findViewById(R.id.btnAtualizar)
    val btnAjustes: Button = root.findViewById(R.id.btnAjustes)
    val rvTop10: RecyclerView = root.findViewById(R.id.rvTop10)
    val textViewWelcome: TextView = root.findViewById(R.id.textViewWelcome)
}
