/*
 * Checks that memory items and the memory source queue work through ChatRepository and its
 * memoryV2 part. One test inserts an item and reads it back. It then filters by level and expiry,
 * looks it up by content, and writes a legacy row with raw queries to check that unknown names
 * fall back. The other test claims a queued source under a lease and deletes items by their
 * source.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.MemoryItem
import com.obbevia.privatechat.shared.model.MemoryLevel
import com.obbevia.privatechat.shared.model.MemorySourceKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryItemsTest : DataTestBase() {
    /**
     * Every field is set to a value other than its default, so a mapper that drops or swaps a
     * column breaks the equality check below.
     */
    private val item = MemoryItem(
        ownerType = "operator", ownerId = "amiya", memoryLevel = MemoryLevel.L2, memoryType = "fact",
        sourceKind = MemorySourceKind.DIARY, sourceRefId = "diary_1", content = "博士喜欢咖啡", importance = 7,
        privacy = "private", unmetNeed = true, createdAt = 10, expiresAt = 1_000, usedCount = 2, confidence = 0.5,
    )

    @Test
    fun itemsRoundTripThroughTheMappersAndUnknownNamesFallBack() = runBlocking {
        repo.insertMemoryItem(item)
        val stored = repo.memoryV2.getMemoryItemsByOwner("operator", "amiya").single()
        // The id is assigned on insert, so it is reset to 0 before comparing with the item as
        // built.
        assertEquals(item, stored.copy(id = 0))
        // The last argument works as the current time: expiresAt 1_000 keeps the item active at
        // 999 but drops it at 1_000.
        assertEquals(listOf(stored), repo.memoryV2.getActiveMemoryItemsByLevel("operator", "amiya", MemoryLevel.L2, 999))
        assertEquals(emptyList<MemoryItem>(), repo.memoryV2.getActiveMemoryItemsByLevel("operator", "amiya", MemoryLevel.L2, 1_000))
        assertEquals(stored, repo.memoryV2.getActiveMemoryItemByContent("operator", "amiya", MemoryLevel.L2, "fact", "博士喜欢咖啡"))

        wrapper.database.memoryItemsQueries.updateMemoryItemContent("x", 0, stored.id)
        // Writes level L9 and source kind SOMETHING directly, past the mappers; reading it back
        // must fall back to L1 and PRIVATE_CHAT instead of failing.
        wrapper.database.memoryItemsQueries.insertMemoryItem(
            "operator", "amiya", "L9", "fact", "SOMETHING", "", "", "旧", "", 0, null, 0, null, "neutral", null,
            20, 0, Long.MAX_VALUE, "active", null, "", "", "", "", "", 0, 0, 0.8, "", ""
        )
        val legacy = repo.memoryV2.getAllMemoryItems().first { it.content == "旧" }
        assertEquals(MemoryLevel.L1 to MemorySourceKind.PRIVATE_CHAT, legacy.memoryLevel to legacy.sourceKind)
    }

    @Test
    fun aQueuedSourceIsClaimedOnceAndDeletingItsSourceClearsItsItems() = runBlocking {
        val queue = wrapper.database.memorySourceQueueQueries
        queue.insertMemorySource("DIARY", "operator", "amiya", "diary_1", "日记", 1, 0, 0, "pending", 0, 0, 0, "", "", 1)
        val id = queue.getLastInsertedMemorySourceId().executeAsOne()
        // The first claim at time 5 returns the source; a second claim at 6, within the 1_000 ms
        // lease, gets null.
        assertNotNull(repo.memoryV2.claimSource(now = 5, leaseMs = 1_000, id = id))
        assertNull(repo.memoryV2.claimSource(now = 6, leaseMs = 1_000, id = id))

        repo.insertMemoryItem(item)
        // The kind and reference match the item's DIARY and diary_1, so it is removed and no items
        // remain.
        repo.memoryV2.deleteBySource(MemorySourceKind.DIARY, "diary_1")
        assertEquals(emptyList<MemoryItem>(), repo.memoryV2.getAllMemoryItems())
    }
}
