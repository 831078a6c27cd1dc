/*
 * Gives LMStudioClient a second name; both refer to the same type.
 */
package com.obbevia.privatechat.network

typealias NetworkLmStudioClient = LMStudioClient
