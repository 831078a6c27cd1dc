/*
 * Adapts the view model's token estimate into a plain function of text.
 */
package com.obbevia.privatechat.viewmodel

internal class TokenEstimator(
    private val model: GroupChatViewModel
) : Function1<String, Int> {
    override fun invoke(text: String): Int = model.estimateTokens(text)
}
