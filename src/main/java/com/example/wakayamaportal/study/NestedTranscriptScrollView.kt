/*
 * A ScrollView for a transcript nested in a scrolling parent, which claims the touch gesture while
 * it has room to scroll.
 */
package com.example.wakayamaportal.study

import android.content.Context
import android.view.MotionEvent
import android.widget.ScrollView

class NestedTranscriptScrollView(context: Context) : ScrollView(context) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // If the content fits entirely, neither check passes and the parent may still take the
        // gesture.
        if (canScrollVertically(1) || canScrollVertically(-1)) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (canScrollVertically(1) || canScrollVertically(-1)) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        // Releasing on up or cancel lets the parent intercept again for the next gesture.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        return super.onTouchEvent(ev)
    }
}
