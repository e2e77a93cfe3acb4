/*
 * A single yes-or-no test that a nullable string may pass.
 */
package com.fenvalix.common.logging.filter

interface Matcher {
    fun matches(s: String?): Boolean
}
