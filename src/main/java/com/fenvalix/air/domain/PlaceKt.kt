@file:JvmName("PlaceKt")

package com.fenvalix.air.domain

import com.fenvalix.air.R

/**
 * Indexed by Pollutant.getIndex of the main pollution, which is 1 to 6 below the last threshold. A
 * present value never yields 0, so Place never reads slot 0.
 */
val INDEX_COLORS = intArrayOf(R.color.primary, R.color.i1, R.color.i2, R.color.i3, R.color.i4, R.color.i5, R.color.i6)

val INDEX_BG = intArrayOf(R.drawable.bg_1, R.drawable.bg_1, R.drawable.bg_2, R.drawable.bg_3, R.drawable.bg_4, R.drawable.bg_5, R.drawable.bg_6)

val INDEX_IC = intArrayOf(R.drawable.ic_n1, R.drawable.ic_n1, R.drawable.ic_n2, R.drawable.ic_n3, R.drawable.ic_n4, R.drawable.ic_n5, R.drawable.ic_n6)

val INDEX_IC_W = intArrayOf(R.drawable.ic_n1_w, R.drawable.ic_n1_w, R.drawable.ic_n2_w, R.drawable.ic_n3_w, R.drawable.ic_n4_w, R.drawable.ic_n5_w, R.drawable.ic_n6_w)

val INDEX_IC_C = intArrayOf(R.drawable.ic_n1_c, R.drawable.ic_n1_c, R.drawable.ic_n2_c, R.drawable.ic_n3_c, R.drawable.ic_n4_c, R.drawable.ic_n5_c, R.drawable.ic_n6_c)

val INDEX_IC_BIG = intArrayOf(R.drawable.ic_n0_vec, R.drawable.ic_n1_vec, R.drawable.ic_n2_vec, R.drawable.ic_n3_vec, R.drawable.ic_n4_vec, R.drawable.ic_n5_vec, R.drawable.ic_n6_vec)

val INDEX_IC_HEADER = intArrayOf(R.drawable.header_1, R.drawable.header_1, R.drawable.header_2, R.drawable.header_3, R.drawable.header_4, R.drawable.header_5, R.drawable.header_6)

val INDEX_TXT = intArrayOf(R.string.w0, R.string.w1, R.string.w2, R.string.w3, R.string.w4, R.string.w5, R.string.w6)
