/*
 * Response body of the news endpoints; message carries the error text that NewsUtils.parseError
 * reads.
 */
package com.cydevik.buzzline.retrofit.response.newsapi

class NewsResponse(val articles: List<Article>?, val message: String?) {
    class Article(val title: String?, val url: String?, val urlToImage: String?, val publishedAt: String?)
}
