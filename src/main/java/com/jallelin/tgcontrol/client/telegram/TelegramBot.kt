/*
 * Drives a Telegram bot over plain HTTP with Java's HttpClient. A daemon thread long-polls
 * getUpdates and moves the shared update offset past each update. Button presses go to the
 * language handler, and text messages from the bound chat go to onUpdate. While ownerChatId is 0,
 * the first text message binds its chat, is saved to the config and triggers the language prompt.
 * sendMessage, sendPhoto and answerCallbackQuery fire asynchronous POSTs that only log failures,
 * and the two send methods do nothing until a token and owner chat exist.
 */
package com.jallelin.tgcontrol.client.telegram

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.jallelin.tgcontrol.TelegramControl
import com.jallelin.tgcontrol.client.Lang
import com.jallelin.tgcontrol.client.config.TgConfig
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.slf4j.LoggerFactory

/**
 * long polling через Bot API. Никакого вебхука — токен от @BotFather, остальное запрашиваем сами.
 *
 * Безопасность: первый чат, который напишет боту, сохраняется как ownerChatId,
 * все остальные игнорируются.
 */
class TelegramBot(private val config: TgConfig) {

    private val logger = LoggerFactory.getLogger(TelegramControl.MOD_ID)
    /**
     * One client serves polling and every send; its 10-second limit covers only connecting, and
     * each request sets its own overall timeout.
     */
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /**
     * Loop condition for pollLoop and guard against a second start; stop clears it so the loop
     * exits.
     */
    private val running = AtomicBoolean(false)
    /**
     * Next update_id to request; asking getUpdates for offset N confirms every update below N, so
     * the server stops resending them.
     */
    private val updateOffset = AtomicLong(0)
    private var pollThread: Thread? = null

    /** Вызывается из потока опроса для каждого текстового сообщения из чата владельца. */
    var onUpdate: ((chatId: Long, text: String, fromUserId: Long) -> Unit)? = null

    /** Вызывается, когда бот впервые привязывается к чату (после сохранения ownerChatId). */
    var onBoundChat: ((chatId: Long) -> Unit)? = null

    /**
     * The token is part of the URL path, as the Bot API expects. The system property
     * telegram-control.apiUrl points the bot at another Bot API server.
     */
    private fun apiUrl(method: String) = "${System.getProperty("telegram-control.apiUrl", "https://api.telegram.org")}/bot${config.botToken}/$method"

    fun start() {
        // Without a token the bot stays off, and the send methods also return early.
        if (config.botToken.isBlank()) {
            logger.warn("[telegram-control] botToken is not set in config/telegram-control.json — bot disabled")
            return
        }
        // getAndSet makes a repeat call while already running a no-op.
        if (running.getAndSet(true)) return
        pollThread = Thread({ pollLoop() }, "telegram-control-poll").apply {
            // Daemon, so the poll thread never keeps the JVM alive on shutdown.
            isDaemon = true
            start()
        }
        logger.info("[telegram-control] Long polling started")
        // Greets only an already bound owner; an unbound bot instead waits for the first message.
        if (config.ownerChatId != 0L) {
            sendMessage(Lang.t("✅ Бот запущен, токен принят", "✅ Bot started, token accepted"), MAIN_KEYBOARD)
        }
    }

    /**
     * The interrupt wakes a blocking send or sleep; clearing pollThread lets a later start create
     * a fresh thread.
     */
    fun stop() {
        running.set(false)
        pollThread?.interrupt()
        pollThread = null
    }

