/*
 * Turns one parsed agent action into a device effect and returns a success flag with a message for
 * either outcome. execute logs the incoming action, sends it by type to one private handler, then
 * logs the result under the same session tag. Call and WhatsApp requests first try to read a
 * number straight from the spoken target and only fall back to a contact lookup when none is
 * found. Missing permissions or prerequisites produce a failure result, sometimes after opening
 * the screen where the user can grant them. Toggle actions flip shared state held by the overlay
 * service: the torch flag and the companion-level caffeine flag.
 */
package com.brivotix.app

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import com.brivotix.app.overlay.isCaffeineEnabled
import com.brivotix.app.overlay.launchExternalApp
import com.brivotix.app.overlay.openAgentDeepLink
import com.brivotix.app.overlay.pauseTimerInternal
import com.brivotix.app.overlay.resumeTimerInternal
import com.brivotix.app.overlay.safeSetStreamVolume
import com.brivotix.app.overlay.sendMediaAction
import com.brivotix.app.overlay.setSystemBrightnessFraction
import com.brivotix.app.overlay.setTorchEnabled
import com.brivotix.app.overlay.startTimerInternal
import com.brivotix.app.overlay.cancelTimerInternal
import com.brivotix.app.overlay.stepVolume
import java.io.IOException
import kotlin.math.roundToInt

object SidePlusActionExecutor {
    /**
     * A single outcome type serves every action, so message carries text for failures as well as
     * successes.
     */
    data class ActionResult(val success: Boolean, val message: String)

    /**
     * Cancel succeeds with no side effect, Ask is refused without doing anything, and Unknown
     * turns its reason code into readable text.
     */
    @Throws(IOException::class)
    fun execute(
        service: SidebarOverlayService,
        action: SidePlusAgentAction,
        sessionId: String = "",
    ): ActionResult {
        /**
         * A blank session id becomes "?" so every log line written for this call has a non-empty
         * tag.
         */
        val sid = sessionId.ifBlank { "?" }
        SidePlusAgentDebugLog.d(
            service,
            "executor:session=$sid in ${SidePlusAgentDebugLog.describeAction(action)}",
        )
        val result = when (action) {
            is SidePlusAgentAction.Dial -> dial(service, action.contact, sid)
            is SidePlusAgentAction.WhatsApp -> whatsapp(service, action.contact, sid)
            is SidePlusAgentAction.LaunchApp -> launchApp(service, action.app, sid)
            is SidePlusAgentAction.Torch -> torch(service, action.state, sid)
            is SidePlusAgentAction.Brightness -> brightness(service, action.percent, sid)
            is SidePlusAgentAction.Timer -> timer(service, action, sid)
            is SidePlusAgentAction.Caffeine -> caffeine(action.state, sid)
            is SidePlusAgentAction.Volume -> volume(service, action, sid)
            is SidePlusAgentAction.Media -> media(service, action.op, sid)
            is SidePlusAgentAction.Screenshot -> screenshot(sid)
            is SidePlusAgentAction.Cancel -> ActionResult(true, "Cancelled")
            is SidePlusAgentAction.Ask -> ActionResult(false, "Ask not executed here")
            is SidePlusAgentAction.Unknown ->
                ActionResult(false, unknownMessage(action.reason))
        }
        SidePlusAgentDebugLog.d(
            service,
            "executor:session=$sid out success=${result.success} message=\"${result.message}\"",
        )
        return result
    }

    /**
     * Known codes are matched after trimming and lowercasing, so " LLM_FAILED " still maps; the
     * prefix check and the readable fallback use the raw reason, for example "model_timeout"
     * becoming "Model timeout", while an empty or whitespace-only reason becomes "Unsupported
     * command".
     */
    private fun unknownMessage(reason: String): String {
        val code = reason.trim().lowercase()
        return when (code) {
            "empty_transcript" -> "No speech detected"
            "needs_gemma" -> "Download Gemma in Side Dock settings for that command — or say Call / WhatsApp"
            "llm_failed" -> "On-device model unavailable"
            "invalid_json" -> "Could not understand that command"
            "comms_prefix_hint" -> "Say Call or WhatsApp, then a name or number"
            "whatsapp_prefix_required" -> "Say WhatsApp before the name — e.g. WhatsApp Sam"
            "", "unsupported" -> "Unsupported command"
            else -> if (reason.startsWith("unsupported_action:")) {
                "Unsupported command"
            } else {
                // Fall back to a readable form of the raw reason code
                reason.replace('_', ' ').replaceFirstChar { it.uppercaseChar() }
            }
        }
    }

