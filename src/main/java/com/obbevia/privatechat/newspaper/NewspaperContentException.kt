/*
 * Carries only a message and, as an IllegalStateException, is also caught by handlers for that
 * type.
 */
package com.obbevia.privatechat.newspaper

class NewspaperContentException(message: String) : IllegalStateException(message)
