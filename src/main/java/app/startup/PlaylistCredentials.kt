package app.startup

/** The account server and login taken from a playlist URL. */
data class PlaylistCredentials(
    val baseUrl: String,
    val username: String,
    val password: String,
)
