package com.example.unitv.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A small even gap around every cell of a grid. */
class GridSpacingDecoration(private val spacingPx: Int = 8) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(spacingPx, spacingPx, spacingPx, spacingPx)
    }
}
