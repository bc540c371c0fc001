/*
 * Both controls show the stored values first and write back on every change, with no save button.
 */
package app.vod.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import com.example.unitv.R
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.SettingsManager

/**
 * Sets what MainActivity's routing reads: the main screen (SettingsManager.layoutPrincipal: 1 Native,
 * 2 UniTV, else Login) and the show-splash flag (set: the intro is skipped). Each choice is saved at once.
 */
class SettingsFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        val settings = SettingsManager(requireContext())
        val rgLayout = view.findViewById<RadioGroup>(R.id.rgLayout)
        // Any stored value other than 1 or 2 shows as Login.
        rgLayout.check(when (settings.layoutPrincipal) { 1 -> R.id.rbNative; 2 -> R.id.rbUniTV; else -> R.id.rbLogin })
        // The initial check above runs before this listener is attached, so opening the screen
        // writes nothing.
        rgLayout.setOnCheckedChangeListener { _, id ->
            settings.layoutPrincipal = when (id) { R.id.rbNative -> 1; R.id.rbUniTV -> 2; else -> 0 }
        }
        val cbSkipIntro = view.findViewById<CheckBox>(R.id.cbSkipIntro)
        // A null stored flag shows as unchecked.
        cbSkipIntro.isChecked = CacheManager.getShowSplash(requireContext()) ?: false
        // The context is read when the box changes, so the fragment must still be attached at that
        // point.
        cbSkipIntro.setOnCheckedChangeListener { _, checked -> CacheManager.setShowSplash(requireContext(), checked) }
        return view
    }
}
