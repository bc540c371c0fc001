package app.adapters

/** A section title row of the search results ("Filmes", "Séries"). */
data class SearchHeaderItem(val title: String)
