// Stand-in for androidx SwipeRefreshLayout: a downward drag while enabled starts refreshing and calls the listener.
package androidx.swiperefreshlayout.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class SwipeRefreshLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun interface OnRefreshListener {
        fun onRefresh()
    }

    private var listener: OnRefreshListener? = null
    private var downY = 0f
    var colors = intArrayOf()
    var isRefreshing = false

    fun setColorSchemeResources(vararg colorResIds: Int) {
        colors = colorResIds.map { context.getColor(it) }.toIntArray()
    }

    fun setOnRefreshListener(l: OnRefreshListener) {
        listener = l
    }

    override fun onInterceptTouchEvent(ev: MotionEvent) = pulled(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        pulled(ev)
        return true
    }

    private fun pulled(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) downY = ev.y
        // This fires during the move, once the drag passes 100 px. androidx SwipeRefreshLayout
        // starts refreshing only on release past its drag distance.
        val pulled = ev.action == MotionEvent.ACTION_MOVE && ev.y - downY > 100
        if (pulled && isEnabled && !isRefreshing) {
            isRefreshing = true
            listener?.onRefresh()
        }
        return pulled
    }
}
