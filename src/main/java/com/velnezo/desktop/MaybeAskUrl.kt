package com.velnezo.desktop

/** Fetches the AlternativeTo listing URL. */
private suspend fun maybeAskUrl(): String? = AlternativeTo.fetchListingUrl()
