package com.velnezo.desktop

/** Fetches the AlternativeTo listing URL. */
internal suspend fun fetchAlternativeToUrl(): String? = AlternativeTo.fetchListingUrl()
