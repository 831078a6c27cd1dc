/*
 * The feature's JSON files are read and written here, and picked images are copied into
 * app-private storage. Every file operation goes through read and write; read returns null on any
 * failure, so callers substitute defaults. The library and save lists are rewritten whole on each
 * change: publish, deletePublished and saveSlot load the list, drop the matching id or slot, and
 * write the result back. restore and loadSlot overwrite current.json and assets.json, which makes
 * the chosen entry the workspace. All calls do blocking file IO on the calling thread.
 */
package com.obbevia.privatechat.galgame_full

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Galgame 的本地存储：当前项目、素材、游戏库、存档位与创建草稿各是应用 files 目录 galgame/ 下的一个
 * JSON 文件；素材图片复制到 galgame/projects/<项目 id>/。缺文件或读不出时按空内容处理。
 */
object GameStore {
    /**
     * Ignoring unknown keys lets files that carry extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun file(context: Context, name: String) = File(context.filesDir, "galgame/$name")

    /**
     * runCatching also swallows a malformed or half-written file, so a corrupt file reads the same
     * as a missing one.
     */
    private fun <T> read(context: Context, name: String, serializer: KSerializer<T>): T? =
        runCatching { json.decodeFromString(serializer, file(context, name).readText()) }.getOrNull()

    private fun <T> write(context: Context, name: String, serializer: KSerializer<T>, value: T) {
        // Creates galgame/ and any subfolder in name before writing; writeText replaces the whole
        // file.
        file(context, name).apply { parentFile?.mkdirs() }.writeText(json.encodeToString(serializer, value))
    }

    fun save(context: Context, state: GameState) = write(context, "current.json", GameState.serializer(), state)

    fun load(context: Context): GameState = read(context, "current.json", GameState.serializer()) ?: GameState()

    fun saveAssets(context: Context, assets: ProjectAssets) = write(context, "assets.json", ProjectAssets.serializer(), assets)

    fun loadAssets(context: Context): ProjectAssets = read(context, "assets.json", ProjectAssets.serializer()) ?: ProjectAssets()

    /** 最近发布的在前。 */
    fun loadLibrary(context: Context): List<LibraryEntry> =
        read(context, "library.json", ListSerializer(LibraryEntry.serializer())).orEmpty()

    /**
     * Only builds the entry, stamped with the current time; nothing is written until publish. A
     * blank title becomes 未命名作品.
     */
    fun snapshot(context: Context, projectId: String, state: GameState, assets: ProjectAssets): LibraryEntry =
        LibraryEntry(projectId, state.project.title.ifBlank { "未命名作品" }, System.currentTimeMillis(), state, assets)

    /** 同 id 的旧版本被替换。 */
    fun publish(context: Context, entry: LibraryEntry) = write(
        context, "library.json", ListSerializer(LibraryEntry.serializer()),
        listOf(entry) + loadLibrary(context).filter { it.id != entry.id }
    )

    /**
     * Deleting an id that is not present rewrites the list unchanged.
     */
    fun deletePublished(context: Context, id: String) = write(
        context, "library.json", ListSerializer(LibraryEntry.serializer()), loadLibrary(context).filter { it.id != id }
    )

    /** 把作品写成当前项目与素材。 */
    fun restore(context: Context, entry: LibraryEntry) {
        // State is written before assets as two separate file writes.
        save(context, entry.state)
        saveAssets(context, entry.assets)
    }

    /**
     * Sorted by slot on every read, so the order in which saveSlot appends does not affect
     * display.
     */
    fun loadSaves(context: Context): List<SaveSlot> =
        read(context, "saves.json", ListSerializer(SaveSlot.serializer())).orEmpty().sortedBy { it.slot }

    /**
     * Overwriting slot 2 drops the old slot-2 entry and appends the new one, keeping all other
     * slots.
     */
    fun saveSlot(context: Context, slot: Int, state: GameState, assets: ProjectAssets) = write(
        context, "saves.json", ListSerializer(SaveSlot.serializer()),
        loadSaves(context).filter { it.slot != slot } +
            SaveSlot(slot, state.projectId, state.project.title, System.currentTimeMillis(), state, assets)
    )

    /** 存档属于 [projectId] 时写成当前项目并返回 true。 */
    fun loadSlot(context: Context, slot: SaveSlot, projectId: String): Boolean {
        // A save from another project is refused without touching any file.
        if (slot.projectId != projectId) return false
        save(context, slot.state)
        saveAssets(context, slot.assets)
        return true
    }

    fun saveEditorDraft(context: Context, draft: EditorDraft) = write(context, "draft.json", EditorDraft.serializer(), draft)

    /**
     * Null when no draft exists or it fails to decode.
     */
    fun loadEditorDraft(context: Context): EditorDraft? = read(context, "draft.json", EditorDraft.serializer())

    fun clearEditorDraft(context: Context) {
        // delete() returns false for a missing file, and that result is ignored.
        file(context, "draft.json").delete()
    }

    /** 把 [uri] 指向的图片复制到 galgame/[dir]/ 并返回副本的 uri；已在该目录下的原样返回。 */
    fun copyAssetToPrivate(context: Context, uri: String, dir: String): String {
        // mkdirs runs on every call, so the folder exists before the path comparison and the copy.
        val folder = file(context, dir).apply { mkdirs() }
        val source = Uri.parse(uri)
        // An image already inside this folder is returned as is, so saving the same project again
        // does not duplicate files.
        if (source.path?.startsWith(folder.path) == true) return uri
        // nanoTime gives each copy a distinct name; the copy has no file extension.
        val target = File(folder, "img_${System.nanoTime()}")
        // openInputStream may return null. requireNotNull then throws IllegalArgumentException,
        // which reaches the caller.
        context.contentResolver.openInputStream(source).use { input ->
            requireNotNull(input) { "无法读取 $uri" }
            target.outputStream().use { input.copyTo(it) }
        }
        // Returns a file-scheme uri string pointing at the private copy.
        return Uri.fromFile(target).toString()
    }
}
