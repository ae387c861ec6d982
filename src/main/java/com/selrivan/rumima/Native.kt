/*
 * Declares the Kotlin side of a JNI boundary into the native library named rumima, which is loaded
 * the first time anything on Native is touched. Native holds no Kotlin state of its own, so every
 * call goes straight to native code. Node arguments are plain Long values, the same type that
 * root, addChild, addSibling and nodeByUid return. Much of the data crosses as Strings.
 * MirrorLedger, for instance, parses mirrorAll as a JSON array and feeds each record back through
 * mirrorRecord.
 */
package com.selrivan.rumima

/** JNI bindings into the native core library. */
object Native {
    /**
     * Kotlin runs this block once, before the first member access, so the library is bound before
     * any external call can happen. System.loadLibrary maps the name to the platform file,
     * librumima.so on Android. If loading fails, it throws UnsatisfiedLinkError, and any later use
     * of Native then fails as well.
     */
    init { System.loadLibrary("rumima") }

    /**
     * Without an explicit RegisterNatives, each external function resolves to a native symbol
     * built from the package, the class name and the function name. Renaming a function, changing
     * its parameter types or moving the object therefore only shows up at call time, as
     * UnsatisfiedLinkError.
     */
    external fun addAudio(node: Long, path: String): Int
    external fun addBridge(node: Long, toUid: String, label: String): Boolean
    external fun addChild(parent: Long): Long
    external fun addDoc(node: Long, path: String)
    external fun addFloatingNode(x: Float, y: Float, ts: String): Long
    external fun addImage(node: Long, path: String)
    external fun addLink(node: Long, kind: String, href: String, label: String, line: Int)
    external fun addSibling(node: Long): Long
    external fun allImagePaths(): String
    external fun ankiBack(): String
    external fun ankiFront(): String
    external fun ankiId(node: Long): Long
    external fun ankiTag(node: Long): String
    external fun applyAnkiBack(back: String): String
    external fun applyOp(path: String, bodyJson: String): Boolean
    external fun applySetting(key: String, valueJson: String)

    /** Lays out the given nodes; returns the computed positions. */
    external fun arrange(
        ids: LongArray, ws: FloatArray, hs: FloatArray,
        mode: String, dir: String, xGap: Float, yGap: Float,
    ): FloatArray

    external fun blobDest(sha1: String, ext: String): String
    external fun blobHave(sha1: String, ext: String): Boolean
    external fun buildFromFlat(text: String): String
    external fun canReparent(node: Long, target: Long): Boolean

    /**
     * Takes exactly the same seven parameters as arrange, but returns a String instead of a
     * FloatArray, so callers can feed it the inputs they build for arrange.
     */
    external fun canvasAsPins(
        ids: LongArray, ws: FloatArray, hs: FloatArray,
        mode: String, dir: String, xGap: Float, yGap: Float,
    ): String

    external fun chooseCanvas(remembered: String): String
    external fun clearNodeLayouts()
    external fun clearNodePositions()
    external fun cloudCandidates(href: String, mapCloudDir: String, localRoot: String): String
    external fun configGet(key: String): String
    external fun configInit(dir: String)
    external fun configSet(key: String, value: String)
    external fun convertToCode(lang: Long): String
    external fun copyNode(node: Long): Boolean
    external fun createAnkiDeck(node: Long, outDir: String, ts: String): String
    external fun currentMapJson(): String
    external fun cutNode(node: Long): Long
    external fun delete(node: Long): Long
    external fun deviceId(): String
    external fun exportIndex(): String
    external fun foldFirstLevel(folded: Boolean): Int
    external fun foldScope(node: Long, scope: Int, folded: Boolean): Int
    /**
     * gpsAppend and gpsAppendText share the same trailing parameters, session through bearing.
     * They differ only in the leading uid or text argument.
     */
    external fun gpsAppend(uid: String, session: String, intervalSecs: Int, timeMs: Long, lat: Double,
        lon: Double, acc: Double, alt: Double, speed: Double, bearing: Double): String
    external fun gpsAppendText(text: String, session: String, intervalSecs: Int, timeMs: Long, lat: Double,
        lon: Double, acc: Double, alt: Double, speed: Double, bearing: Double): String
    external fun gpsTrackGpx(node: Long): String
    external fun gpsTrackJson(node: Long): String
    external fun hasChildren(node: Long): Boolean
    external fun hasClip(): Boolean
    external fun imagePaths(node: Long): String
    external fun importIndex(origin: String, json: String): Long

