package app.adapters

/** The listener of MediaListAdapter's stream rows (LiveStream items). */
fun interface StreamClickListener : ItemClickListener
