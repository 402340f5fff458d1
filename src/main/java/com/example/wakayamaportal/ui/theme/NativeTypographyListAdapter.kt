/*
 * Wraps a ListAdapter so that every row view it returns also gets the native typography pass. All
 * data, id, view-type and enablement queries, and observer registration, go straight to the
 * wrapped adapter, which getWrappedAdapter exposes.
 */
package com.example.wakayamaportal.ui.theme

import android.database.DataSetObserver
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.WrapperListAdapter

/**
 * 行生成時にも同じ Android ビュー文字種処理を走らせる。
 * 実際に作られた行だけを処理する。
 */
internal class NativeTypographyListAdapter(
    private val delegate: ListAdapter,
) : ListAdapter, WrapperListAdapter {
    override fun getWrappedAdapter(): ListAdapter = delegate

    override fun getCount(): Int = delegate.count

    override fun getItem(position: Int): Any? = delegate.getItem(position)

    override fun getItemId(position: Int): Long = delegate.getItemId(position)

    override fun hasStableIds(): Boolean = delegate.hasStableIds()

    override fun getItemViewType(position: Int): Int = delegate.getItemViewType(position)

    override fun getViewTypeCount(): Int = delegate.viewTypeCount

    override fun isEnabled(position: Int): Boolean = delegate.isEnabled(position)

    override fun areAllItemsEnabled(): Boolean = delegate.areAllItemsEnabled()

    /**
     * A recycled convertView is processed again each time it is returned, so a reused row picks up
     * the current settings; rows the list never requests are never touched.
     */
    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup,
    ): View = delegate.getView(position, convertView, parent).also(::applyPelbeNixNativeTypography)

    /**
     * Observers attach to the delegate, so its change notifications reach the list without passing
     * through this wrapper.
     */
    override fun registerDataSetObserver(observer: DataSetObserver?) {
        delegate.registerDataSetObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
        delegate.unregisterDataSetObserver(observer)
    }

    override fun isEmpty(): Boolean = delegate.isEmpty
}
