/*
 * Case-sensitive substring test on a template body, for use as a filter predicate.
 */
package com.selrivan.rumima

/** Matches Navi-Trekking template bodies. */
object NaviTrekkingTemplateFilter : (String) -> Boolean {
    override fun invoke(body: String): Boolean = body.contains("Navi-Trekking")
}
