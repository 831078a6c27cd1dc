package com.obbevia.privatechat.shared.settings

/**
 * Decides whether a saved, non-custom prompt template is kept when the default template
 * version is newer than the saved one.
 */
object PromptTemplateMigration {
    /**
     * Blank or custom templates are never kept; saved version 2 under default 3 keeps one.
     */
    fun preserveLegacyTemplate(
        saved: String,
        isCustom: Boolean,
        savedVersion: Int,
        defaultVersion: Int,
    ): Boolean = !saved.isBlank() && !isCustom && savedVersion < defaultVersion
}
