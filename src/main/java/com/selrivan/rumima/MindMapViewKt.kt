@file:JvmName("MindMapViewKt")

package com.selrivan.rumima

/** Icon names used only by the desktop app. */
val DESKTOP_ONLY_ICONS = setOf("rsterm", "claudecode", "ide", "rust",
    "call_function", "folder", "db")
