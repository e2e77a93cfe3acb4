package com.fenvalix.common.util

import java.io.InputStream

object InputStreamUtil {

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    @JvmStatic
    fun read(stream: InputStream): String = stream.bufferedReader().use { it.readText() }
}
