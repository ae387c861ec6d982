/*
 * Shows modal dialogs that browse external storage, either to choose a folder or to open an .rmmx
 * map. Both public entry points delegate to show, which lists one directory, filters its rows as
 * the user types, and moves to another folder by dismissing the current dialog and calling itself
 * again on the target. pickFolder routes its callback into onFolder with a no-op onFile, and
 * openFile does the reverse. Each dialog holds its own directory, rows and callbacks, and the
 * chain ends on confirm, a file tap or Close.
 */
package com.selrivan.rumima

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Environment

import androidx.core.content.ContextCompat

import java.io.File

/**
 * A small in-app file explorer made of plain android.widget views
 * (a ListView and Buttons inside an AlertDialog).
 */
object FileExplorer {

    /**
     * These permissions are the ones hasStoragePermission checks.
     */
    val STORAGE_PERMISSIONS = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /** The external-storage root. */
    fun deviceRoot(): File = Environment.getExternalStorageDirectory()

    /**
     * This returns true only when both permissions in STORAGE_PERMISSIONS are currently granted to
     * the activity.
     */
    fun hasStoragePermission(act: Activity): Boolean =
        STORAGE_PERMISSIONS.all {
            ContextCompat.checkSelfPermission(act, it) ==
                    PackageManager.PERMISSION_GRANTED
        }

    /**
     * Pick a FOLDER. The listing shows folders only. The dialog
     * offers "New folder" (creating and entering it), "Home" (jumping
     * to [home]) and a confirm button that picks the CURRENT folder.
     */
    fun pickFolder(
        act: Activity, start: File, home: File, title: String,
        confirmLabel: String, onCancel: () -> Unit = {},
        onPick: (File) -> Unit
    ) = show(act, start, home, title, confirmLabel, true, onCancel, onPick) { }

    /**
     * Open a FILE — .rmmx song maps are shown alongside folders.
     * Folders navigate; tapping a file picks just that one.
     */
    fun openFile(
        act: Activity, start: File, home: File,
        title: String = "📂 File Explorer — open from device",
        onCancel: () -> Unit = {}, onPick: (File) -> Unit
    ) = show(act, start, home, title, "", false, onCancel, { }, onPick)

    /**
     * Converts dp to pixels by the screen density, truncating the result; for example, 18 dp at
     * density 2.0 gives 36 px.
     */
    private fun dp(act: Activity, v: Int) =
        (v * act.resources.displayMetrics.density).toInt()

    /** `foldersOnly` limits the listing to directories; otherwise
     *  .rmmx files are listed alongside folders. Entries are
     *  (display label, target file), directories first, then by name. */
    private fun list(dir: File, foldersOnly: Boolean): List<Pair<String, File>> {
        val items = ArrayList<Pair<String, File>>()
        // listFiles yields null for an unreadable or non-directory path, which leaves the list
        // empty. Hidden directories are skipped, but the file branch does not check whether a file
        // is hidden.
        dir.listFiles()?.forEach {
            when {
                it.isDirectory && !it.isHidden -> items.add("📁 ${it.name}" to it)
                !foldersOnly && it.name.endsWith(".rmmx", ignoreCase = true) ->
                    items.add("📄 ${it.name}" to it)
            }
        }
        // Because false sorts before true, directories come first and files follow, each group
        // ordered by lowercase name; for example, a folder "b" sorts ahead of the file "A.rmmx".
        items.sortWith(
            compareBy({ !it.second.isDirectory }, { it.second.name.lowercase() }))
        return items
    }

