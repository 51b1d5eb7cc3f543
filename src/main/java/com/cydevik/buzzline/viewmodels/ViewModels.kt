/*
 * Holds the state the news screen observes: NewsItemViewModel loads the articles of one category
 * and posts the stored rows to newsItemLiveData, and NotificationViewModel carries the article id
 * that a notification asked to open.
 */
package com.cydevik.buzzline.viewmodels

import android.content.Context
import com.cydevik.buzzline.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.BaseViewModel
import unnamed.NewsArticleRepository
import unnamed.NewsFetcher
import unnamed.ObservableData

class NewsItemViewModel : BaseViewModel() {
    val newsItemLiveData = ObservableData()
    var category = ""

    /**
     * Runs on IO: it optionally posts the stored rows first so the list fills at once, fetches
     * from the network into the database, posts the rows again and then calls logAllEmptyArticles.
     * The coroutine is cancelled together with the view model's scope.
     */
    fun load(activity: MainActivity, category: String, showStored: Boolean = true) {
        this.category = category
        val repository = NewsArticleRepository(activity)
        scope.launch(Dispatchers.IO) {
            if (showStored) show(activity)
            NewsFetcher.fetchNewsArticles(NewsFetcher.DEFAULT, activity, repository, category, true)
            show(activity)
            NewsFetcher.logAllEmptyArticles(NewsFetcher.DEFAULT, repository, this, category)
        }
    }

    /**
     * Reads category at call time, so if a later load switches the category, an earlier coroutine
     * still running posts the rows of the new category.
     */
    fun show(context: Context) = newsItemLiveData.postValue(NewsArticleRepository(context).byCategory(category))
}

class NotificationViewModel : BaseViewModel() {
    val newsArticleId = ObservableData()
}
