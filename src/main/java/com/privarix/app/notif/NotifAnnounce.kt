package com.privarix.app.notif

import android.app.Notification
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.speech.RecognizerIntent
import com.bralavan.screenreader.core.Core
import com.bralavan.screenreader.service.MixMode
import com.privarix.app.lightning.LightningSettings
import com.privarix.app.lightning.LightningVoice
import com.privarix.app.lightning.chat.VoiceChatService
import com.privarix.app.lightning.live.LiveService
import com.privarix.app.roles.assist.AssistLock
import com.privarix.app.roles.assist.AssistLog
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking

/**
 * Anuncia la notificación con TTS de Lightning y (opcional)
 * ofrece dictar una respuesta a notificaciones conversacionales (WhatsApp, etc.)
 * vía la acción de respuesta directa.
 *
 * Requiere el listener de notificaciones.
 */
object NotifAnnounce {
    // Cooldown de anuncios para no interrumpir en cascada.
    const val COOLDOWN_MS = 4000L
    private val lastAt = AtomicLong(0)
    private val lastKey = AtomicLong(0)
    @Volatile private var busy = false
    private val main = Handler(Looper.getMainLooper())

    // Paquetes de mensajería típicos (los demás se filtran por heurística).
    val CHAT_PACKAGES = setOf(
        "com.whatsapp", "com.whatsapp.w4b",
        "org.telegram.messenger", "org.telegram.messenger.web",
        "com.facebook.orca", "com.facebook.mlite",
        "com.instagram.android",
        "com.google.android.apps.messaging", "com.android.mms", "com.samsung.android.messaging",
        "org.thoughtcrime.securesms",
        "com.viber.voip", "com.skype.raider", "jp.naver.line.android",
        "com.snapchat.android", "com.discord", "com.tencent.mm",
    )

    /** true salvo que el lector de pantalla tenga las notificaciones desactivadas ("0"). */
    private fun readerNotifOn(): Boolean = try {
        // A missing value or a failing lookup counts as on. Only the literal "0" turns it off.
        Core.get("notifications") != "0"
    } catch (_: Throwable) { true }

    /**
     * If the check fails, the reader is treated as not running, so Lightning reads the
     * notification itself.
     */
    private fun readerRunning(): Boolean = try { MixMode.isRunning() } catch (_: Throwable) { false }

    private fun tryReply(context: Context, sbn: StatusBarNotification) {
        if (!canReply(sbn)) {
            try { AssistLog.mark("notif_reply_skip_no_action") } catch (_: Exception) {}
            return
        }
        main.post {
            try {
                if (RecognizerIntent.getVoiceDetailsIntent(context) == null) {
                    // noop: el intent se construye y se descarta
                    Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                }
                if (AssistLock.locked(context)) {
                    AssistLog.mark("notif_reply_skip_locked")
                    return@post
                }
                val key = sbn.key
                NotifReplyTrampoline.start(context, key)
            } catch (_: Exception) {}
        }
    }

    fun canReply(sbn: StatusBarNotification): Boolean {
        // A reply is possible only if some action carries a RemoteInput that accepts free text.
        // Choice-only inputs do not count. Null action or input arrays give false.
        return sbn.notification.actions?.any { a ->
            a.remoteInputs?.any { it.allowFreeFormInput } == true
        } == true
    }

    fun isChatPackage(pkg: String): Boolean {
        // Packages outside the list are matched by substring, so any package whose name contains
        // "messaging" or "signal" is treated as chat.
        if (pkg in CHAT_PACKAGES) return true
        val p = pkg.lowercase()
        return p.contains("whatsapp") || p.contains("telegram") || p.contains("signal") ||
            p.endsWith(".mms") || p.contains("messaging")
    }

