package com.selrivan.rumima

import org.json.JSONObject

class FetchLinkedThenOpenCallback(
    private val activity: MainActivity,
    private val link: JSONObject,
    private val name: String,
    private val candidates: List<String>
) : (MainActivity.LinkedOutcome) -> Unit {

    override fun invoke(outcome: MainActivity.LinkedOutcome) {
        // A mirrored local copy is opened whatever the outcome; otherwise MISSING lists the paths
        // searched, and any other outcome gets a retry hint.
        if (activity.mirroredLinkFile(link.optString("href")) != null) activity.openLink(link, false)
        else activity.setInfo(
            if (outcome == MainActivity.LinkedOutcome.MISSING)
                "🗺 $name is not in Dropbox (looked in ${candidates.joinToString(" · ")})"
            else
                "🗺 Could not fetch $name — check the connection and tap the link again")
    }
}
