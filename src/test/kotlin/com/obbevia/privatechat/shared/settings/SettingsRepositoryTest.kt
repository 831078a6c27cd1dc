/*
 * Checks SettingsRepository on the app's preferences. Each repository() call builds a new instance
 * on the same storage, so values written through one are read back through the next. The tests
 * cover typed values, defaults for unset keys, tolerant JSON reading of group turn state, the 龙门币
 * balance with newspaper purchases, the per-session memory timeline epoch, and the combined
 * support-state commit.
 */
package com.obbevia.privatechat.shared.settings

import com.obbevia.privatechat.shared.settings.SettingsRepository.RollingSummaryStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    /** A repository as SharedModule builds it, on the app's preferences. */
    private fun repository(): SettingsRepository {
        AndroidSettingsFactory.init(RuntimeEnvironment.getApplication())
        return SettingsRepository(createPlatformSettings())
    }

    @Test
    fun settingsSurviveANewRepositoryOnTheSameStorage() {
        repository().apply {
            putString("s", "v")
            putInt("i", 7)
            putLong("l", 9L)
            putBoolean("b", true)
            hiddenIds = setOf("group_elite", "kaltsit")
            putRollingSummaryStatus("session", RollingSummaryStatus("failed", 1234L))
            setMahjongHistoryJson("""[{"winnerName":"阿米娅"}]""")
        }
        // A second instance on the same storage, so every value below must come back from storage
        // rather than from the first object.
        val again = repository()
        assertEquals("v", again.getString("s", ""))
        assertEquals(7, again.getInt("i", 0))
        assertEquals(9L, again.getLong("l", 0L))
        assertTrue(again.getBoolean("b"))
        assertEquals(setOf("group_elite", "kaltsit"), again.hiddenIds)
        assertEquals(RollingSummaryStatus("failed", 1234L), again.getRollingSummaryStatus("session"))
        assertEquals("""[{"winnerName":"阿米娅"}]""", again.getMahjongHistoryJson())
    }

    @Test
    fun unsetNamedSettingsGiveTheirDefaults() {
        val settings = repository()
        // Unset keys give status idle at 0, an empty history string, an empty set and no turn
        // state. The dyn permission reads true until false is stored.
        assertEquals(RollingSummaryStatus("idle", 0L), settings.getRollingSummaryStatus("new"))
        assertEquals("", settings.getMahjongHistoryJson())
        assertEquals(emptySet<String>(), settings.getStringSet("deleted_preset_operator_ids"))
        assertNull(settings.getGroupTurnState("group"))
        assertTrue(settings.getOperatorDynPermission("amiya"))
        settings.putOperatorDynPermission("amiya", false)
        assertFalse(settings.getOperatorDynPermission("amiya"))
    }

    @Test
    fun groupTurnStateIsReadFromJsonAndBrokenJsonReadsAsNone() {
        val settings = repository()
        // The key extra is not part of the state and is ignored, and updatedAt 5 reads back as the
        // Long 5.
        settings.putString("group_turn_state_g1", """{"memberEmotions":"阿米娅:开心","updatedAt":5,"extra":1}""")
        // Malformed JSON is stored as written and must read back as null rather than throw.
        settings.putString("group_turn_state_g2", "{broken")
        assertEquals("阿米娅:开心", settings.getGroupTurnState("g1")?.memberEmotions)
        assertEquals(5L, settings.getGroupTurnState("g1")?.updatedAt)
        assertNull(settings.getGroupTurnState("g2"))
    }

    @Test
    fun lmbNeverGoesBelowZeroAndANewspaperIsChargedOnlyWhenAffordable() {
        val settings = repository()
        // Adding minus the balance plus 500 would reach −500. The balance is held at 0 instead,
        // and addLmb returns that 0.
        assertEquals(0, settings.addLmb(-(settings.lmb + 500)))
        // With a balance of 0 and a price of 2, the purchase is refused, the date is not marked as
        // bought and nothing is deducted.
        assertFalse(settings.purchaseNewspaper("2025-01-01", 2))
        assertFalse(settings.isNewspaperPurchased("2025-01-01"))
        assertEquals(0, settings.lmb)

        settings.addLmb(3)
        // 0 + 3 = 3, so the price of 2 is affordable and leaves 1.
        assertTrue(settings.purchaseNewspaper("2025-01-01", 2))
        assertTrue(settings.isNewspaperPurchased("2025-01-01"))
        assertEquals(1, settings.lmb)
    }

    @Test
    fun memoryTimelineEpochMovesPastEverySourceCreatedBeforeIt() {
        val settings = repository()
        val before = System.currentTimeMillis()
        settings.advanceMemoryTimelineEpoch("session")
        val first = settings.getMemoryTimelineEpoch("session")
        settings.advanceMemoryTimelineEpoch("session")
        assertTrue(first >= before)
        // The first advance lands at or after the current time. A second advance moves strictly
        // past it, even within the same millisecond, and a session never advanced reads 0.
        assertTrue(settings.getMemoryTimelineEpoch("session") > first)
        assertEquals(0L, settings.getMemoryTimelineEpoch("other"))
    }

    @Test
    fun supportStateIsCommittedAsOneUnit() {
        val settings = repository()
        settings.putString("support_draft", "old")
        // A null value removes support_draft, so the new instance reads the default empty string
        // for it, alongside the written transcript and balance.
        assertTrue(settings.commitSupportState(mapOf("support_transcript" to "[]", "support_draft" to null), mapOf("lmb" to 42)))
        val again = repository()
        assertEquals("[]", again.getString("support_transcript", ""))
        assertEquals("", again.getString("support_draft", ""))
        assertEquals(42, again.lmb)
    }
}
