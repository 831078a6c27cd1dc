/*
 * Reads a stream fully into memory, rejecting it once the total byte count would exceed limit.
 */
package com.obbevia.privatechat.newspaper

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** 读取整个输入流，总字节数超过 limit 时抛出异常。 */
internal fun InputStream.readBytesCapped(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        // The check runs before writing, so exactly limit bytes passes but limit plus one fails.
        check(out.size() + count <= limit) { "服务返回内容过大，未扣龙门币" }
        out.write(buffer, 0, count)
    }
    return out.toByteArray()
}