    /**
     * Anuncia la notificación con TTS de Lightning.
     * Respeta silencios/cooldown/no-duplicado. Si el lector de pantalla ya lee
     * las notificaciones, no se leen aquí. Tras anunciarla,
     * si reply está activo, abre el dictado de respuesta.
     */
    fun onPosted(context: Context, sbn: StatusBarNotification) {
        try {
            val s = LightningSettings(context)
            if (!s.notifAnnounce) return
            val n = sbn.notification ?: return
            val f = FmdNotificationListener.fields(sbn)
            val groupSummary = (n.flags and Notification.FLAG_GROUP_SUMMARY) != 0
            // Silencio automático mientras hablas con la IA de voz (dictado, respuesta o TTS),
            // oigas el orbe Live en el auricular o la tarea esté encolada.
            // running y pending cubren la sesión completa.
            val vcBusy = VoiceChatService.running || VoiceChatService.pending
            // Evaluación segura: ante cualquier error, permitir el anuncio.
            val liveBusy = try {
                // Any phase other than OFF, including starting or stopping phases, mutes
                // announcements.
                LiveService.status.value.phase != LiveService.Phase.OFF
            } catch (_: Throwable) { false }
            // Only the hash of the key is kept, so two different keys with equal hashes count as
            // the same notification and the second one is suppressed.
            val key = sbn.key.hashCode().toLong()
            val sameKey = key == lastKey.get()
            val now = System.currentTimeMillis()
            if (!shouldAnnounce(
                    announceEnabled = true,
                    pkg = sbn.packageName,
                    ongoing = sbn.isOngoing,
                    groupSummary = groupSummary,
                    title = f.title,
                    text = f.text,
                    voiceChatActive = vcBusy,
                    liveActive = liveBusy,
                    now = now,
                    lastAtMillis = lastAt.get(),
                    sameKey = sameKey,
                )
            ) return
            // Both stamps are set before speaking, so the cooldown runs from the moment of the
            // decision, not from the end of speech. A notification that fails to speak still
            // blocks the next one for 4000 ms.
            lastAt.set(now); lastKey.set(key)

            val app = try {
                val pm = context.packageManager
                pm.getApplicationLabel(pm.getApplicationInfo(sbn.packageName, 0)).toString()
            } catch (_: Exception) { sbn.packageName.substringAfterLast('.', sbn.packageName).take(20) }
            val line = speakLine(app, f.title, f.text)
            // Si el lector de pantalla ya distribuye las notificaciones (y están activas),
            // NO las leemos aquí para no duplicar; solo se ofrece la respuesta si procede.
            val readerOwns = readerReadsNotifications(readerRunning(), readerNotifOn())
            if (readerOwns && !s.notifAnnounceReply) return // no hay nada que hacer

            // Set before the worker thread starts, so a second posting that arrives while this one
            // is being read is rejected by shouldAnnounce. The flag is cleared in the thread's
            // finally block, or in the catch below if the thread never starts.
            busy = true
            Thread({
                try {
                    try {
                        AssistLog.mark(
                            "notif_announce pkg=${sbn.packageName.take(24)} title_len=${f.title.length} text_len=${f.text.length}",
                        )
                    } catch (_: Exception) {}
                    val voice = LightningVoice(context.applicationContext, s)
                    if (!readerOwns) {
                        try {
                            // The worker thread blocks until speech finishes, so the reply prompt
                            // only opens after the line has been read.
                            runBlocking { voice.speak(line) }
                        } catch (_: Exception) {
                        } finally {
                            try {
                                voice.release()
                            } catch (_: Exception) {}
                        }
                    } else {
                        try {
                            voice.release()
                        } catch (_: Exception) {}
                    }
                    // The reply is posted to the main looper by tryReply, because the activity is
                    // started from there.
                    if (s.notifAnnounceReply) tryReply(context, sbn)
                } finally {
                    busy = false
                }
            }, "fmd-notif-announce").start()
        } catch (_: Exception) {
            busy = false
        }
    }

    /**
     * ¿Distribuye el lector de pantalla las nuevas notificaciones? Solo si el MixMode
     * (servicio de accesibilidad) está corriendo Y los tipos "notifications" están
     * activos. Si se da, como ya las lee, Lightning no necesita leerlas a la vez.
     */
    fun readerReadsNotifications(runningReader: Boolean, notifOnReader: Boolean): Boolean =
        runningReader && notifOnReader

