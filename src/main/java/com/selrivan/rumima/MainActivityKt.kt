@file:JvmName("MainActivityKt")

package com.selrivan.rumima

/**
 * Sentinel keys in double underscores, kept apart from ordinary names.
 */
private const val SHOW_ALL = "__show_all_hidden__"

private const val EXPAND_1ST = "__expand_1st__"

private const val EXPAND_ALL = "__expand_all__"

private const val FOLD_1ST = "__fold_1st__"

private const val FOLD_ALL = "__fold_all__"

private const val THAW = "__thaw_all__"

private const val TIDY_ALL = "__tidy_whole_map__"

private const val GEOTAG = "__geotag_map__"

/**
 * Attribute that marks GPS data the app added automatically.
 */
const val GPS_AUTO_ATTR = "rumima_gps_auto"

const val GPS_LINK_PREFIX = "📍 GPS: "

const val PARENT_LINK_PREFIX = "🔗 Parent: "

const val STORE_URL = "https://store.example/"

/**
 * Parallel limit and overall cap for linked mirrors.
 */
private const val LINKED_MIRROR_PARALLEL = 6

private const val MAX_LINKED_MIRRORS = 40

private const val TITLE_MAX_LINES = 5
