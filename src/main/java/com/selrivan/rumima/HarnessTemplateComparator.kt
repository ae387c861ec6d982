/*
 * Sorts JSON objects by their rank field; an object without a rank counts as 99.
 */
package com.selrivan.rumima

import org.json.JSONObject

class HarnessTemplateComparator : Comparator<Any> {

    override fun compare(a: Any, b: Any): Int = compareValues(
        (a as JSONObject).optInt("rank", 99),
        (b as JSONObject).optInt("rank", 99)
    )
}
