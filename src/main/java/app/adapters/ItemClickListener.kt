/*
 * Being a fun interface, it lets a Kotlin lambda be passed wherever a listener is expected.
 */
package app.adapters

/** A list's item listener: MediaListAdapter hands the chosen item (a channel, stream or season) to it. */
fun interface ItemClickListener {
    fun invoke(item: Any?)
}