    /**
     * Responde a una notificación mediante la acción de respuesta directa
     * (RemoteInput). Rellena el campo con [text] y dispara la acción. true si se hizo.
     */
    fun replyViaRemoteInput(context: Context, sbn: StatusBarNotification, text: String): Boolean {
        val clean = text.trim()
        if (clean.isBlank()) return false
        val actions = sbn.notification.actions ?: return false
        val action = actions.firstOrNull { a ->
            a.remoteInputs?.any { it.allowFreeFormInput } == true
        } ?: return false
        val inputs = action.remoteInputs ?: return false
        return try {
            val intent = Intent()
            val results = Bundle()
            for (input in inputs) {
                // Every input of the chosen action receives the same text, capped at 500
                // characters. The length logged below is that of the untrimmed-to-500 text.
                results.putCharSequence(input.resultKey, clean.take(500))
            }
            RemoteInput.addResultsToIntent(inputs, intent, results)
            // If the PendingIntent has been cancelled, send throws, and the result is false.
            action.actionIntent.send(context, 0, intent)
            try {
                AssistLog.mark("notif_reply_ok len=${clean.length}")
            } catch (_: Exception) {}
            true
        } catch (_: Exception) {
            try {
                AssistLog.mark("notif_reply_fail")
            } catch (_: Exception) {}
            false
        }
    }

    /**
     * Decide si anunciar una notificación posteada. Función pura (sin Context ni
     * red), salvo la consulta de si ya hay una lectura en curso.
     *
     * Reglas:
     * - El switch principal `notifAnnounce` debe estar encendido.
     * - Nada mientras la IA de voz o el orbe Live están activos, ni si ya hay una lectura en curso.
     * - Se silencia CUALQUIER notificación ONGOING/grupo (persistentes, p. ej. las
     *   del ASISTENTE de IA de voz / llamada) para evitar el loop.
     * - Solo se anuncian paquetes de MENSAJERÍA.
     * - Sin mensaje real (título y texto vacíos) → no se anuncia (nada útil que leer).
     * - La MISMA clave de notificación no se repite seguido; y hay cooldown global.
     *
     * @param lastAtMillis último anuncio global (para el cooldown).
     * @param sameKey true si hashCode de key == último key anunciado (no repetir misma notif).
     * @return true si conviene anunciarla.
     */
    fun shouldAnnounce(
        announceEnabled: Boolean,
        pkg: String,
        ongoing: Boolean,
        groupSummary: Boolean,
        title: String,
        text: String,
        voiceChatActive: Boolean,
        liveActive: Boolean,
        now: Long,
        lastAtMillis: Long,
        sameKey: Boolean,
    ): Boolean {
        if (!announceEnabled) return false
        // 0. Silencio total mientras hablas con la IA de voz (dictado/respuesta/TTS
        //    en la app) o escuchas el orbe Live en el auricular.
        if (voiceChatActive || liveActive) return false
        // This reads shared state, so the result is not a pure function of the arguments. A call
        // made while an announcement is in progress returns false whatever is passed in.
        if (busy) return false // ya se está leyendo una
        // 1. Notificaciones persistentes/de grupo: se omiten.
        if (ongoing || groupSummary) return false
        // 2. Solo mensajería.
        if (!isChatPackage(pkg)) return false
        // 3. Sin mensaje real que leer.
        if (title.trim().isBlank() && text.trim().isBlank()) return false
        // 4. No repetir la misma notificación; cooldown global.
        if (sameKey) return false
        // Example: with the last announcement at 10000 and now at 13999, the gap is 3999, which is
        // under 4000, so nothing is announced. At 14000 the announcement is allowed. With lastAt
        // still at 0, any realistic clock value passes.
        if (now - lastAtMillis < COOLDOWN_MS) return false
        return true
    }

    /** Texto de lectura: "Título: mensaje" (o con el nombre de la app). Limita la longitud para no alargarse. */
    fun speakLine(appLabel: String, title: String, text: String): String {
        // An empty title falls back to the app label. If both are blank, who stays blank and the
        // third branch of the when is not reached.
        val who = title.trim().ifBlank { appLabel }.take(40)
        // Runs of whitespace, including newlines, collapse to a single space before the cut to
        // 120. Example: 40 + ": " + 120 = 162 characters, which is under 180, so the final take
        // only matters for long app labels.
        val body = text.trim().replace(Regex("\\s+"), " ").take(120)
        return when {
            body.isBlank() -> "$appLabel: $who"
            who.isBlank() -> "$appLabel: $body"
            else -> "$who: $body"
        }.take(MAX_SPEAK_CHARS)
    }

    const val MAX_SPEAK_CHARS = 180
}
