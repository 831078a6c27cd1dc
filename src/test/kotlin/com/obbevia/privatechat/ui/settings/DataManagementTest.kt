/*
 * Covers the 数据管理与备份 page through the real MainActivity under Robolectric, with data seeded
 * straight through the Koin ChatRepository. openDataManagement skips the startup screen when it
 * shows and waits for the statistics; openBackupRestore goes one page further. answerPicker
 * answers system pickers by checking the intent action and returning a file Uri. restoreFrom
 * writes bytes to a cache file and feeds them through that picker. await waits for a message and,
 * if a failure shows instead, puts the failure nodes into the assertion message. The tests cover
 * memory retention, full backups, export payloads, operator import and cards, the memory-index
 * rebuild, and worker retries during a restore.
 */
package com.obbevia.privatechat.ui.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.obbevia.privatechat.MainActivity
import com.obbevia.privatechat.data.ExportPayload
import com.obbevia.privatechat.automation.MomentReplyWorker
import com.obbevia.privatechat.data.backup.BackupRestoreMaintenance
import com.obbevia.privatechat.data.backup.OperatorPackageService
import com.obbevia.privatechat.data.backup.OperatorPackageWriter
import com.obbevia.privatechat.data.toExport
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.ChatMessage
import com.obbevia.privatechat.shared.model.ChatSession
import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemorySourceKind
import com.obbevia.privatechat.shared.model.Moment
import com.obbevia.privatechat.shared.model.Operator
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 数据管理与备份 as a user meets it from 设置, on data the test makes. */
@RunWith(RobolectricTestRunner::class)
class DataManagementTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val repo get() = GlobalContext.get().get<ChatRepository>()

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun openDataManagement() {
        rule.waitForIdle()
        // The skip button does not show on every start, so it is tapped only when present.
        if (shown("跳过")) rule.onNodeWithText("跳过").performClick()
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("数据管理与备份").performClick()
        // The statistics and lists load off the main thread and push the rows below them down.
        rule.waitUntil(10_000) { shown("记忆：") }
    }

    private fun openBackupRestore() {
        openDataManagement()
        rule.onNodeWithText("备份与恢复").performScrollTo().performClick()
    }

    /**
     * Builds an operator-owned manual fact for owner "w", active unless another status is given.
     */
    private fun memory(content: String, createdAt: Long, status: String = "active") =
        MemoryItem(ownerType = "operator", ownerId = "w", memoryType = "fact", sourceKind = MemorySourceKind.MANUAL_MEMORY, content = content, createdAt = createdAt, status = status)

    /** The memories once the main looper, where the page's work resumes, has run. */
    private fun memories() = rule.waitForIdle().let { runBlocking { repo.memoryV2.getAllMemoryItems().associate { it.content to it.status } } }

    @Test
    fun aMemoryRetentionOfSevenDaysRemovesOlderMemoriesOnCleanupAndPermanentBringsExpiredOnesBack() {
        // With one day as 86,400,000 ms and a seven-day limit, the ten-day-old memory falls before
        // the cutoff and yesterday's does not. The expired one is dated now.
        val now = System.currentTimeMillis()
        runBlocking {
            repo.insertMemoryItem(memory("十天前", now - 10 * 86_400_000L))
            repo.insertMemoryItem(memory("昨天", now - 86_400_000L))
            repo.insertMemoryItem(memory("已过期", now, status = "expired"))
        }
        openDataManagement()
        // Opens the memory retention choices.
        rule.onNodeWithText("记忆").performScrollTo().performClick()
        rule.waitUntil(5_000) { shown("保留 7 天") }
        rule.onNodeWithText("保留 7 天").performClick()
        rule.onNodeWithText("立即清理过期数据").performScrollTo().performClick()
        // Polls until cleanup has removed the old memory, then checks the full map. The expired
        // memory keeps its status: cleanup does not delete it.
        rule.waitUntil(10_000) { "十天前" !in memories() }
        assertEquals(mapOf("昨天" to "active", "已过期" to "expired"), memories())

        rule.onNodeWithText("记忆").performScrollTo().performClick()
        // The option text can appear more than once, so the last node is taken.
        rule.onAllNodesWithText("永久保留").onLast().performClick()
        // Switching to permanent retention must turn the expired memory back to active.
        rule.waitUntil(10_000) { memories()["已过期"] == "active" }
    }

    @Test
    fun aFullBackupRestoresWhatWasWipedAndADamagedOneIsRefused() {
        val now = System.currentTimeMillis()
        runBlocking {
            // One row of each kind the restore is later checked for: operator, session, message,
            // moment and memory.
            repo.insertOperator(Operator("w", "W", description = "爱吃苹果派"))
            repo.insertSession(ChatSession("s-w", "w", "W", lastMessage = "晚上好"))
            repo.restoreMessage(ChatMessage(900, "s-w", "w", "W", "晚上好", timestamp = now))
            // One moment and two empty lists.
            repo.restoreSocialBackup(listOf(Moment(operatorId = "w", operatorName = "W", content = "今天的苹果派", createdAt = now)), emptyList(), emptyList())
            repo.insertMemoryItem(memory("博士喜欢甜食", now))
        }
        openBackupRestore()

        // The document the user picks: the app writes it through the ContentResolver.
        val backup = File(rule.activity.cacheDir, "picked_backup.zip")
        // The shadow ContentResolver returns a stream into the cache file for this Uri, so the
        // app's export write lands in a file the test can read.
        val picked = Uri.parse("content://documents/picked_backup.zip")
        shadowOf(rule.activity.contentResolver).registerOutputStream(picked, backup.outputStream())
        rule.onNodeWithText("导出完整备份").performClick()
        // Returns the registered Uri as the chosen document.
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, picked)
        await("备份完成")

        runBlocking {
            // Empties the five tables with raw SQL, so every value checked after the restore must
            // come from the backup.
            listOf("operators", "chat_sessions", "chat_messages", "moments", "memory_items").forEach { repo.driver.execute(null, "DELETE FROM $it", 0) }
        }
        restoreFrom(backup.readBytes())
        // The backup's preview, which includes 备份时间, must show before restoring is confirmed.
        rule.waitUntil(10_000) { shown("备份时间") }
        rule.onNodeWithText("恢复").performClick()
        await("恢复完成")
        runBlocking {
            // Each seeded item comes back with its content.
            assertEquals("爱吃苹果派", repo.getOperator("w")?.description)
            assertEquals("晚上好", repo.getAllSessionsSync().single { it.id == "s-w" }.lastMessage)
            assertEquals(listOf("晚上好"), repo.getMessagesSync("s-w").map { it.content })
            assertEquals(listOf("今天的苹果派"), repo.getMomentsPaged(10, 0).map { it.content })
            assertEquals(listOf("博士喜欢甜食"), repo.memoryV2.getAllMemoryItems().map { it.content })
        }

        // The same backup with its data changed after the manifest was written.
        val damaged = ByteArrayOutputStream()
        // Copies every entry unchanged except backup.json, whose text gets one word replaced. The
        // data then no longer matches what was written alongside it, and the restore must refuse
        // it with the damaged-file message.
        ZipOutputStream(damaged).use { out ->
            val zip = ZipInputStream(ByteArrayInputStream(backup.readBytes()))
            generateSequence { zip.nextEntry }.forEach { entry ->
                val bytes = zip.readBytes()
                out.putNextEntry(ZipEntry(entry.name))
                out.write(if (entry.name == "backup.json") bytes.decodeToString().replace("苹果派", "蛋糕").encodeToByteArray() else bytes)
            }
        }
        restoreFrom(damaged.toByteArray())
        await("备份文件无法使用：完整备份的 backup.json 已损坏")
    }

    @Test
    fun aFullBackupWrittenAsAnExportFileIsRestoredAndAFileOfNeitherKindIsRefused() {
        // A plain JSON export marked full_backup, holding the export forms of an operator, a
        // session and a message rather than a zip.
        val payload = ExportPayload(
            type = "full_backup",
            operators = listOf(Operator("w", "W", description = "爱吃苹果派").toExport()),
            sessions = listOf(ChatSession("s-w", "w", "W", lastMessage = "晚上好").toExport()),
            messages = listOf(ChatMessage(900, "s-w", "w", "W", "晚上好", timestamp = System.currentTimeMillis()).toExport())
        )
        openBackupRestore()
        // Goes through the same picker path as a zip backup.
        restoreFrom(Json.encodeToString(ExportPayload.serializer(), payload).encodeToByteArray())
        await("恢复完成")
        runBlocking {
            assertEquals("爱吃苹果派", repo.getOperator("w")?.description)
            assertEquals(listOf("晚上好"), repo.getMessagesSync("s-w").map { it.content })
        }
        // A payload of type chat is neither a full backup nor an operators export, so it must be
        // refused.
        restoreFrom("""{"type":"chat"}""".encodeToByteArray())
        await("备份文件无法使用：不是完整备份或干员导出")
    }

    @Test
    fun anOperatorsExportImportedAsNewAddsTheOperatorsItDoesNotHaveYet() {
        runBlocking { repo.insertOperator(Operator("w", "W", description = "爱吃苹果派")) }
        // The export holds a different description for the existing operator w and a new operator
        // v.
        val payload = ExportPayload(type = "operators", operators = listOf(Operator("w", "W", description = "别的人设").toExport(), Operator("v", "薇薇", description = "新来的").toExport()))
        openBackupRestore()
        restoreFrom(Json.encodeToString(ExportPayload.serializer(), payload).encodeToByteArray())
        rule.waitUntil(10_000) { shown("导入干员：W、薇薇") }
        // 新建 must add only v; the stored description of w must stay.
        rule.onNodeWithText("新建").performClick()
        await("干员已导入")
        runBlocking {
            assertEquals("新来的", repo.getOperator("v")?.description)
            assertEquals("爱吃苹果派", repo.getOperator("w")?.description)
        }
    }

    @Test
    fun anOperatorCardGoesIntoTheChosenOperator() {
        val card = File(rule.activity.cacheDir, "card.zip")
        runBlocking {
            repo.insertOperator(Operator("w", "W", description = "爱吃苹果派"))
            repo.insertOperator(Operator("v", "薇薇", description = "旧的人设"))
            // Exports operator w as a card with its media, then writes the package to a cache
            // file.
            val (payload, media) = OperatorPackageService(repo, GlobalContext.get().get()).exportCard(rule.activity, "w")
            card.outputStream().use { OperatorPackageWriter("").write(it, payload, media) }
        }
        openBackupRestore()
        rule.onNodeWithText("导入角色卡").performClick()
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(card))
        rule.waitUntil(10_000) { shown("导入角色卡：W") }
        // 更新 writes the card into an existing operator; picking 薇薇 makes it the target, so v takes
        // w's description.
        rule.onNodeWithText("更新").performClick()
        rule.onNodeWithText("薇薇").performScrollTo().performClick()
        await("已更新「薇薇」")
        assertEquals("爱吃苹果派", runBlocking { repo.getOperator("v")?.description })
    }

    @Test
    fun rebuildingTheMemoryIndexesGivesEachActiveMemoryAVector() {
        runBlocking { repo.insertMemoryItem(memory("博士喜欢甜食", System.currentTimeMillis())) }
        openBackupRestore()
        rule.onNodeWithText("重建记忆索引").performClick()
        await("成功 1 条，失败 0 条")
        // Strips everything from the first digit on, so a vectorId such as "memory_item_12"
        // becomes "memory_item_". The single active memory must have received a vector id.
        assertEquals(listOf("memory_item_"), runBlocking { repo.memoryV2.getAllMemoryItems().map { it.vectorId.takeWhile { c -> !c.isDigit() } } })
    }

    @Test
    fun aWorkerThatWakesDuringARestoreRetriesLater() {
        // A reply worker for turn t1.
        val work = OneTimeWorkRequestBuilder<MomentReplyWorker>().setInputData(workDataOf("turn" to "t1")).build()
        val workManager = WorkManager.getInstance(rule.activity)
        // Set before the work is enqueued, so the worker wakes while a restore counts as running.
        // The finally block resets the flag and cancels the work so later tests start without
        // either.
        BackupRestoreMaintenance.active = true
        try {
            workManager.enqueue(work).result.get()
            // WorkManager starts the worker on the main looper, which only runs while the rule idles it.
            rule.waitUntil(10_000) { rule.waitForIdle(); workManager.getWorkInfoById(work.id).get()!!.let { it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED } }
        } finally {
            BackupRestoreMaintenance.active = false
            workManager.cancelAllWork().result.get()
        }
    }

    private fun restoreFrom(bytes: ByteArray) {
        // Each call overwrites the same file with the given bytes.
        val file = File(rule.activity.cacheDir, "picked_restore.zip").apply { writeBytes(bytes) }
        rule.onNodeWithText("从备份恢复").performClick()
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(file))
    }

    /** Waits for [text]; a failure shown instead is named in the assertion. */
    private fun await(text: String) {
        // The wait ends on the expected text or on any text containing 失败. A success message that
        // itself contains 失败, such as 成功 1 条，失败 0 条, still passes, because the assertion checks
        // for the expected text.
        rule.waitUntil(20_000) { shown(text) || shown("失败") }
        assertTrue(rule.onAllNodesWithText("失败", substring = true).fetchSemanticsNodes().joinToString { it.config.toString() }, shown(text))
    }

    private fun answerPicker(action: String, file: Uri) {
        // The next activity the page started for a result, which is the system picker.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        // Fails when the page opened the wrong kind of picker.
        assertEquals(action, picker.intent.action)
        // Answers that request with RESULT_OK and the file's Uri as data.
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(file))
    }
}
