/*
 * Enabled from construction, so it takes every back press while it is registered.
 */
package app.startup

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

/** Back from a fragment shown over the home (kind 15, SearchFragment): leaves that fragment. */
class FragmentBackCallback(
    private val fragment: Fragment,
    private val kind: Int,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val manager = fragment.parentFragmentManager
        // An empty back stack leaves no entry to pop, so the fragment is removed by hand.
        if (manager.backStackEntryCount > 0) manager.popBackStack()
        else manager.beginTransaction().remove(fragment).commit()
    }
}