    /** Makes a native panic leave a trace in the file at [path]. */
    external fun installPanicHook(path: String)
    external fun isEncrypted(path: String): Boolean
    external fun keepForeignVersion(mapPath: String, srcPath: String, reason: String): String
    external fun keepPreviousVersion(path: String): String
    external fun lastSaveNote(): String
    external fun linkChildIntoParent(parentPath: String, originUid: String, childHref: String, label: String): String
    external fun linkSuggestions(node: Long, base: String): String
    external fun linkedMapRefs(): String
    external fun load(path: String): String
    external fun loadShowcase(id: String, ts: String): Boolean
    external fun loadSnapshot(path: String): String
    external fun loadStarter(ts: String)
    external fun loadSurprise(ts: String): String
    external fun loadTemplate(index: Int, ts: String): String
    external fun loadWithPassword(path: String, password: String): String
    external fun lockHolder(path: String): String
    external fun manifestOf(path: String): String
    external fun mapFileName(base: String, fallbackTs: String): String
    external fun mapOrigin(): String
    external fun mergeCloudCopy(path: String): String
    /**
     * MirrorLedger.all treats a blank result as "[]" and reads each element's cloudPath,
     * localMtime, cloudModified, rev and localAbs, with missing keys becoming empty or zero.
     * MirrorLedger.migrate reads a blank result differently: it takes it as "not ready yet",
     * leaves the old prefs unmigrated and tries again on the next call.
     */
    external fun mirrorAll(): String
    /**
     * MirrorLedger.forget calls this inside runCatching, so a native failure here is silently
     * dropped.
     */
    external fun mirrorForget(cloudPath: String)
    /**
     * MirrorLedger supplies now as a local time formatted yyyyMMdd_HHmmss with Locale.US, for
     * example 20240102_030405. It wraps every call in runCatching, so a failed write is lost
     * without notice. MirrorLedger.record skips a blank cloudPath before it ever gets here.
     */
    external fun mirrorRecord(cloudPath: String, localAbs: String, localMtime: Long, cloudModified: Long,
        rev: String, now: String)
    external fun moveDown(node: Long)
    external fun moveUp(node: Long)
    external fun naviChartSetVisible(node: Long, id: String, visible: Boolean): Boolean
    external fun naviChartTileUrl(node: Long, id: String, z: Int, x: Int, y: Int): String
    external fun naviChartsJson(node: Long): String
    external fun naviExportGpx(node: Long): String
    external fun naviInfo(node: Long): String
    external fun naviLive(node: Long, lat: Double, lon: Double, timeMs: Long, accuracyM: Double,
        speedMps: Double, courseDeg: Double, nowMs: Long, selected: Long): String
    external fun naviMapJson(node: Long): String
    external fun naviOpBody(node: Long): String
    external fun naviPlotHint(node: Long): String
    external fun naviSetTag(node: Long, tag: String, freshUid: String): String
    external fun naviTileLayers(mode: String): String
    external fun newFromNode(node: Long, parentPath: String, ts: String): Boolean
    external fun newMap(ts: String): Long
    external fun newMapFromHxml(xml: String, meta: String, ts: String): Long
    external fun nodeByUid(uid: String): Long
    external fun nodeUid(node: Long): String
    external fun parseIcons(xml: String): String
    external fun pasteNode(parent: Long, tsBase: String): Long
    external fun recordMapOpen(mapId: String, provider: String, path: String, uri: String, now: String)
    external fun reindexKeywords(mapId: String, provider: String, path: String, uri: String, now: String): Long
    external fun releaseLock(path: String)
    external fun removeAudio(node: Long, index: Int)
    external fun removeBridge(node: Long, toUid: String)
    external fun removeDoc(node: Long, index: Int)
    external fun removeLink(node: Long, index: Int)
    external fun reparent(child: Long, newParent: Long): String
    external fun resetSubtreeScale(node: Long): Long
    external fun resolveMediaFromStore(): Int
    external fun revealOriginNode(uid: String, title: String): Long
    external fun rmmxmlProcess(desc: String): String
    external fun root(): Long
    external fun rootAttr(key: String): String
    external fun rootAttrGet(key: String): String
    external fun rootAttrSet(key: String, value: String)
    external fun ruleConstraintsJson(): String
    external fun save(path: String): String
    external fun saveSnapshot(path: String): String
    external fun saveThin(path: String): String
    external fun scaleSubtree(node: Long, factor: Float): Float
    external fun searchOtherMaps(prefix: String, excludeMapId: String): String
    external fun setAnkiId(node: Long, id: Long)
    external fun setAnkiTag(node: Long, text: String)
    external fun setBlobRoot(path: String)
    external fun setBridgeBow(node: Long, toUid: String, bx: Float, by: Float)
    external fun setHidden(node: Long, hidden: Boolean)
    /**
     * Takes a node plus three arrays, ids, xs and ys, and returns a Long.
     */
    external fun setLayoutLock(node: Long, on: Boolean, ids: LongArray, xs: FloatArray, ys: FloatArray): Long
    external fun setLockOffset(node: Long, dx: Float, dy: Float)
    external fun setMapOrigin(origin: String): Boolean
    external fun setMapPassword(password: String)
    external fun setNodeIcon(node: Long, key: String)
    external fun setNodeLayout(node: Long, mode: String)
    external fun setNodePos(node: Long, x: Float, y: Float)
    external fun setNodeSize(node: Long, wrap: Float, minh: Float): Long
    external fun setNote(node: Long, text: String)
    external fun setSyncState(state: String)
    external fun setSyncedHash(node: Long, text: String)
    external fun setTitle(node: Long, text: String)
    external fun setUid(node: Long, text: String)
    external fun settingsJson(): String
    external fun shiftHiddenPins(node: Long, dx: Float, dy: Float): Int
    external fun showAllHidden(): Int
    external fun snapDrop(id: Long)
    /**
     * snapPush returns a Long id. snapRestore and snapDrop each take a Long id, so callers keep
     * the value from snapPush in order to use the other two.
     */
    external fun snapPush(): Long
    external fun snapRestore(id: Long): Boolean
    external fun stampCreation(node: Long, tsFallback: String)
    external fun syncedHash(node: Long): String
    external fun templateTitles(): String

    /**
     * Takes the node, mode, dir, ids, ws, hs, xGap and yGap that arrange takes, plus a canvas
     * String, and returns a String rather than positions.
     */
    external fun tidyBranch(node: Long, mode: String, canvas: String, dir: String, ids: LongArray,
        ws: FloatArray, hs: FloatArray, xGap: Float, yGap: Float): String

    external fun toggleFold(node: Long)
    external fun touchModified(now: String)
    external fun treeJson(): String
    external fun uid(node: Long): String
    external fun unresolvedBlobs(): String
}
