package app.startup

import com.example.unitv.activities.StarActivity

class StarActivityAction(
    private val activity: StarActivity,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        // Any kind other than 0 or 1 takes the else branch.
        return when (kind) {
            0 -> activity.i()
            1 -> activity.d()
            else -> activity.a()
        }
    }
}
