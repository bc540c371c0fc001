package app.startup

/** One streaming service of the home's streamings dialog: its logo, the activity it opens, its key. */
data class StreamingEntry(
    val logoRes: Int,
    val className: Class<*>,
    val key: String
)
