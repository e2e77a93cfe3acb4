package com.fenvalix.air

/**
 * Tag passed to Logger.initialize in AirApp.onCreate.
 */
const val LOG_TAG = "AIRRIA"
