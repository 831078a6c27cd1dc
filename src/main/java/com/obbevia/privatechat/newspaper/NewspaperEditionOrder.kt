package com.obbevia.privatechat.newspaper

/** 本地缓存按生成时间倒序排列，最新的在前。 */
internal fun List<NewspaperEdition>.sortedNewestFirst(): List<NewspaperEdition> =
    sortedByDescending { it.createdAt }
