// Stand-in for the OpenAI-compatible chat and embedding API (POST …/chat/completions and
// POST …/embeddings) and the newspaper's web search (POST …/tools/search), which cannot be reached
// here. Not a model: a reply is built from the last user message, an embedding is computed from the
// input text, search results from the query. The app reaches it by setting provider "custom" and
// this server's chat URL in its settings (the newspaper: its "newspaper_base_url" setting).
package com.obbevia.privatechat.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.Json

/** Listens on 127.0.0.1:[port] (0 = a free port) until closed. */
class ChatApiStandIn(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    /** The chat requests received so far, oldest first: what the app sent. */
    val chatRequests: MutableList<JsonObject> = Collections.synchronizedList(mutableListOf())

    /** The URL to enter as the "custom" provider's chat URL. */
    val chatUrl: String get() = "http://127.0.0.1:$port/v1/chat/completions"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = runCatching { Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject }
            .getOrNull()
        when {
            exchange.requestMethod != "POST" || body == null -> send(exchange, 400, error("请求必须是 POST 的 JSON"))
            path.endsWith("/chat/completions") -> chat(exchange, body)
            path.endsWith("/embeddings") -> send(exchange, 200, embeddings(body))
            path.endsWith("/tools/search") -> send(exchange, 200, search(body))
            else -> send(exchange, 404, error("未知路径 $path"))
        }
    }

    private fun chat(exchange: HttpExchange, body: JsonObject) {
        chatRequests += body
        val messages = body["messages"]?.jsonArray.orEmpty().map { it.jsonObject }
        val stream = body["stream"]?.jsonPrimitive?.contentOrNull == "true"
        val promptChars = messages.sumOf { text(it["content"]).length }
        if (promptChars > MAX_PROMPT_CHARS) {
            val payload = error("输入共 $promptChars 字，超过上下文上限 $MAX_PROMPT_CHARS 字")
            // A stream reports it as an event, as after the headers are sent; otherwise as a 400.
            return if (stream) sendEvents(exchange, listOf(payload)) else send(exchange, 400, payload)
        }
        val last = messages.lastOrNull { text(it["role"]) == "user" } ?: messages.lastOrNull()
        val asked = text(last?.get("content")).trim()
        val said = asked.take(200)
        val reply = "收到：$said"
        // Prompts that ask for JSON get an object the app's reply models decode.
        val wantsJson = body["response_format"].let { (it as? JsonObject)?.get("type")?.jsonPrimitive?.contentOrNull } == "json_object" ||
            messages.any { text(it["role"]) == "system" && "JSON" in text(it["content"]).uppercase() }
        // A group prompt lists "成员：A、B" and asks for "speaker" entries: each member answers once.
        val system = messages.filter { text(it["role"]) == "system" }.joinToString("\n") { text(it["content"]) }
        val members = Regex("(?m)^成员：(.+)$").find(system)?.groupValues?.get(1)?.split("、").orEmpty()
        val content = when {
            // The newspaper's prompt ends with its sources as a JSON array: one article a source.
            "\"articles\"" in system -> articles(Json.parseToJsonElement(asked.substringAfterLast('\n')).jsonArray).toString()
            members.isNotEmpty() && "\"speaker\"" in system -> buildJsonArray {
                members.forEach { add(buildJsonObject { put("speaker", it.trim()); put("message", reply); put("emotion", "平静") }) }
            }.toString()
            wantsJson -> buildJsonObject { put("emotion", "平静"); put("dialogue", reply) }.toString()
            else -> reply
        }
        if (stream) {
            // Whitespace runs come as chunks of their own, as a tokenizer's "\n\n" does.
            val chunks = Regex("\\s+|\\S{1,4}").findAll(content).map { it.value }.toList().map { piece ->
                buildJsonObject { putJsonArray("choices") { add(buildJsonObject { put("index", 0); putJsonObject("delta") { put("content", piece) } }) } }
            }
            val end = buildJsonObject { putJsonArray("choices") { add(buildJsonObject { put("index", 0); putJsonObject("delta") {}; put("finish_reason", "stop") }) } }
            sendEvents(exchange, chunks + end)
        } else {
            send(exchange, 200, buildJsonObject {
                put("object", "chat.completion")
                put("model", text(body["model"]))
                putJsonArray("choices") {
                    add(buildJsonObject {
                        put("index", 0)
                        putJsonObject("message") { put("role", "assistant"); put("content", content) }
                        put("finish_reason", "stop")
                    })
                }
                putJsonObject("usage") {
                    put("prompt_tokens", promptChars)
                    put("completion_tokens", content.length)
                    put("total_tokens", promptChars + content.length)
                }
            })
        }
    }

    private fun embeddings(body: JsonObject): JsonObject {
        val inputs = when (val input = body["input"]) {
            is JsonArray -> input.map { text(it) }
            else -> listOf(text(input))
        }
        return buildJsonObject {
            put("object", "list")
            put("model", text(body["model"]))
            putJsonArray("data") {
                inputs.forEachIndexed { i, input ->
                    add(buildJsonObject {
                        put("object", "embedding")
                        put("index", i)
                        putJsonArray("embedding") { vectorOf(input).forEach { add(JsonPrimitive(it)) } }
                    })
                }
            }
            val tokens = inputs.sumOf { it.length }
            putJsonObject("usage") { put("prompt_tokens", tokens); put("total_tokens", tokens) }
        }
    }

    /** "DATE words … after:X before:Y": [count] results dated DATE, titled and summarised from the words. */
    private fun search(body: JsonObject): JsonObject {
        val words = text(body["query"]).split(" ").filter { it.isNotBlank() && ':' !in it }
        val date = words.first()
        val topic = words.drop(1).joinToString("、")
        return buildJsonObject {
            putJsonArray("results") {
                for (i in 1..(body["count"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 5)) add(buildJsonObject {
                    put("title", "${words.drop(1).joinToString("")}见闻第${i}则")
                    put("url", "https://news.example.com/${topic.hashCode().toUInt()}/$i")
                    put("site_name", "检索站")
                    put("date", "${date}T02:00:00Z")
                    put("summary", "第${i}则：这是检索“$topic”得到的资讯，日期为$date。它记下了与${topic}相关的城市变化、居民看法和各方后续安排。")
                })
            }
        }
    }

    /** One article a source (four at most), from its title and summary. */
    private fun articles(sources: JsonArray) = buildJsonObject {
        putJsonArray("articles") {
            sources.take(4).forEachIndexed { i, source ->
                val title = text(source.jsonObject["title"])
                add(buildJsonObject {
                    put("section", if (i == 0) "今日头条" else "街巷见闻")
                    put("title", "泰拉$title")
                    putJsonArray("paragraphs") {
                        add(JsonPrimitive(text(source.jsonObject["summary"])))
                        add(JsonPrimitive("本报记者据“$title”整理，各方仍在关注此事的后续进展。"))
                    }
                })
            }
        }
    }

    private fun send(exchange: HttpExchange, status: Int, payload: JsonObject) {
        val bytes = payload.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Server-sent events, one "data: {…}" line each, ending with "data: [DONE]". */
    private fun sendEvents(exchange: HttpExchange, events: List<JsonObject>) {
        exchange.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        (events.map { it.toString() } + "[DONE]").forEach { data ->
            out.write("data: $data\n\n".encodeToByteArray())
            out.flush()
        }
    }

    companion object {
        private const val MAX_PROMPT_CHARS = 32_000
        private const val DIMENSIONS = 256

        private fun error(message: String) = buildJsonObject {
            putJsonObject("error") { put("message", message); put("type", "invalid_request_error") }
        }

        /** A string's text, or the text parts of a content array joined. */
        private fun text(element: JsonElement?): String = when (element) {
            is JsonPrimitive -> element.contentOrNull.orEmpty()
            is JsonArray -> element.joinToString("") { text((it as? JsonObject)?.get("text")) }
            else -> ""
        }

        /** Hashed character 1- to 3-grams, normalised to length 1, so texts sharing pieces lie near. */
        private fun vectorOf(input: String): DoubleArray {
            val vector = DoubleArray(DIMENSIONS)
            val chars = input.lowercase()
            for (n in 1..3) chars.windowed(n).forEach { gram -> vector[Math.floorMod(gram.hashCode(), DIMENSIONS)] += 1.0 }
            val norm = sqrt(vector.sumOf { it * it })
            return if (norm == 0.0) vector else DoubleArray(DIMENSIONS) { vector[it] / norm }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val standIn = ChatApiStandIn(args.firstOrNull()?.toInt() ?: 8787)
            println("ChatApiStandIn: chat ${standIn.chatUrl}, embeddings http://127.0.0.1:${standIn.port}/v1/embeddings")
            Thread.currentThread().join()
        }
    }
}
