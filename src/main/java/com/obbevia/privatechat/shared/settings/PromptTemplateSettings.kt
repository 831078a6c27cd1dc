/*
 * Keeps each scene's prompt template in three settings keys: the text, a custom flag and a
 * template version. savePromptTemplate writes all three keys. promptTemplate reads them back and
 * returns the text only when it is a non-blank custom template or the migration rule keeps an
 * older one; otherwise it returns null. renderPromptTemplate then fills in the placeholders the
 * scene allows.
 */
package com.obbevia.privatechat.shared.settings

import com.obbevia.privatechat.data.PromptPlaceholderRegistry

/** 内置提示词对应的模板版本；内置提示词改动时加一。 */
const val PROMPT_TEMPLATE_VERSION = 1

/**
 * Only uppercase letters, digits and underscores may sit between the braces, so "{{user}}" or "{{
 * NAME }}" are left as plain text. Group 1 holds the name.
 */
private val placeholderToken = Regex("\\{\\{([A-Z0-9_]+)\\}\\}")

/** 模板里出现的占位符名，按出现顺序、不重复。 */
fun promptPlaceholders(template: String): List<String> =
    placeholderToken.findAll(template).map { it.groupValues[1] }.distinct().toList()

/**
 * 场景 [scene]（"private"、"group" 等）生效的模板；null 表示用内置提示词。
 * 自定义模板总是生效；非自定义的旧版模板按 [PromptTemplateMigration] 决定是否沿用。
 */
fun SettingsRepository.promptTemplate(scene: String): String? {
    val saved = getString("prompt_template_$scene", "")
    val custom = getBoolean("prompt_template_custom_$scene")
    val version = getInt("prompt_template_version_$scene", 0)
    return saved.takeIf {
        (custom && saved.isNotBlank()) || PromptTemplateMigration.preserveLegacyTemplate(saved, custom, version, PROMPT_TEMPLATE_VERSION)
    }
}

/** 保存 [scene] 的自定义模板；空白模板即恢复内置提示词。 */
fun SettingsRepository.savePromptTemplate(scene: String, template: String) {
    putString("prompt_template_$scene", template.trim())
    putBoolean("prompt_template_custom_$scene", template.isNotBlank())
    putInt("prompt_template_version_$scene", PROMPT_TEMPLATE_VERSION)
}

/**
 * 填入模板：本场景声明的占位符换成 [values] 里的值（没有值的换成“无”）；未声明的占位符原样保留，
 * 与 [PromptPlaceholderRegistry.unsupportedWarning] 的提示一致。
 */
fun renderPromptTemplate(template: String, scene: String, values: Map<String, String>, mode: String = ""): String {
    val allowed = PromptPlaceholderRegistry.allowed(scene, mode)
    return placeholderToken.replace(template) { match ->
        val key = match.groupValues[1]
        // A blank value counts as missing. For example, with A allowed, B not allowed and A = "",
        // the template "{{A}}-{{B}}" renders as "无-{{B}}".
        if (key in allowed) values[key]?.takeIf { it.isNotBlank() } ?: "无" else match.value
    }.trim()
}
