/*
 * Builds the shared Koin graph on a freshly deleted database, points the remote embedding settings
 * at ChatApiStandIn, and checks the knowledge-base flow end to end. The first test imports a
 * two-chapter book through KnowledgeBaseImportService and assigns it to an operator in
 * KnowledgeBaseRepository. It then waits for indexing to report and reads chunks back through
 * KnowledgeBaseContextBuilder. The second test stores a book still marked processing and checks
 * that resuming background work leaves it ready.
 */
package com.obbevia.privatechat.shared.knowledge

import com.obbevia.privatechat.shared.data.KnowledgeBaseRepository
import com.obbevia.privatechat.shared.db.DatabaseWrapper
import com.obbevia.privatechat.shared.di.sharedModule
import com.obbevia.privatechat.shared.model.KnowledgeBase
import com.obbevia.privatechat.shared.model.OperatorKnowledgeBaseAssignment
import com.obbevia.privatechat.shared.settings.AndroidSettingsFactory
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The services as the shared Koin graph builds them, with embeddings from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class KnowledgeBaseTest {
    private val standIn = ChatApiStandIn()
    /**
     * Built per test by startGraph with koinApplication, so the graph belongs to this instance and
     * nothing is registered in GlobalContext.
     */
    private lateinit var koin: Koin
    private val book = """
        # 第一章 罗德岛
        罗德岛是一艘移动的陆行舰，舰上的医疗部门负责矿石病的研究与治疗。

        # 第二章 龙门
        龙门是一座移动城市，近卫局维持着城市的治安，龙门币是这里通行的货币。
    """.trimIndent()

    @Before
    fun startGraph() {
        val context = RuntimeEnvironment.getApplication()
        AndroidSettingsFactory.init(context)
        // Deleting the database before the graph opens it gives each test an empty store, so
        // counts and statuses reflect only this test's book.
        context.deleteDatabase("rhodes.db")
        // The shared module gets its CoroutineScope from the graph. SupervisorJob keeps one failed
        // child from cancelling the other background jobs launched in that scope.
        val scope = module { single<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.Default) } }
        koin = koinApplication { modules(sharedModule(DatabaseWrapper(context)), scope) }.koin
        koin.get<SettingsRepository>().apply {
            putString("vector_provider_mode", "remote")
            putString("vector_base_url", "http://127.0.0.1:${standIn.port}/v1/embeddings")
            putString("vector_model_name", "text-embedding-v4")
            putString("api_key", "key")
        }
    }

    @After
    fun stop() = standIn.close()

    @Test
    fun importedBookIsIndexedAndFoundAgainForItsOperator() = runBlocking {
        val done = CompletableDeferred<KnowledgeBaseIndexResult>()
        // importBook returns the knowledge base before indexing finishes, and the result arrives
        // through the callback, so the assignment can be stored first and done is awaited
        // afterwards.
        val kb = koin.get<KnowledgeBaseImportService>().importBook("设定集", book) { done.complete(it) }
        koin.get<KnowledgeBaseRepository>().replaceAssignments("amiya", listOf(OperatorKnowledgeBaseAssignment("amiya", kb.id)))
        assertEquals(KnowledgeBaseIndexResult(kb.id, 2, 2, 0), done.await())
        // After the index result is reported, the stored status reads ready.
        assertEquals("ready", koin.get<KnowledgeBaseRepository>().getKnowledgeBase(kb.id)?.indexStatus)

        val builder = koin.get<KnowledgeBaseContextBuilder>()
        val context = builder.forOperator("amiya", "龙门币是哪里的货币", 1, 200, setOf("remote"), 5_000, 5_000, 10_000)
        assertEquals("《设定集》第二章 龙门\n龙门是一座移动城市，近卫局维持着城市的治安，龙门币是这里通行的货币。", context)
        // Another operator has no book, and a provider type the caller does not allow gives nothing.
        assertNull(builder.forOperator("kaltsit", "龙门币", 1, 200, setOf("remote"), 5_000, 5_000, 10_000))
        // Only the allowed provider set differs from the first call, and it does not include
        // remote.
        assertNull(builder.forOperator("amiya", "龙门币", 1, 200, setOf("local"), 5_000, 5_000, 10_000))
        val recall = builder.forOperatorsRecall(listOf("amiya", "kaltsit"), "矿石病的治疗", 2, 20, setOf(kb.id))
        // The expected text, header and newline included, is exactly 20 characters long, the same
        // 20 passed to forOperatorsRecall, so the chapter body stops after its first seven
        // characters.
        assertEquals("《设定集》第一章 罗德岛\n罗德岛是一艘移", recall?.text)
    }

    @Test
    fun bookLeftProcessingIsResumedFromItsUnindexedChunks() = runBlocking {
        val repository = koin.get<KnowledgeBaseRepository>()
        val service = koin.get<KnowledgeBaseImportService>()
        val kb = KnowledgeBase("kb1", "设定集", book, indexStatus = "processing", createdAt = 1, updatedAt = 1)
        // The chunks come straight from preview, so they are stored unindexed and
        // resumeBackgroundProcessing has work to do. Its Job is joined before the checks.
        repository.insertBook(kb, service.preview(book).chunks)
        service.resumeBackgroundProcessing(kb).join()
        assertEquals("ready", repository.getKnowledgeBase("kb1")?.indexStatus)
        assertTrue(repository.getChunks("kb1").all { it.indexedAt > 0 && it.indexError.isEmpty() })
    }
}
