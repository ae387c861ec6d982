package com.selrivan.rumima

import org.json.JSONObject

class FetchLinkedThenOpenCallback(
    private val activity: MainActivity,
    private val link: JSONObject,
    private val name: String,
    private val candidates: List<String>
) : (MainActivity.LinkedOutcome) -> Unit {

    override fun invoke(outcome: MainActivity.LinkedOutcome) {
        // A mirrored local copy is opened whatever the outcome, a map on this device only when Dropbox has
        // none; otherwise MISSING lists the paths searched, and any other outcome gets a retry hint.
        val href = link.optString("href")
        if (activity.mirroredLinkFile(href) != null ||
            outcome == MainActivity.LinkedOutcome.MISSING && activity.localLinkFile(href) != null) activity.openLink(link, false)
        else activity.setInfo(
            if (outcome == MainActivity.LinkedOutcome.MISSING)
                "🗺 $name is not in Dropbox (looked in ${candidates.joinToString(" · ")})"
            else
                "🗺 Could not fetch $name — check the connection and tap the link again")
    }
}
