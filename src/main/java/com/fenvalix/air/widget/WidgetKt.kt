@file:JvmName("WidgetKt")

package com.fenvalix.air.widget

/**
 * Widget.update sends this action and onReceive matches it.
 */
const val ACTION_WIDGET_UPDATE = "com.fenvalix.air.ACTION_UPDATE_WIDGET"
