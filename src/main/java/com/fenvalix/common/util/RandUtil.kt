package com.fenvalix.common.util

import kotlin.random.Random

object RandUtil {

    /**
     * A random number from [from] to [to], both included.
     */
    @JvmStatic
    fun range(from: Int, to: Int): Int = Random.nextInt(from, to + 1)
}
