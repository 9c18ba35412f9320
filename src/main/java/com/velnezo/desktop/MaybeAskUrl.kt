package com.velnezo.desktop

/** Fetches the AlternativeTo listing URL. */
internal suspend fun maybeAskUrl(): String? = AlternativeTo.fetchListingUrl()
