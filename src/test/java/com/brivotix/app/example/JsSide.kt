package com.brivotix.app.example

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityRecord
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Plays the JS side and the user's hand under Robolectric: reads script lines and prints what each gives.
 * - `Module.method arg ...`: calls that @ReactMethod of the module found through the packages that the
 *   application's React Native host lists; each arg is JSON ('single quotes' group a word), or a plain word.
 * - `start-service CLASS [ACTION]`, `start-activity CLASS [ACTION]`, `broadcast ACTION`: intents (an accessibility
 *   service started so is connected, as the system does after binding it).
 * - `allow-overlay`: the user allows drawing over other apps in Settings.
 * - `tap TAG`: touches (down, up) the view with that tag in the topmost window that has it. `type TEXT`: the
 *   focused field holds TEXT, sent to the accessibility service as typed; text set in it prints as `field text`.
 * - `screenshot FILE.png`: draws the topmost window into a PNG, as laid out. `idle MS`: lets time pass.
 */
class JsSide(private val app: Application, private val out: (String) -> Unit) {
  private val host = (app as ReactApplication).reactNativeHost
  private val context: ReactApplicationContext = host.reactContext
  private val modules: Map<String, NativeModule> =
      host.packages.flatMap { it.createNativeModules(context) }.associateBy { it.name }

  init {
    ReactApplicationContext.eventListener = java.util.function.BiConsumer { name, data -> out("event $name ${json(data)}") }
  }

