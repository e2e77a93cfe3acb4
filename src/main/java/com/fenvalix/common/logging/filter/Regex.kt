/*
 * Tests whether an entire nullable string matches a regular expression.
 */
package com.fenvalix.common.logging.filter

import java.util.regex.Pattern

internal data class Regex(val rgx : String) : Matcher {

    /**
     * Compiled once; an invalid pattern fails at construction.
     */
    private val regex = Pattern.compile(rgx)

    override fun matches(s: String?) : Boolean {
        return s?.let { regex.matcher(it).matches() } ?: false
    }

}
