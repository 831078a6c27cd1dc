/*
 * Saves three notes for amiya and one for kaltsit through MemoryVectorService, with embeddings
 * from ChatApiStandIn. It then searches amiya's notes with a query vector from
 * embedForDiagnostics. The nearest note must come first, and once the model name changes, the new
 * active signature matches no stored vector.
 */
package com.obbevia.privatechat.shared.vector

import com.obbevia.privatechat.shared.db.DatabaseWrapper
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.stubs.ChatApiStandIn
import com.russhwolf.settings.SharedPreferencesSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MemoryVectorServiceTest {
    @Test
    fun searchReturnsTheNearestMemoryFirstWithinItsOwnerAndSignature() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Deleting the database first keeps vectors from earlier runs out of the search.
        context.deleteDatabase("rhodes.db")
        val settings = SettingsRepository(SharedPreferencesSettings(context.getSharedPreferences("test", 0)))
        ChatApiStandIn().use { standIn ->
            settings.putString("vector_provider_mode", "remote")
            settings.putString("vector_base_url", "http://127.0.0.1:${standIn.port}/v1/embeddings")
            settings.putString("vector_model_name", "text-embedding-v4")
            val service = MemoryVectorService(LocalVectorStoreGateway(DatabaseWrapper(context)), settings)
            listOf("cat" to "博士的猫喜欢吃鱼干", "rain" to "今天的天气下着大雨", "chess" to "凯尔希在下国际象棋")
                .forEach { (id, text) -> service.saveMemory(VectorMemory(id, "operator", "amiya", "note", id, text)) }
            // Same text as cat under another owner, so only the owner filter keeps it out of
            // amiya's results.
            service.saveMemory(VectorMemory("other", "operator", "kaltsit", "note", "other", "博士的猫喜欢吃鱼干"))

            val request = VectorSearchRequest("operator", "amiya", service.activeSignature, "猫吃鱼", 2, 10, 0.0)
            val found = service.searchWithEmbedding(request, service.embedForDiagnostics("猫吃鱼"))
            assertEquals("cat", found.first().id)
            // Two results, the same 2 passed in the request.
            assertEquals(2, found.size)
            // Vectors of another embedding model are not compared with the query.
            settings.putString("vector_model_name", "another-model")
            assertEquals(emptyList<VectorMemory>(), service.searchWithEmbedding(request.copy(embeddingSignature = service.activeSignature), found.first().embedding))
        }
    }
}
