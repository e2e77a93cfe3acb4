@file:JvmName("RatingKt")

package com.fenvalix.air.service

const val RATING_LOG_TAG = "AIRRIA:Rating"

const val PREF_SHOW = "show"
const val PREF_FIRST_USE = "first_use"
const val PREF_INSTALL_TIME = "install_time"
const val PREF_RATING_SHOWN = "rating_shown"

const val PREF_RATE_DONE = "rate_done_2"

const val PREF_RATE_NEVER = "rate_never"
const val PREF_RATE_DISLIKE = "rate_dislike"
const val PREF_RATE_LATER = "rate_later"
const val PREF_RATE_LATER_PS = "rate_later_play_store"

/**
 * Durations are in milliseconds: 532800000 is 6 days 4 hours, 2592000000 is 30 days, 792000000 is
 * 9 days 4 hours.
 */
const val TIME_TO_RATE_AGAIN = 532800000L

const val TIME_TO_RATE_AGAIN_WHEN_DISLIKE = 2592000000L

const val TIME_TO_RATE_AGAIN_WHEN_CANCEL = 792000000L

const val PLAY_STORE_PREFIX = "market://details?id="