    /**
     * Prefers the resolved contact name when it is non-blank, otherwise the trimmed spoken text;
     * for example ("Dial", null, " Sam ") gives "Dial Sam".
     */
    private fun contactSuccessLabel(verb: String, matchedName: String?, spoken: String): String {
        val label = matchedName?.trim()?.takeIf { it.isNotEmpty() } ?: spoken.trim()
        return "$verb $label"
    }

    /**
     * Either the target already holds a dialable number or it is treated as a contact name; both
     * paths end in openDialer with a label built from what was matched.
     */
    @Throws(IOException::class)
    private fun dial(service: SidebarOverlayService, target: String, sessionId: String): ActionResult {
        SidePlusAgentDebugLog.d(
            service,
            "executor:session=$sessionId dial target=\"$target\"",
        )
        // A non-null result skips the contact lookup entirely, so a spoken number is never
        // searched for as a name.
        val direct = SidePlusPhoneDigits.extractDialable(target)
        if (direct != null) {
            SidePlusAgentDebugLog.d(
                service,
                "executor:session=$sessionId dial direct number=\"$direct\"",
            )
            return openDialer(service, direct, "Dial $direct", sessionId)
        }
        return when (val lookup = SidePlusContactResolver.lookup(service, target, sessionId)) {
            is SidePlusContactResolver.LookupResult.Found ->
                openDialer(
                    service,
                    lookup.phone,
                    contactSuccessLabel("Dial", lookup.matchedName, target),
                    sessionId,
                )
            is SidePlusContactResolver.LookupResult.NotFound ->
                ActionResult(false, "Contact not found: $target")
            is SidePlusContactResolver.LookupResult.PermissionDenied -> {
                // Opens the agent screen with a flag asking for contacts access, then still
                // returns failure; the dial is not retried.
                service.openAgentDeepLink("needsContacts=1")
                ActionResult(false, "Allow contacts permission in Side Dock")
            }
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and does not place the call, and
     * any exception from starting it becomes a failure result.
     */
    private fun openDialer(
        service: SidebarOverlayService,
        digits: String,
        successMessage: String,
        sessionId: String,
    ): ActionResult {
        val uri = Uri.parse("tel:$digits")
        SidePlusAgentDebugLog.d(
            service,
            "executor:session=$sessionId dial open uri=$uri",
        )
        // The caller is a service rather than an Activity, and starting an activity from a
        // non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        val intent = Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            service.startActivity(intent)
            ActionResult(true, successMessage)
        } catch (_: Exception) {
            ActionResult(false, "Could not open dialer")
        }
    }

    /**
     * Follows the same number-first, then contact-lookup order as dial, ending in openWhatsApp
     * instead of the dialer.
     */
    @Throws(IOException::class)
    private fun whatsapp(service: SidebarOverlayService, target: String, sessionId: String): ActionResult {
        SidePlusAgentDebugLog.d(
            service,
            "executor:session=$sessionId whatsapp target=\"$target\"",
        )
        val direct = SidePlusPhoneDigits.extractDialable(target)
        if (direct != null) {
            SidePlusAgentDebugLog.d(
                service,
                "executor:session=$sessionId whatsapp direct number=\"$direct\"",
            )
            return openWhatsApp(service, direct, "WhatsApp $direct", sessionId)
        }
        return when (val lookup = SidePlusContactResolver.lookup(service, target, sessionId)) {
            is SidePlusContactResolver.LookupResult.Found ->
                openWhatsApp(
                    service,
                    lookup.phone,
                    contactSuccessLabel("WhatsApp", lookup.matchedName, target),
                    sessionId,
                )
            is SidePlusContactResolver.LookupResult.NotFound ->
                ActionResult(false, "Contact not found: $target")
            is SidePlusContactResolver.LookupResult.PermissionDenied -> {
                service.openAgentDeepLink("needsContacts=1")
                ActionResult(false, "Allow contacts permission in Side Dock")
            }
        }
    }

    private fun openWhatsApp(
        service: SidebarOverlayService,
        phone: String,
        successMessage: String,
        sessionId: String,
    ): ActionResult {
        // The number is passed through whatsAppDigits before being placed in the wa.me link; the
        // log records both the raw phone and the final URI.
        val digits = SidePlusPhoneDigits.whatsAppDigits(phone)
        val uri = Uri.parse("https://wa.me/$digits")
        SidePlusAgentDebugLog.d(
            service,
            "executor:session=$sessionId whatsapp open uri=$uri phoneIn=\"$phone\"",
        )
        // A VIEW intent on an https link lets the system choose which installed handler opens it,
        // and a failure to start it becomes a failure result.
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            service.startActivity(intent)
            ActionResult(true, successMessage)
        } catch (_: Exception) {
            ActionResult(false, "Could not open WhatsApp")
        }
    }

