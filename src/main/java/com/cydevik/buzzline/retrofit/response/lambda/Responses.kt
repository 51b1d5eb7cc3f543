/*
 * Response bodies for the URL decoding and counter calls; the property names must match the JSON
 * keys.
 */
package com.cydevik.buzzline.retrofit.response.lambda

class DecodedNewsUrlResponse(val decoded_url: String?)

class NewsCounterResponse(val accessCount: Int)
