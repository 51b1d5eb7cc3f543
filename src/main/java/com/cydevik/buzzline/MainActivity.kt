/*
 * Builds the main screen: inflating the layout creates the news fragment, drawer picks reload the
 * news for the picked item's title, and start-up values for the notification article and the
 * selected menu item are published to their view models.
 */
package com.cydevik.buzzline

import android.app.Activity
import android.os.Bundle
import com.cydevik.buzzline.viewmodels.NewsItemViewModel
import com.cydevik.buzzline.viewmodels.NotificationViewModel
import com.google.android.material.navigation.NavigationView
import unnamed.ActivityBase
import unnamed.NavMenuItemModel
import unnamed.NewsFragmentViewModel

class MainBinding(activity: Activity) {
    @JvmField
    val navView: NavigationView = activity.findViewById(R.id.navView)
}

class MainActivity : ActivityBase() {
    lateinit var binding: MainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        binding = MainBinding(this)
        val newsItems = viewModelStore.model(NewsItemViewModel::class.java)
        binding.navView.setNavigationItemSelectedListener {
            // The menu item's title text is used as the category, and returning true marks the
            // item as selected.
            newsItems.load(this, it.title.toString())
            true
        }
        intent.getStringExtra("NOTIFICATION_ARTICLE_ID_TAG")?.let { viewModelStore.model(NotificationViewModel::class.java).newsArticleId.value = it }
        // The fragment exists only after setContentView and is still CREATED here, so its
        // observers receive these values when onStart starts it.
        fragments[0].viewModelStore.model(NewsFragmentViewModel::class.java).navigationLiveData.value = NavMenuItemModel(getString(R.string.news_aggregators))
    }
}
