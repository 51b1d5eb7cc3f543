package com.cydevik.buzzline.viewmodels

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
    private lateinit var repository: NewsArticleRepository

    fun load(activity: MainActivity, category: String, showStored: Boolean = true) {
        this.category = category
        repository = NewsArticleRepository(activity.application)
        scope.launch(Dispatchers.IO) {
            if (showStored) show()
            NewsFetcher.fetchNewsArticles(NewsFetcher.DEFAULT, activity, repository, category, true)
            show()
            NewsFetcher.logAllEmptyArticles(NewsFetcher.DEFAULT, repository, this, category)
        }
    }

    fun show() = newsItemLiveData.postValue(repository.byCategory(category))
}

class NotificationViewModel : BaseViewModel() {
    val newsArticleId = ObservableData()
}