    /**
     * Reports the resolver's label rather than the spoken one; success depends only on a package
     * being resolved, since the launch call's outcome is not checked.
     */
    private fun launchApp(service: SidebarOverlayService, label: String, sessionId: String): ActionResult {
        val app = SidePlusAppResolver.resolvePackage(service, label)
            ?: return ActionResult(false, "App not found: $label").also {
                SidePlusAgentDebugLog.w(
                    service,
                    "executor:session=$sessionId launch_app not found label=\"$label\"",
                )
            }
        SidePlusAgentDebugLog.d(
            service,
            "executor:session=$sessionId launch_app pkg=${app.packageName} label=${app.label}",
        )
        service.launchExternalApp(app.packageName)
        return ActionResult(true, "Opened ${app.label}")
    }

    private fun torch(service: SidebarOverlayService, state: String, sessionId: String): ActionResult {
        // Only the exact strings "on" and "off" set a fixed state; any other value, such as
        // "toggle" or "ON", inverts the service's current torch flag.
        val enable = when (state) {
            "on" -> true
            "off" -> false
            else -> !service.torchEnabled
        }
        // The boolean returned by setTorchEnabled decides success, so a device without a usable
        // flash reports "Flashlight unavailable".
        return if (setTorchEnabled(service, enable)) {
            ActionResult(true, if (enable) "Flashlight on" else "Flashlight off")
        } else {
            ActionResult(false, "Flashlight unavailable")
        }
    }