    /**
     * Builds and shows one dialog for dir. Every navigation step dismisses this dialog and opens a
     * new one, so no state carries over between folders except the parameters.
     */
    private fun show(
        act: Activity, dir: File, home: File, title: String, confirmLabel: String,
        foldersOnly: Boolean, onCancel: () -> Unit, onFolder: (File) -> Unit,
        onFile: (File) -> Unit
    ) {
        val root = deviceRoot().absolutePath
        // This is a plain absolute-path string comparison, and only at the exact root is the ".."
        // row left out.
        val atRoot = dir.absolutePath == root
        val entries = list(dir, foldersOnly)
        val path = android.widget.TextView(act).apply {
            setTextColor(android.graphics.Color.parseColor("#4FC3F7"))
            textSize = 12f
            // Shows the path relative to the storage root; with root /storage/emulated/0, the
            // folder …/0/Music shows "/Music", and the root itself becomes "" and then "/".
            text = "📂 " +
                (dir.absolutePath.removePrefix(root).ifBlank { "/" })
        }

        val search = android.widget.EditText(act).apply {
            hint = "🔍 Filter this folder…"
            setSingleLine()
        }
        val emptyHint = android.widget.TextView(act).apply {
            setTextColor(android.graphics.Color.parseColor("#FFD54F"))
            textSize = 12f
            visibility = android.view.View.GONE
            text = if (foldersOnly)
                "(no sub-folders here — “$confirmLabel” uses THIS " +
                    "folder, “➕ New folder” makes one)"
            else "(no folders or .rmmx maps here)"
        }
        val listView = android.widget.ListView(act)
        val adapter = android.widget.ArrayAdapter(
            act, android.R.layout.simple_list_item_1, ArrayList<String>())
        listView.adapter = adapter
        // Rows shift behind the filter, so clicks index through `visible`
        // (the first row is ".." except at the device root).
        val visible = ArrayList<Pair<String, File>>()

        // Matches the query case-insensitively as a substring of the file name, not the label. It
        // rebuilds visible and the adapter rows, with ".." first when not at root. The empty hint
        // keys off visible, so it can appear while the ".." row is still listed.
        fun apply(filter: String) {
            val q = filter.trim().lowercase()
            visible.clear()
            entries.filterTo(visible) { q.isEmpty() || it.second.name.lowercase().contains(q) }
            val labels = ArrayList<String>()
            if (!atRoot) labels.add("⬆  ..")
            visible.forEach { labels.add(it.first) }
            adapter.clear()
            adapter.addAll(labels)
            adapter.notifyDataSetChanged()
            emptyHint.visibility =
                if (visible.isEmpty()) android.view.View.VISIBLE else android.view.View.GONE
        }

        val home_btn = android.widget.Button(act).apply { text = "🏠 Home"; isAllCaps = false }
        val newFolder = android.widget.Button(act).apply { text = "➕ New folder"; isAllCaps = false }

        val box = android.widget.LinearLayout(act).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(act, 18), dp(act, 8), dp(act, 18), 0)
            addView(path)
            addView(search)
            addView(emptyHint)
            addView(listView)
            addView(android.widget.LinearLayout(act).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                addView(newFolder, android.widget.LinearLayout.LayoutParams(
                    0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(home_btn, android.widget.LinearLayout.LayoutParams(
                    0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            })
        }
        val alert = android.app.AlertDialog.Builder(act)
            .setTitle(title).setView(box)
            .setNegativeButton("Close") { _, _ -> onCancel() }
            .apply {
                // only folder picking confirms the current folder
                if (foldersOnly) setPositiveButton(confirmLabel, null)
            }
            .create()
        // Reopens the explorer on target with the same callbacks. Callers dismiss the current
        // dialog first.
        val redo = { target: File ->
            show(act, target, home, title, confirmLabel, foldersOnly,
                onCancel, onFolder, onFile)
        }
        listView.onItemClickListener = android.widget.AdapterView.OnItemClickListener { _, _, i, _ ->
            alert.dismiss()
            // If there is no parent, the code falls back to the device root.
            if (!atRoot && i == 0) redo(dir.parentFile ?: deviceRoot())
            else {
                // Skips the ".." row; away from root, tapping row 2 maps to visible[1].
                val target = visible[i - (if (atRoot) 0 else 1)].second
                // Tapping a file ends the chain without reopening, which in folder mode cannot
                // happen since only directories are listed.
                if (target.isDirectory) redo(target) else onFile(target)
            }
        }
        search.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Refilters after every edit of the search text.
            override fun afterTextChanged(s: android.text.Editable?) { apply(s?.toString() ?: "") }
        })
        // Fills the list before the dialog first appears.
        apply("")
        alert.show()
        home_btn.setOnClickListener { alert.dismiss(); redo(home) }
        // The positive button exists only once the dialog is shown.
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // Reports the folder being shown, not a tapped row, after closing the dialog.
            alert.dismiss(); onFolder(dir)
        }
        // Asks for a name in a second dialog stacked over the explorer.
        newFolder.setOnClickListener {
            val nameField = android.widget.EditText(act).apply {
                setSingleLine(); hint = "New folder name"
            }
            android.app.AlertDialog.Builder(act).setTitle("➕ New folder in ${dir.name}")
                .setView(android.widget.LinearLayout(act).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    setPadding(dp(act, 18), dp(act, 8), dp(act, 18), 0)
                    addView(nameField)
                })
                .setPositiveButton("Create") { _, _ ->
                    val name = nameField.text.toString().trim()
                    // A blank name creates nothing, and the name dialog still closes.
                    if (name.isNotBlank()) {
                        val made = File(dir, name)
                        // mkdirs returns false when the folder already exists, so the isDirectory
                        // check treats an existing folder as success. On success the explorer
                        // opens the new folder; on failure it reopens dir.
                        val done = made.mkdirs() || made.isDirectory
                        alert.dismiss()
                        redo(if (done) made else dir)
                    }
                }
                .setNegativeButton("Cancel", null).show()
        }
    }
}
