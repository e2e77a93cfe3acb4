/*
 * Matches nullable strings that begin with a fixed prefix.
 */
package com.fenvalix.common.logging.filter

internal data class StartsWith(val prefix : String) : Matcher {
    override fun matches(s: String?): Boolean {
        // An empty prefix accepts every non-null string.
        return s?.startsWith(prefix) ?: false
    }
}
