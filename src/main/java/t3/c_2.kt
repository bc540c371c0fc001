package t3

/** A list's item listener: MediaListAdapter hands the chosen item (a channel, stream or season) to it. */
fun interface c_2 {
    fun invoke(item: Any?)
}
