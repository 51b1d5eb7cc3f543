// Stand-in for the sliding up panel: the second child is the panel, shown only while expanded; state changes reach the listeners in panelSlideListeners.
package com.sothree.slidinguppanel

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArrayList

class SlidingUpPanelLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    enum class PanelState { EXPANDED, COLLAPSED }

    interface PanelSlideListener {
        fun onPanelSlide(panel: View, slideOffset: Float)

        fun onPanelStateChanged(panel: View, previousState: PanelState, newState: PanelState)
    }

    @JvmField
    val panelSlideListeners: MutableList<PanelSlideListener> = CopyOnWriteArrayList()
    var touchEnabled = true

    var panelState = PanelState.COLLAPSED
        set(value) {
            val previous = field
            field = value
            val panel = getChildAt(1)
            // A collapsed panel is hidden entirely here. The library keeps the collapsed panel's
            // height on screen and animates between states.
            panel.visibility = if (value == PanelState.EXPANDED) VISIBLE else GONE
            for (l in panelSlideListeners) {
                l.onPanelSlide(panel, if (value == PanelState.EXPANDED) 1f else 0f)
                l.onPanelStateChanged(panel, previous, value)
            }
        }

    override fun onFinishInflate() {
        super.onFinishInflate()
        getChildAt(1).visibility = GONE
    }
}
