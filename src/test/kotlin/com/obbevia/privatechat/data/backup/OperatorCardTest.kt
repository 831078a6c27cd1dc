/*
 * Round-trips one operator through the chat menu's card export and import. exportOperatorCardFile
 * writes into a content URI that Robolectric's shadow resolver backs with a byte buffer, and those
 * bytes are then served as the same URI's input. importOperatorCard fills the selected package and
 * the relationship candidates, and OperatorPackageService imports the card as a new operator. The
 * result must match the original apart from id and avatar path, carry the avatar bytes and keep
 * the relationship.
 */
package com.obbevia.privatechat.data.backup

import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import com.obbevia.privatechat.shared.data.ChatRepository
import com.obbevia.privatechat.shared.model.Operator
import com.obbevia.privatechat.shared.model.Relationship
import com.obbevia.privatechat.shared.settings.SettingsRepository
import com.obbevia.privatechat.ui.chat.exportOperatorCardFile
import com.obbevia.privatechat.ui.chat.importOperatorCard
import com.obbevia.privatechat.viewmodel.MainViewModel
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An operator card, written from the chat menu's export and read back by its import. */
@RunWith(RobolectricTestRunner::class)
class OperatorCardTest {
    private val context = RuntimeEnvironment.getApplication()
    private val koin = GlobalContext.get()
    private val repo = koin.get<ChatRepository>()
    private val settings = koin.get<SettingsRepository>()
    private val viewModel = MainViewModel(context, repo, settings, koin.get(), koin.get(), koin.get(), false)

    @Test
    fun anExportedCardImportsAgainAsTheSameOperator() = runBlocking {
        val avatar = File(context.cacheDir, "w.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val op = Operator(
            "w", "W", title = "整合运动", description = "爱吃苹果派", avatarUri = avatar.path, intimacy = 40,
            privatePrompt = "说话带刺", groupPrompt = "话少", voiceName = "w_voice", voiceSpeed = "1.2"
        )
        repo.insertOperator(op)
        // kaltsit exists so that the relationship has a target to map onto during import.
        repo.insertOperator(Operator("kaltsit", "凯尔希"))
        repo.insertRelationship(Relationship(operatorId = "w", relatedOperatorId = "kaltsit", relatedOperatorName = "凯尔希", type = "旧识"))
        // The file the user picks: a document that keeps what is written to it.
        val card = Uri.parse("content://documents/w.card")
        val written = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(card, written)

        assertTrue(exportOperatorCardFile(viewModel, settings, context, op, card))
        // The bytes that the export wrote are served as the card's input, so the import reads
        // exactly that file.
        shadowOf(context.contentResolver).registerInputStream(card, ByteArrayInputStream(written.toByteArray()))
        val selected = mutableStateOf<OperatorPackage?>(null)
        val candidates = mutableStateOf(emptyList<Operator>())
        importOperatorCard(context, card, selected, mutableStateOf(emptyMap()), viewModel, op, candidates, mutableStateOf(false))
        // Operators named in the card's relationships become candidates, and kaltsit must be among
        // them.
        assertTrue("kaltsit" in candidates.value.map { it.id })
        val result = OperatorPackageService(repo, settings).importCard(context, selected.value!!, OperatorImportMode.NEW)

        val imported = repo.getOperator(result.operatorId)!!
        // id and avatarUri are left out of the comparison; every other field, from intimacy to
        // voiceSpeed, must survive the round trip.
        assertEquals(op, imported.copy(id = op.id, avatarUri = op.avatarUri))
        // The avatar file at the imported path holds the same four bytes.
        assertArrayEquals(avatar.readBytes(), File(imported.avatarUri).readBytes())
        assertEquals(listOf("kaltsit" to "旧识"), repo.getRelationships(imported.id).map { it.relatedOperatorId to it.type })
    }
}
