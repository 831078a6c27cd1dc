/*
 * Signals rejected import input; being an IllegalArgumentException, generic argument handlers also
 * catch it.
 */
package com.obbevia.privatechat.shared.knowledge

public class KnowledgeBaseImportException(message: String) : IllegalArgumentException(message)