    private fun brightness(service: SidebarOverlayService, percent: Int, sessionId: String): ActionResult {
        // Percent is clamped before scaling, so 150 becomes 1.0f, -5 becomes 0f and 40 becomes
        // 0.4f.
        val fraction = percent.coerceIn(0, 100) / 100f
        // Without write-settings permission the system permission screen for this package is
        // opened and the call fails; an error while opening that screen is ignored so the message
        // is still returned.
        if (!Settings.System.canWrite(service)) {
            try {
                service.startActivity(
                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                        .setData(Uri.parse("package:${service.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Exception) {
            }
            return ActionResult(false, "Allow modify system settings for brightness")
        }
        return if (service.setSystemBrightnessFraction(fraction)) {
            ActionResult(true, "Brightness $percent%")
        } else {
            ActionResult(false, "Could not set brightness")
        }
    }

    /**
     * pause, resume and stop/cancel act on the running timer; every other op, including a plain
     * start, builds a duration from minutes and seconds.
     */
    private fun timer(service: SidebarOverlayService, action: SidePlusAgentAction.Timer, sessionId: String): ActionResult =
        when (action.op) {
            "pause" -> {
                service.pauseTimerInternal()
                ActionResult(true, "Timer paused")
            }
            "resume" -> {
                service.resumeTimerInternal()
                ActionResult(true, "Timer resumed")
            }
            "stop", "cancel" -> {
                service.cancelTimerInternal()
                ActionResult(true, "Timer stopped")
            }
            else -> {
                // Missing minutes or seconds count as zero, so minutes=1 with seconds=30 gives (60
                // + 30) * 1000 = 90000 ms.
                val mins = action.minutes ?: 0
                val secs = action.seconds ?: 0
                // Multiplying by 60L moves the arithmetic to Long before the millisecond scaling.
                val ms = (mins * 60L + secs) * 1000L
                // A total of zero or less, for example when both parts are null, is reported as a
                // missing duration and no timer is started.
                if (ms <= 0L) {
                    ActionResult(false, "Timer duration missing")
                } else {
                    service.startTimerInternal(ms)
                    ActionResult(true, "Timer started")
                }
            }
        }

    /**
     * Needs no service instance because the flag is read and written on SidebarOverlayService's
     * companion; only "on" and "off" set a fixed value, and any other state flips it.
     */
    private fun caffeine(state: String, sessionId: String): ActionResult {
        val on = when (state) {
            "on" -> true
            "off" -> false
            else -> !SidebarOverlayService.isCaffeineEnabled
        }
        SidebarOverlayService.isCaffeineEnabled = on
        return ActionResult(true, if (on) "Caffeine on" else "Caffeine off")
    }

    private fun volume(service: SidebarOverlayService, action: SidePlusAgentAction.Volume, sessionId: String): ActionResult {
        // Without an AudioManager no op is attempted; every op other than up and down targets
        // STREAM_MUSIC directly.
        val audio = service.getSystemService(AudioManager::class.java) ?: return ActionResult(false, "No audio")
        return when (action.op) {
            "up" -> {
                service.stepVolume(true)
                ActionResult(true, "Volume up")
            }
            "down" -> {
                service.stepVolume(false)
                ActionResult(true, "Volume down")
            }
            "mute" -> {
                audio.safeSetStreamVolume(AudioManager.STREAM_MUSIC, 0, true)
                ActionResult(true, "Muted")
            }
            "unmute" -> {
                val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // Unmute restores 40% of the stream maximum and at least level 1; with a maximum
                // of 15, 15 * 0.4 = 6.0 gives level 6.
                val level = (max * 0.4f).roundToInt().coerceIn(1, max)
                audio.safeSetStreamVolume(AudioManager.STREAM_MUSIC, level, true)
                ActionResult(true, "Unmuted")
            }
            else -> {
                val pct = action.percent
                if (pct == null) {
                    ActionResult(false, "Volume command unclear")
                } else {
                    val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    // Percent is clamped and scaled to the stream range; with a maximum of 15, 50%
                    // gives 7.5, which rounds to 8.
                    val level = (pct.coerceIn(0, 100) / 100f * max).roundToInt().coerceIn(0, max)
                    audio.safeSetStreamVolume(AudioManager.STREAM_MUSIC, level, true)
                    ActionResult(true, "Volume $pct%")
                }
            }
        }
    }

    private fun media(service: SidebarOverlayService, op: String, sessionId: String): ActionResult {
        // Next and previous each pass a second key code after the main one, and any unrecognised
        // op falls back to play/pause.
        when (op) {
            "next", "skip" -> service.sendMediaAction(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
            "prev", "previous" -> service.sendMediaAction(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND)
            else -> service.sendMediaAction(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        }
        // Success is reported whatever sendMediaAction did, and the message echoes the raw op, for
        // example "Media skip".
        return ActionResult(true, "Media $op")
    }

    private fun screenshot(sessionId: String): ActionResult {
        // GLOBAL_ACTION_TAKE_SCREENSHOT exists only from API 28, so older devices fail before the
        // accessibility service is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return ActionResult(false, "Screenshot needs Android 9+")
        }
        // Relies on the static instance that the accessibility service exposes; null means it is
        // not currently available and the user is asked to enable it.
        val service = SidePlusAccessibilityService.instance
            ?: return ActionResult(false, "Enable Side Dock accessibility for screenshot")
        // An exception from performGlobalAction is treated the same as a false return, giving
        // "Screenshot failed".
        val taken = try {
            service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT)
        } catch (_: Exception) {
            false
        }
        return if (taken) {
            ActionResult(true, "Screenshot")
        } else {
            ActionResult(false, "Screenshot failed")
        }
    }
}
