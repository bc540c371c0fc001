package app.startup

import com.example.unitv.activities.StarActivity

class StarActivityAction(
    private val activity: StarActivity,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        // The viewModels() producers: kind 0 the store, any other the factory (lifecycle 2.3.1 has no
        // CreationExtras, so there is no third producer).
        return when (kind) {
            0 -> activity.viewModelStore
            else -> activity.defaultViewModelProviderFactory
        }
    }
}
