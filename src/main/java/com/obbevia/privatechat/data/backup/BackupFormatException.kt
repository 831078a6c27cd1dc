/*
 * Marks a malformed backup; catch blocks for IllegalArgumentException also catch it.
 */
package com.obbevia.privatechat.data.backup

class BackupFormatException(message: String) : IllegalArgumentException(message)
