/*
 * Lists cached series in a five-column grid, filtered by the category chosen in a side list.
 * onCreateView loads all series and server categories from CacheManager and places four fixed
 * entries (favorites, continue watching, recent, clear history) ahead of the server categories. It
 * then selects an initial category and wires the top buttons to swap other fragments into the
 * shared container. onCategorySelected is the single path that fills the grid: it computes the
 * matching list and replaces the adapter's items. selectedCategory outlives the view, so the last
 * choice is restored, and updateVisibleCategories reorders the list while keeping the fixed
 * entries first.
 */
package app.vod.ui

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.adapters.CategoryItem
import app.categories.CategoryListAdapter
import app.startup.ItemListAdapter
import com.example.unitv.R
import com.example.unitv.activities.MainActivity
import com.example.unitv.models.Series
import com.example.unitv.models.SeriesCategory
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.FavoritesStore
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Locale

class SeriesListFragment : Fragment() {

    private lateinit var categoriesView: RecyclerView
    private lateinit var seriesView: RecyclerView


    /**
     * Last category chosen, other than clear history; it lives in the fragment instance, so it
     * outlives the view and is reapplied in onCreateView.
     */
    private var selectedCategory: CategoryItem? = null
    private lateinit var seriesAdapter: ItemListAdapter<Series>
    /**
     * Full cached catalogue; every category filter and the grid click's index lookup read from it.
     */
    private var allSeries: List<Series> = emptyList()
    /**
     * Category order as last arranged by updateVisibleCategories; it starts as a copy of the
     * combined list.
     */
    private var visibleCategories: MutableList<CategoryItem> = mutableListOf()
    private var categoryAdapter: CategoryListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_series, container, false)
        categoriesView = view.findViewById(R.id.seriesCategory)
        seriesView = view.findViewById(R.id.seriesGrid)

        allSeries = CacheManager.loadSeries(requireContext()) ?: emptyList()
        Log.d("SeriesFragment", "Total de séries carregadas do cache: ${allSeries.size}")

        // The index passed to MainActivity is the item's position in allSeries, not in the
        // filtered grid, so the third favorite may arrive as index 57.
        seriesAdapter = ItemListAdapter(
            onItemClick = { item -> (requireActivity() as MainActivity).onItemSelected(item,allSeries.indexOfFirst { it.seriesId == item.seriesId }) }
        )

        seriesView.layoutManager = GridLayoutManager(requireContext(), 5)
        seriesView.adapter = seriesAdapter

        (seriesView.itemAnimator as? SimpleItemAnimator)?.let {
            // With change animations off and zero duration, the full refresh in onCategorySelected
            // redraws the grid at once.
            it.supportsChangeAnimations = false
        }
        seriesView.itemAnimator?.changeDuration = 0
        seriesView.setHasFixedSize(true)

        val seriesCategories: List<SeriesCategory> = CacheManager.loadSeriesCategories(requireContext()) ?: emptyList()
        Log.d("SeriesFragment", "Total de categorias de Séries carregadas do cache: ${seriesCategories.size}")

        val combinedCategories: MutableList<CategoryItem> = mutableListOf()
        // The fixed entries use parentId -1 and ids that onCategorySelected checks before any
        // server category; updateVisibleCategories leaves the first four items unsorted, and those
        // are these entries.
        combinedCategories.add(
            SeriesCategory(
                categoryId = "favorites",
                categoryName = "Favoritos",
                parentId = -1
            )
        )

        combinedCategories.add(
            SeriesCategory(
                categoryId = "continue",
                categoryName = "Continue Assistindo",
                parentId = -1
            )
        )

        combinedCategories.add(
            SeriesCategory(
                categoryId = "recent",
                categoryName = "Recentes Lancados",
                parentId = -1
            )
        )


        combinedCategories.add(
            SeriesCategory(
                categoryId = "clear_history",
                categoryName = "🗑️ Limpar Histórico",
                parentId = -1
            )
        )

        // Server categories follow in the order the cache returns them.
        combinedCategories.addAll(seriesCategories)
        visibleCategories = combinedCategories.toMutableList()

        // The adapter gets combinedCategories while visibleCategories is a separate copy; later
        // reorders reach the adapter through update.
        categoryAdapter = CategoryListAdapter(combinedCategories) { category ->
            onCategorySelected(category)
        }

        categoriesView.layoutManager = LinearLayoutManager(requireContext())
        categoriesView.adapter = categoryAdapter


        (categoriesView.itemAnimator as? SimpleItemAnimator)?.let {
            it.supportsChangeAnimations = false
        }
        categoriesView.itemAnimator?.changeDuration = 0


        // On first creation selectedCategory is null, so the first server category is shown, or
        // Favoritos when the cache has none; when the view is rebuilt on the same instance, the
        // kept choice is shown again.
        selectedCategory?.let {
            onCategorySelected(it)
        } ?: run {
            if (seriesCategories.isNotEmpty()) {
                onCategorySelected(seriesCategories.first())
            } else {
                onCategorySelected(combinedCategories.first())
            }
        }
        view.findViewById<View>(R.id.movie)?.setOnClickListener {
            // commitAllowingStateLoss lets the switch go through even after state has been saved,
            // though that transaction may then not be restored.
            parentFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container_view, FilmesFragment())
                .commitAllowingStateLoss()
        }
        // The series screen is already shown, so its own button does nothing.
        view.findViewById<View>(R.id.series)?.setOnClickListener {
        }

        view.findViewById<View>(R.id.livetv)?.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container_view, TvListLiveFragment())
                .commitAllowingStateLoss()
        }

        view.findViewById<View>(R.id.hentai)?.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container_view, HentaiListFragment())
                .commitAllowingStateLoss()
        }

        view.findViewById<View>(R.id.settings)?.setOnClickListener {
            parentFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragment_container_view, SettingsFragment())
                .commitAllowingStateLoss()
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered with viewLifecycleOwner, so the callback is removed with the view and not
        // stacked again when the view is recreated.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Back from the category list leaves the container's back stack, back to the
                    // home. Back from anywhere else first moves focus to the category list.
                    if (categoriesView.hasFocus()) {
                        parentFragmentManager.popBackStack()
                    } else if (!categoriesView.hasFocus()) {
                        categoriesView.requestFocus()
                    }
                }
            }
        )

    }

    fun updateVisibleCategories(isCompactMode: Boolean) {
        if (visibleCategories.isNotEmpty()) {
            // Items before middleIndex keep their place; the rest are sorted by name, descending
            // when not compact and ascending in compact mode. With 10 categories, the four fixed
            // entries stay first and the six server ones are sorted; with 3 items, middleIndex is
            // 3 and nothing is sorted.
            val middleIndex = minOf(4, visibleCategories.size)
            val first = visibleCategories.take(middleIndex)
            val last = visibleCategories.drop(middleIndex)
            visibleCategories = (if (!isCompactMode) {
                first + last.sortedByDescending { it.categoryName }
            } else {
                first + last.sortedBy { it.categoryName }
            }).toMutableList()

            categoryAdapter?.update(visibleCategories)

            selectedCategory?.let { category ->
                val selectedIndex = visibleCategories.indexOfFirst { it.categoryId == category.categoryId }
                if (selectedIndex >= 0) {
                    categoriesView.post {
                        categoriesView.scrollToPosition(selectedIndex)
                    }
                }
            }
        }
    }

    fun onCategorySelected(category: CategoryItem) {
        Log.d("SeriesFragment", "Categoria selecionada: '${category.categoryName}' ID: '${category.categoryId}'")
        // Clearing the history is an action, not a selection to keep.
        if (category.categoryId != "clear_history") selectedCategory = category

        // Each branch yields the full list for the grid; the id is trimmed so padded ids still
        // match the fixed entries.
        val seriesForCategory = when (category.categoryId.trimToEmpty()) {

            "favorites" -> {
                val favoriteIds = FavoritesStore.getFavoriteSeries(requireContext())
                // Favorite ids are compared as strings against seriesId.toString(); the result
                // keeps allSeries order, not the order in which favorites were added.
                allSeries.filter { favoriteIds.contains(it.seriesId.toString()) }
            }

            "continue" -> {
                val prefs = requireContext()
                    .getSharedPreferences("series_continue", Context.MODE_PRIVATE)

                // A missing key yields "[]", and malformed JSON falls back to an empty array, so a
                // corrupt history shows an empty grid instead of failing.
                val orderArray = try {
                    val orderJson = prefs.getString("order", "[]") ?: "[]"
                    JSONArray(orderJson)
                } catch (e: Exception) {
                    JSONArray()
                }

                val orderedIds = mutableListOf<String>()

                for (i in 0 until orderArray.length()) {
                    val id = orderArray.optString(i)

                    if (id.isNotBlank()) {
                        orderedIds.add(id)
                    }

                    // The check runs after adding, so at most 120 non-blank ids are taken, in
                    // stored order.
                    if (orderedIds.size >= 120) break
                }

                val seriesMap = allSeries.associateBy { it.seriesId.toString() }

                // Ids with no cached series are dropped: order ["7","99","3"] with no series 99
                // gives series 7, then 3.
                orderedIds.mapNotNull { seriesMap[it] }
            }
            "recent" -> {
                // 30 days in milliseconds is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
                val oneMonthAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
                // Dates are read as yyyy-MM-dd in the device's default locale; a date that fails
                // to parse gets timestamp 0, the same as a missing one.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

                // Series dated within the last 30 days pass the filter, and so do those with
                // timestamp 0. Because the sort is descending, undated series come after every
                // dated one and only fill whatever room is left of the 120.
                allSeries
                    .map { series ->
                        val timestamp = try {
                            series.releaseDate?.takeIf { it.isNotBlank() }
                                ?.let { simpleDateFormat.parse(it)?.time } ?: 0L
                        } catch (e: Exception) {
                            0L
                        }

                        Pair(series, timestamp)
                    }
                    .filter { it.second == 0L || it.second >= oneMonthAgo }
                    .sortedByDescending { it.second }
                    .take(120)
                    .map { it.first }
            }
            "clear_history" -> {
                // Wipes the whole series_continue store, including the order list the continue
                // branch reads; the grid is emptied and selectedCategory stays on the previous
                // choice.
                requireContext().getSharedPreferences("series_continue", Context.MODE_PRIVATE).edit().clear().apply()
                Toast.makeText(requireContext(), "Histórico de Continuar Assistindo apagado!", Toast.LENGTH_SHORT).show()
                emptyList()
            }

            else -> {
                // Server categories first match series by trimmed categoryId.
                val regularMatches = allSeries.filter { series ->
                    series.categoryId.trimToEmpty() == category.categoryId.trimToEmpty()
                }

                if (regularMatches.isNotEmpty()) {
                    regularMatches
                } else {
                    val originalName = category.categoryName.trimToEmpty()

                    // When no id matches, the name is tried instead: for "BR | Drama" only "Drama"
                    // is kept. It is compared with each series' category name ignoring case, or
                    // with its categoryId.
                    val normalizedName = if (originalName.contains("|")) {
                        originalName.substringAfter("|").trim()
                    } else {
                        originalName
                    }

                    if (normalizedName.isNotEmpty()) {
                        allSeries.filter { series ->
                            series.categoryName?.trim().equals(normalizedName, ignoreCase = true) ||
                                    series.categoryId.trimToEmpty() == normalizedName.trimToEmpty()
                        }
                    } else {
                        emptyList()
                    }
                }
            }
        }

        // The grid is forced visible and brought on top before the new items are shown.
        seriesView.visibility = View.VISIBLE
        seriesView.bringToFront()

        // The whole item list is replaced and redrawn, then the grid scrolls back to the first row
        // so a new category never opens partway down.
        seriesAdapter.items = seriesForCategory
        seriesAdapter.notifyDataSetChanged()
        seriesView.scrollToPosition(0)
    }

    companion object {
        /**
         * Null becomes an empty string and surrounding whitespace is removed, so null and blank
         * ids or names compare equal.
         */
        private fun String?.trimToEmpty(): String = this?.trim().orEmpty()
    }
}
