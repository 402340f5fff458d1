/*
 * Wraps another list adapter for native dialogs, forwarding every ListAdapter call to it except
 * getView, which passes each built row and the current palette to colorDialogRow.
 */
package com.example.wakayamaportal

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.WrapperListAdapter
import com.example.wakayamaportal.ui.theme.PelbeNixThemeColors

internal class NativeDialogColorAdapter(
    private val delegate: ListAdapter,
    var palette: PelbeNixThemeColors,
) : ListAdapter by delegate, WrapperListAdapter {

    override fun getWrappedAdapter(): ListAdapter = delegate

    /**
     * Because palette is mutable, rows built after a palette change get the new colours, while
     * rows already on screen keep theirs until they are rebound.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        delegate.getView(position, convertView, parent).also { colorDialogRow(it, palette) }
}
