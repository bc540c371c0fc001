/*
 * A LiveData flag used as a one-way signal from the code that loads content to the screen
 * observing it, and reset by that screen.
 */
package viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Tells the screens that the cached content changed: recalculateContent() raises the trigger, the
 * observer refreshes its rows and acknowledges with onRecalculationComplete(). A recalculation raised
 * before any observer is registered is not kept for it: the screen refreshes itself at that point.
 */
class MainViewModel : ViewModel() {
    private val trigger = MutableLiveData(false)
    val recalculateTrigger: LiveData<Boolean> = trigger

    fun recalculateContent() {
        // With no observer, the flag stays false, so an observer that registers later does not get
        // a stale true on its first delivery.
        if (trigger.hasObservers()) trigger.value = true
    }

    fun onRecalculationComplete() {
        trigger.value = false
    }
}