    private fun pollLoop() {
        while (running.get()) {
            try {
                // The server holds the request up to 25 seconds when nothing is pending; the
                // 35-second request timeout leaves 10 seconds of slack so an empty poll ends
                // normally.
                val url = apiUrl("getUpdates") + "?timeout=25&offset=${updateOffset.get()}"
                val req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(35))
                    .GET()
                    .build()
                val resp = client.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                // Non-200 replies and ok=false both pause 3 seconds before retrying, so a rejected
                // token does not spin the loop.
                if (resp.statusCode() != 200) {
                    logger.warn("[telegram-control] getUpdates HTTP ${resp.statusCode()}: ${resp.body()}")
                    sleepQuiet(3000)
                    continue
                }
                val json = JsonParser.parseString(resp.body()).asJsonObject
                if (!json.has("ok") || !json["ok"].asBoolean) { sleepQuiet(3000); continue }
                // A reply without a result array skips straight to the next poll.
                for (el in json.getAsJsonArray("result") ?: continue) {
                    val upd = el.asJsonObject
                    val id = upd["update_id"].asLong
                    // The offset moves before handling: if a handler throws, this update is
                    // already confirmed, while later updates in the same batch are fetched again.
                    updateOffset.set(id + 1)

                    // Callback queries are handled here and never reach onUpdate.
                    val callback = upd.getAsJsonObject("callback_query")
                    if (callback != null) {
                        handleCallbackQuery(callback)
                        continue
                    }
                    val msg = upd.getAsJsonObject("message") ?: continue
                    // Messages without a plain text string, for example photos, are skipped.
                    val text = msg["text"]?.takeIf { it.isJsonPrimitive }?.asString ?: continue
                    val chat = msg.getAsJsonObject("chat") ?: continue
                    val chatId = chat["id"].asLong
                    // Falls back to the chat id when the message has no sender.
                    val fromId = msg.getAsJsonObject("from")?.get("id")?.asLong ?: chatId

                    // The message that claims the chat is used up by binding and is not passed on
                    // to onUpdate.
                    if (config.ownerChatId == 0L) {
                        // первое сообщение — забираем владение этим чатом
                        config.ownerChatId = chatId
                        config.save()
                        onBoundChat?.invoke(chatId)
                        sendLanguagePrompt() // спрашиваем язык
                        continue
                    } else if (chatId != config.ownerChatId) {
                        continue // чужой чат — игнорим
                    }
                    // Runs on the poll thread, so a slow handler delays the next getUpdates.
                    onUpdate?.invoke(chatId, text.trim(), fromId)
                }
            } catch (e: InterruptedException) {
                // An interrupt from stop ends the thread at once.
                return
            } catch (e: Exception) {
                // Network errors and malformed JSON are logged and retried after 3 seconds.
                logger.warn("[telegram-control] polling error: ${e.message}")
                sleepQuiet(3000)
            }
        }
    }

    /**
     * Отправить инлайн-клавиатуру с выбором языка. Вызывается при первом подключении бота.
     */
    fun sendLanguagePrompt() {
        // These callback_data values must match the two that handleCallbackQuery accepts.
        val inlineKeyboard = "{\"inline_keyboard\":[[" +
            "{\"text\":\"🇷🇺 Русский\",\"callback_data\":\"lang_ru\"}," +
            "{\"text\":\"🇬🇧 English\",\"callback_data\":\"lang_en\"}" +
            "]]}"
        sendMessage(
            "Выберите язык бота / Please choose the bot's language:",
            inlineKeyboard,
        )
    }

    /**
     * Only lang_ru or lang_en pressed in the owner chat changes anything; any other press is
     * acknowledged and then ignored.
     */
    private fun handleCallbackQuery(cb: JsonObject) {
        // всегда убираем спиннер на кнопке, иначе Telegram крутит его до таймаута
        cb["id"]?.takeIf { it.isJsonPrimitive }?.asString?.let { answerCallbackQuery(it) }
        val data = cb["data"]?.takeIf { it.isJsonPrimitive }?.asString ?: return
        if (data != "lang_ru" && data != "lang_en") return
        // The chat is taken from the message that carries the pressed button.
        val chatId = cb.getAsJsonObject("message")?.getAsJsonObject("chat")?.get("id")?.asLong ?: return
        if (chatId != config.ownerChatId) return

        // lang_ru is stored as ru and lang_en as en, then written to disk.
        config.langCode = data.removePrefix("lang_")
        config.save()
        sendMessage(
            Lang.t(
                "✅ Язык установлен: Русский. Напиши /help для списка команд.",
                "✅ Language set: English. Send /help for the list of commands."
            ),
            MAIN_KEYBOARD,
        )
    }

    /**
     * The call does not wait for a reply, and failures only reach the log.
     */
    private fun answerCallbackQuery(callbackQueryId: String) {
        try {
            val body = "callback_query_id=${urlEncode(callbackQueryId)}"
            val req = HttpRequest.newBuilder(URI.create(apiUrl("answerCallbackQuery")))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build()
            client.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                .exceptionally { ex ->
                    logger.warn("[telegram-control] answerCallbackQuery failed: ${ex.message}"); null
                }
        } catch (e: Exception) {
            logger.warn("[telegram-control] answerCallbackQuery error: ${e.message}")
        }
    }

    private fun sleepQuiet(ms: Long) {
        // Restores the interrupt flag, so the next blocking call in pollLoop still sees the
        // interrupt.
        try { Thread.sleep(ms) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
    }

    /**
     * Постоянная ReplyKeyboard с основными командами. Шлётся при запуске бота
     * и после выбора языка.
     */
    companion object {
        /**
         * Four rows of two command buttons; sendMessage URL-encodes it into the reply_markup
         * field.
         */
        val MAIN_KEYBOARD: String = "{\"keyboard\":[" +
            "[\"/status\",\"/screenshot\"]," +
            "[\"/nearby\",\"/inventory\"]," +
            "[\"/effects\",\"/ping\"]," +
            "[\"/f3\",\"/help\"]" +
            "],\"resize_keyboard\":true,\"is_persistent\":true}"
    }

    /** Плоский текст без разметки. [replyMarkup] — готовый JSON для reply_markup (inline или reply keyboard). */
    fun sendMessage(text: String, replyMarkup: String? = null) {
        // Silently does nothing until a token exists and a chat is bound.
        if (config.botToken.isBlank() || config.ownerChatId == 0L) return
        try {
            // Form-encoded body; text and markup are URL-encoded, so any character, JSON braces
            // included, survives.
            var body = "chat_id=${config.ownerChatId}&text=${urlEncode(text)}&disable_web_page_preview=true"
            if (replyMarkup != null) body += "&reply_markup=${urlEncode(replyMarkup)}"
            val req = HttpRequest.newBuilder(URI.create(apiUrl("sendMessage")))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build()
            client.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                .exceptionally { ex -> logger.warn("[telegram-control] sendMessage failed: ${ex.message}"); null }
        } catch (e: Exception) {
            logger.warn("[telegram-control] sendMessage error: ${e.message}")
        }
    }

    /** Отправляет PNG как фото с подписью. Без ретраев. */
    fun sendPhoto(bytes: ByteArray, caption: String) {
        if (config.botToken.isBlank() || config.ownerChatId == 0L) return
        try {
            // Time-based boundary, repeated in the Content-Type header so the server can split the
            // parts.
            val boundary = "----tgcontrol" + System.currentTimeMillis()
            val bodyBytes = buildMultipartBody(boundary, config.ownerChatId, caption, bytes)
            val req = HttpRequest.newBuilder(URI.create(apiUrl("sendPhoto")))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "multipart/form-data; boundary=$boundary")
                .POST(HttpRequest.BodyPublishers.ofByteArray(bodyBytes))
                .build()
            // Unlike sendMessage, the reply body is read so that a non-200 status is logged with
            // the server's error text.
            client.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenAccept { resp ->
                    if (resp.statusCode() != 200) {
                        logger.warn("[telegram-control] sendPhoto HTTP ${resp.statusCode()}: ${resp.body()}")
                    }
                }
                .exceptionally { ex -> logger.warn("[telegram-control] sendPhoto failed: ${ex.message}"); null }
        } catch (e: Exception) {
            logger.warn("[telegram-control] sendPhoto error: ${e.message}")
        }
    }

    /**
     * Builds multipart/form-data by hand: each part is a --boundary line, its headers, a blank
     * line and the content, and the final --boundary-- line closes the body.
     */
    private fun buildMultipartBody(boundary: String, chatId: Long, caption: String, photo: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // Every line ends with CRLF, the line break multipart requires.
        fun ln(s: String) { out.write((s + "\r\n").toByteArray(StandardCharsets.UTF_8)) }

        ln("--$boundary")
        ln("Content-Disposition: form-data; name=\"chat_id\"")
        ln("")
        ln(chatId.toString())

        ln("--$boundary")
        ln("Content-Disposition: form-data; name=\"caption\"")
        ln("")
        ln(caption)

        ln("--$boundary")
        ln("Content-Disposition: form-data; name=\"photo\"; filename=\"screenshot.png\"")
        ln("Content-Type: image/png")
        ln("")
        // The PNG bytes are written raw rather than through ln because they are binary; the CRLF
        // after them ends the part.
        out.write(photo)
        out.write("\r\n".toByteArray(StandardCharsets.UTF_8))

        ln("--$boundary--")
        return out.toByteArray()
    }

    /**
     * URLEncoder turns spaces into +, which form-encoded bodies accept.
     */
    private fun urlEncode(s: String): String = URLEncoder.encode(s, StandardCharsets.UTF_8)
}
