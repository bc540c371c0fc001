/*
 * Only the keywords change; ParamountFragment does the matching and the grid.
 */
package app.vod.ui

/** The Star grid: ParamountFragment's grid of the cached VOD whose name contains a keyword. */
class StarFragment : ParamountFragment() {
    override val keywords = listOf("Star+", "Star", "Hulu", "Romance", "Documentário")
}
