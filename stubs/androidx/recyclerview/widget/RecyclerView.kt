// Stand-in for androidx RecyclerView and LinearLayoutManager: one child per adapter item, laid out again on every change.
package androidx.recyclerview.widget

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.widget.BaseAdapter
import android.widget.LinearLayout

class RecyclerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var layoutManager: LinearLayoutManager? = null
        set(value) {
            field = value
            value?.recyclerView = this
            orientation = value?.orientation ?: VERTICAL
        }

    var adapter: BaseAdapter? = null
        set(value) {
            field = value
            value?.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() = layoutItems()
            })
            layoutItems()
        }

    private fun layoutItems() {
        removeAllViews()
        val items = adapter ?: return
        // Unlike androidx RecyclerView, every item gets a fresh view on each change, with no
        // recycling and no skipping of off-screen items.
        for (i in 0 until items.count) addView(items.getView(i, null, this), if (layoutManager?.reverseLayout == true) 0 else childCount)
    }
}

class LinearLayoutManager(@JvmField val orientation: Int) {
    var recyclerView: RecyclerView? = null
    var reverseLayout = false
    val itemCount get() = recyclerView?.adapter?.count ?: 0
}
