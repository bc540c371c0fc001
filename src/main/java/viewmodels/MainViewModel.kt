package viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Tells the screens that the cached content changed: recalculateContent() raises the trigger, the
 * observer refreshes its rows and acknowledges with onRecalculationComplete().
 */
class MainViewModel : ViewModel() {
    private val trigger = MutableLiveData(false)
    val recalculateTrigger: LiveData<Boolean> = trigger

    fun recalculateContent() {
        trigger.value = true
    }

    fun onRecalculationComplete() {
        trigger.value = false
    }
}
