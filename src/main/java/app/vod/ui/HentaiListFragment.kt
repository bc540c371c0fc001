/*
 * Only the keywords change; NetflixFragment does the matching and the grid.
 */
package app.vod.ui

/** The adult grid: NetflixFragment's grid of the cached VOD whose category name contains a keyword. */
class HentaiListFragment : NetflixFragment() {
    override val keywords = listOf("Adulto", "XXX", "Hentai", "+18")
}
