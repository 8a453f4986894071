// Stand-in for the Telegram Bot API server (no machine here reaches it): a small working server on
// loopback with getUpdates (long poll), sendMessage, sendPhoto and answerCallbackQuery. Each line on its
// input is a message from the user's chat; "!press DATA" presses an inline button on the bot's last
// message there; "!from ID TEXT" writes from chat ID. It prints every call that the bot makes.
package standin.telegram

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.ISO_8859_1
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class BotApiServer(port: Int, private val token: String, private val userChatId: Long, private val photoDir: Path = Path.of("photos")) {
    /** [text] is the caption of a photo and the id of an answered callback query. */
    data class Call(val method: String, val chatId: Long?, val text: String?, val markup: String?, val photo: Path?)

    val calls = LinkedBlockingQueue<Call>()
    private val lock = ReentrantLock()
    private val arrived = lock.newCondition()
    private val updates = ArrayList<JsonObject>()
    private val lastMarkup = HashMap<Long, String?>()
    private var nextId = 1L

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange -> exchange.use { handle(it) } }
    }
    val port: Int get() = server.address.port

    fun start() = server.start()

    fun userSays(text: String, chatId: Long = userChatId) =
        addUpdate("message", message(chatId).apply { addProperty("text", text) })

    /** False when the bot's last message in [chatId] has no inline button with [data]. */
    fun press(data: String, chatId: Long = userChatId): Boolean {
        val markup = lock.withLock { lastMarkup[chatId] } ?: return false
        val buttons = JsonParser.parseString(markup).asJsonObject.getAsJsonArray("inline_keyboard") ?: return false
        if (buttons.flatMap { it.asJsonArray }.none { it.asJsonObject["callback_data"]?.asString == data }) return false
        addUpdate("callback_query", JsonObject().apply {
            addProperty("id", "cb$nextId")
            add("from", JsonObject().apply { addProperty("id", chatId) })
            // The Bot API puts here the message that carries the pressed button; this stub sends a
            // fresh message with no text or markup.
            add("message", message(chatId))
            addProperty("data", data)
        })
        return true
    }

    private fun message(chatId: Long) = JsonObject().apply {
        addProperty("message_id", nextId)
        addProperty("date", System.currentTimeMillis() / 1000)
        add("from", JsonObject().apply { addProperty("id", chatId) })
        add("chat", JsonObject().apply { addProperty("id", chatId); addProperty("type", "private") })
    }

    private fun addUpdate(kind: String, body: JsonObject) = lock.withLock {
        updates.add(JsonObject().apply { addProperty("update_id", nextId++); add(kind, body) })
        arrived.signalAll()
    }

    /** Forgets the updates below [offset] and waits up to [timeout] seconds for one at or above it. */
    private fun getUpdates(offset: Long, timeout: Long): JsonArray = lock.withLock {
        // Any offset below zero removes nothing here and every kept update comes back, while the
        // Bot API counts a negative offset from the end of the queue; the limit field is also
        // ignored, where the Bot API returns at most 100 updates by default.
        updates.removeIf { it["update_id"].asLong < offset }
        var left = TimeUnit.SECONDS.toNanos(timeout)
        while (updates.isEmpty() && left > 0) left = arrived.awaitNanos(left)
        JsonArray().apply { updates.forEach { add(it) } }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.split("/")
        if (path.getOrNull(1) != "bot$token") {
            return reply(exchange, 401, JsonObject().apply {
                addProperty("ok", false); addProperty("error_code", 401); addProperty("description", "Unauthorized")
            })
        }
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        val parts = if (type.startsWith("multipart/form-data")) multipart(body, type.substringAfter("boundary=")) else emptyMap()
        val fields = form(exchange.requestURI.rawQuery ?: "") + form(String(body, UTF_8)) + parts.mapValues { String(it.value, UTF_8) }
        val chatId = fields["chat_id"]?.toLongOrNull()
        val result: JsonElement = when (val method = path.getOrNull(2)) {
            "getUpdates" -> {
                val offset = fields["offset"]?.toLongOrNull() ?: 0
                getUpdates(offset, fields["timeout"]?.toLongOrNull() ?: 0).also { println("getUpdates offset=$offset updates=${it.size()}") }
            }
            "sendMessage" -> {
                lock.withLock { lastMarkup[chatId ?: 0] = fields["reply_markup"] }
                record(Call(method, chatId, fields["text"], fields["reply_markup"], null))
                // The Bot API names the bot as the sender of the returned message and refuses a
                // missing chat_id; here the sender is the chat itself, and a missing id becomes 0.
                message(chatId ?: 0).apply { addProperty("text", fields["text"]) }
            }
            "sendPhoto" -> {
                Files.createDirectories(photoDir)
                // Only an uploaded file part is read, so a photo given as a file_id or URL in a
                // plain field, which the Bot API accepts, is saved as an empty file.
                val file = Files.write(Files.createTempFile(photoDir, "photo", ".png"), parts["photo"] ?: ByteArray(0))
                record(Call(method, chatId, fields["caption"], null, file.toAbsolutePath()))
                message(chatId ?: 0)
            }
            "answerCallbackQuery" -> {
                record(Call(method, null, fields["callback_query_id"], null, null))
                JsonPrimitive(true)
            }
            else -> return reply(exchange, 404, JsonObject().apply { addProperty("ok", false); addProperty("description", "Not Found") })
        }
        reply(exchange, 200, ok(result))
    }

    private fun record(call: Call) {
        calls.add(call)
        val shown = listOfNotNull(call.chatId?.let { "chat=$it" }, call.text?.let { if (call.chatId == null) "id=$it" else "text=$it" }, call.markup?.let { "markup=$it" }, call.photo?.let { "photo=$it" })
        println((listOf(call.method) + shown).joinToString(" ").replace("\n", "\\n"))
    }

    private fun ok(result: JsonElement) = JsonObject().apply { addProperty("ok", true); add("result", result) }

    private fun reply(exchange: HttpExchange, status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun form(raw: String) = raw.split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), UTF_8) to URLDecoder.decode(it.substringAfter("=", ""), UTF_8)
    }

    /** The parts of a multipart/form-data body by name, as raw bytes. */
    private fun multipart(body: ByteArray, boundary: String) = String(body, ISO_8859_1).split("--$boundary").mapNotNull { part ->
        val name = Regex("name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n", ""))?.groupValues?.get(1)
        name?.let { it to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(ISO_8859_1) }
    }.toMap()
}

/** Arguments: port, bot token, the user's chat id. */
fun main(args: Array<String>) {
    val server = BotApiServer(args[0].toInt(), args[1], args[2].toLong())
    server.start()
    println("Bot API stand-in on http://127.0.0.1:${server.port}")
    while (true) {
        val line = readlnOrNull() ?: break
        when {
            line.startsWith("!press ") -> if (!server.press(line.removePrefix("!press ").trim())) println("no such button on the bot's last message")
            line.startsWith("!from ") -> line.removePrefix("!from ").split(" ", limit = 2).let { server.userSays(it.getOrElse(1) { "" }, it[0].toLong()) }
            else -> server.userSays(line)
        }
    }
}
