/*
 * Checks how preset operators are installed and kept. It also checks that operators are rebuilt
 * from private sessions, that renames reach sessions, and what the preset group's members are.
 * Deleted presets listed in deletedPresetIds must not come back on a later install.
 */
package com.obbevia.privatechat.shared.data

import com.obbevia.privatechat.shared.model.ChatSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OperatorPresetTest : DataTestBase() {
    private suspend fun ids() = repo.getAllOperatorsSync().map { it.id }

    @Test
    fun presetsInstallOnceAndDeletedOnesStayDeleted() = runBlocking {
        repo.insertPresetOperators()
        assertEquals(PresetRoster.operators.map { it.id }, ids())
        assertEquals("凯尔希", repo.getOperator("kaltsit")?.name)

        repo.deleteOperator("shu")
        repo.deleteOperator("loxy")
        // Only shu is listed as deleted, so the later install brings back loxy but not shu.
        repo.ensurePresetOperators(deletedPresetIds = setOf("shu"))
        repo.insertPresetOperators()
        assertNull(repo.getOperator("shu"))
        // The reinstalled loxy is listed last.
        assertEquals("loxy", ids().last())
    }

    @Test
    fun operatorsAreRecoveredFromPrivateSessionsAndPresetGroupsCreated() = runBlocking {
        repo.insertSession(ChatSession("s1", "w", "W", avatarUri = "file:w.png"))
        repo.initPresetGroups()
        // Recovery returns how many operators it created: 1 for the session's operator w, then 0
        // once w exists.
        assertEquals(1, repo.recoverMissingOperatorsFromSessions())
        assertEquals(0, repo.recoverMissingOperatorsFromSessions())
        assertEquals(listOf("w"), ids())
        assertEquals("file:w.png", repo.getOperator("w")?.avatarUri)

        repo.syncOperatorName("w", "W2")
        assertEquals("W2", repo.getSession("s1")?.operatorName)
        // The group created by initPresetGroups stores its members as one comma-joined string.
        assertEquals("amiya,kaltsit,exusiai", repo.getSession("group_elite")?.members)
    }
}
