package navigation

/** One chosen item of a home row: its stream or series id and its type (NavigationController.TYPE_*). */
data class NavigationItem(val id: Int, val type: Int)
