// Stand-in for Material's NavigationView: its menu comes from app:menu, and a performed item reaches the selected listener.
package com.google.android.material.navigation

import android.content.Context
import android.util.AttributeSet
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.FrameLayout
import com.android.internal.view.menu.MenuBuilder

class NavigationView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {
    val menu = MenuBuilder(context)

    init {
        MenuInflater(context).inflate(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "menu", 0), menu)
    }

    fun setNavigationItemSelectedListener(listener: (MenuItem) -> Boolean) {
        menu.setCallback(object : MenuBuilder.Callback {
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem) = listener(item)

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })
    }

    fun setCheckedItem(id: Int) {
        // An unknown id throws here; Material's NavigationView ignores it.
        menu.findItem(id).isChecked = true
    }
}
