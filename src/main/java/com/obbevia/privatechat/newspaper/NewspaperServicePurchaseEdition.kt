/*
 * Wraps generate in coroutineScope, passing every argument through unchanged and returning the
 * edition it produces.
 */
package com.obbevia.privatechat.newspaper

import kotlinx.coroutines.coroutineScope

/** 在协程作用域内生成指定日期的报纸。 */
internal suspend fun NewspaperService.generateEdition(
    date: String,
    expanded: Boolean,
    apiKey: String,
    topic: NewspaperTopic,
    id: String,
): NewspaperEdition = coroutineScope {
    generate(date, expanded, apiKey, topic, id)
}