  fun run(script: String) = script.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
    try {
      runLine(line)
      idle()
    } catch (e: Exception) {
      out("$line -> error: ${(e.cause ?: e).let { "${it::class.java.simpleName}: ${it.message}" }}")
    }
  }

  private fun runLine(line: String) {
    val words = words(line)
    val target = words[0]
    when (target) {
      "start-service" -> app.startService(intent(words)).also { idle(); out("$line -> started") }
      "start-activity" -> show(intent(words)).also { out("$line -> shown") }
      "broadcast" -> app.sendBroadcast(Intent(words[1])).also { idle(); out("$line -> sent") }
      "allow-overlay" -> org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true).also { out("$line -> allowed") }
      "tap" -> tap(words[1]).also { out("$line -> tapped") }
      "type" -> type(words[1]).also { out("$line -> typed") }
      "screenshot" -> screenshot(File(words[1])).also { out("$line -> saved ${it.width}x${it.height}") }
      "idle" -> letTimePass(words.getOrNull(1)?.toLong() ?: 0L).also { out("$line -> idle") }
      else -> call(line, target, words.drop(1))
    }
  }

  private fun call(line: String, target: String, args: List<String>) {
    val module = modules[target.substringBefore('.')] ?: error("no module ${target.substringBefore('.')}")
    val name = target.substringAfter('.')
    val method = module.javaClass.methods.firstOrNull { m ->
      m.name == name && m.isAnnotationPresent(ReactMethod::class.java) &&
          m.parameterTypes.count { it != Promise::class.java } == args.size
    } ?: error("no method $name taking ${args.size} argument(s)")
    var settled = false
    val promise = object : Promise {
      override fun resolve(value: Any?) { settled = true; out("$line -> ${json(value)}") }
      override fun reject(code: String?, message: String?) { settled = true; out("$line -> rejected $code: $message") }
      override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    }
    val values = ArrayDeque(args)
    val params = method.parameterTypes.map { if (it == Promise::class.java) promise else convert(values.removeFirst(), it) }
    method.invoke(module, *params.toTypedArray())
    val hasPromise = method.parameterTypes.contains(Promise::class.java)
    val until = System.currentTimeMillis() + 20_000
    while (hasPromise && !settled && System.currentTimeMillis() < until) { idle(); Thread.sleep(10) }
    if (!hasPromise) out("$line -> done") else if (!settled) out("$line -> no answer")
  }

  private fun convert(word: String, type: Class<*>): Any? {
    // JSON only when the whole word is one JSON value; otherwise the plain word as written.
    val value = try { JSONTokener(word).let { t -> t.nextValue().takeIf { t.nextClean() == 0.toChar() } ?: word } } catch (e: Exception) { word }
    return when (type) {
      String::class.java -> if (value == JSONObject.NULL) null else value as? String ?: word
      Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> value as Boolean
      Int::class.javaPrimitiveType, Int::class.javaObjectType -> (value as Number).toInt()
      Double::class.javaPrimitiveType, Double::class.javaObjectType -> (value as Number).toDouble()
      Float::class.javaPrimitiveType, Float::class.javaObjectType -> (value as Number).toFloat()
      Long::class.javaPrimitiveType, Long::class.javaObjectType -> (value as Number).toLong()
      ReadableMap::class.java -> if (value == JSONObject.NULL) null else readable(value)
      ReadableArray::class.java -> if (value == JSONObject.NULL) null else readable(value)
      else -> error("unsupported parameter type ${type.simpleName}")
    }
  }

  private fun readable(value: Any?): Any? = when (value) {
    is JSONObject -> Arguments.makeNativeMap(value.keys().asSequence().associateWith { readable(value.get(it)) })
    is JSONArray -> WritableArray().also { a -> (0 until value.length()).forEach { a.pushAny(readable(value.get(it))) } }
    JSONObject.NULL -> null
    else -> value
  }

  private fun WritableArray.pushAny(v: Any?) {
    val list = ReadableArray::class.java.getDeclaredField("list").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST") (list.get(this) as MutableList<Any?>).add(v)
  }

  private fun intent(words: List<String>) =
      Intent(words.getOrNull(2)).setComponent(ComponentName(app, words[1]))

  private fun windows(): List<View> =
      (shadowOf(app.getSystemService(WindowManager::class.java) as android.view.WindowManagerImpl) as ShadowWindowManagerImpl).views.reversed()

  /** A finger on the view: down and up at its centre, dispatched through its window as the device does. */
  private fun tap(tag: String) {
    val (root, view) = windows().firstNotNullOfOrNull { r -> r.findViewWithTag<View>(tag)?.let { r to it } } ?: error("no view tagged $tag")
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val (x, y) = at[0] + view.width / 2f to at[1] + view.height / 2f
    val now = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
      root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
      idle(50)
    }
    idle(600)
  }

  private fun screenshot(file: File): Bitmap {
    val root = windows().firstOrNull() ?: error("no overlay window")
    // Drawn as the host laid it out: no measure or layout of its own.
    val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    file.absoluteFile.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
  }

  /** `idle MS`: the looper's clock moves on MS, and as much real time passes for work on other threads. */
  private fun letTimePass(ms: Long) {
    idle(ms)
    val until = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < until) { Thread.sleep(10); idle() }
  }

  /** The field the user types in, and how many of its actions were printed. */
  private var field: AccessibilityNodeInfo? = null
  private var fieldActionsSeen = 0

  /** The user types: the focused field now holds [text], and the running accessibility service hears of it. */
  private fun type(text: String) {
    val a11y = services.values.map { it.get() }.filterIsInstance<AccessibilityService>().firstOrNull() ?: error("no accessibility service running")
    val node = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true; this.text = text }
    field = node
    fieldActionsSeen = 0
    val event = AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED)
    Shadow.extract<ShadowAccessibilityRecord>(event).setSourceNode(node)
    a11y.onAccessibilityEvent(event)
  }

  private val services = mutableMapOf<String, org.robolectric.android.controller.ServiceController<android.app.Service>>()

  /**
   * The host's part after each step: runs the main looper, creates or re-starts the services asked for, and
   * destroys (and forgets) the running ones asked to stop, by stopService or their own stopSelf.
   */
  private fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      val name = intent.component?.className ?: continue
      val running = services[name]
      if (running != null) running.get().onStartCommand(intent, 0, 0)
      else services[name] = Robolectric.buildService(Class.forName(name) as Class<android.app.Service>, intent).create().also { c ->
        // An accessibility service is connected, as the system does after binding it.
        (c.get() as? AccessibilityService)?.let { AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it) }
      }.startCommand(0, 0)
      shadowOf(Looper.getMainLooper()).idle()
    }
    while (true) {
      val stopped = shadowOf(app).nextStoppedService ?: break
      services.remove(stopped.component?.className)?.destroy()
    }
    services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { services.values.remove(it); it.destroy() }
    shadowOf(Looper.getMainLooper()).idle()
    // Activities of this app asked for by name are shown; finished ones are closed.
    while (true) {
      val intent = shadowOf(app).nextStartedActivity ?: break
      if (intent.component?.packageName == app.packageName) show(intent).also { out("activity shown: ${intent.component?.shortClassName}") }
      else out("activity started: $intent")
    }
    activities.filter { it.get().isFinishing }.forEach { activities.remove(it); it.pause().stop().destroy() }
    // Text an app or service set in the typed field.
    field?.let { f ->
      shadowOf(f).performedActionsWithArgs.drop(fieldActionsSeen).also { fieldActionsSeen += it.size }
        .filter { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }
        .forEach { out("field text: ${json(it.second?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString())}") }
    }
  }

  private val activities = mutableListOf<org.robolectric.android.controller.ActivityController<android.app.Activity>>()

  private fun show(intent: Intent) =
      Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().also { activities += it }

  companion object {
    fun words(line: String): List<String> =
        Regex("'([^']*)'|(\\S+)").findAll(line).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()

    fun json(v: Any?): String = when (v) {
      is ReadableMap -> JSONObject(v.toHashMap().mapValues { jsonValue(it.value) }).toString()
      is ReadableArray -> JSONArray(v.toArrayList().map { jsonValue(it) }).toString()
      is String -> JSONObject.quote(v)
      else -> v.toString()
    }

    private fun jsonValue(v: Any?): Any? = if (v is ReadableMap || v is ReadableArray) JSONTokener(json(v)).nextValue() else v ?: JSONObject.NULL
  }
}
