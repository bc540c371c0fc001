package app.adapters

/** The category lists' item: one category type for live channels, movies and series. */
typealias CategoryItem = com.example.unitv.models.VodCategory
