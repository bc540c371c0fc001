/*
 * Keeps its own copy of the list and the id of the selected category. Binding marks the row whose
 * id matches; a click stores that id and redraws every row, so the old mark clears and the new one
 * shows.
 */
package app.categories

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.unitv.R
import com.example.unitv.models.VodCategory

/** The side list of categories; a click hands the category on and marks it selected. */
class CategoryListAdapter(
    items: List<VodCategory>,
    private val onCategoryClick: (VodCategory) -> Unit
) : RecyclerView.Adapter<CategoryListAdapter.Holder>() {

    /**
     * Copied with toList so later changes to the caller's list do not reach the adapter unseen.
     */
    private var items: List<VodCategory> = items.toList()
    /**
     * Kept by id, not position, so the mark survives update() as long as the category is still
     * present.
     */
    private var selectedId: String? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.categoryName)
    }

    fun update(newItems: List<VodCategory>) {
        items = newItems.toList()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = items[position]
        holder.name.text = category.categoryName
        holder.itemView.isSelected = category.categoryId == selectedId
        holder.itemView.setOnClickListener {
            selectedId = category.categoryId
            notifyDataSetChanged()
            onCategoryClick(category)
        }
    }
}
