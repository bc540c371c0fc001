package A3

/** The listener of MediaListAdapter's stream rows (LiveStream items). */
fun interface h : t3.c_2
