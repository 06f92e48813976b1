// The start: does the host's part under Robolectric (the Expo app context, the modules created as
// Expo creates them, their OnCreate), then runs a script, one line a step, printing what comes back.
//   mvn -q test -Dtest=Example -Dscript=example/demo.txt
// README.md's "Script lines" (under "The start") says what each line does.
import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.AsyncFunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.undertoneaudio.UndertoneAudioModule
import expo.modules.undertonesystem.UndertoneSystemModule
import expo.modules.undertonewhisper.UndertoneWhisperModule
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowStatFs

/**
 * Runs a script of steps against the three Undertone Expo modules under Robolectric and prints
 * each result, event and shown state. Example's one test takes the script path from the "script"
 * system property and hands its lines to Host. Host builds the Expo AppContext on a set-up
 * Activity, registers each module under its definition name and runs their OnCreate. For every
 * line it dispatches a step, idles the main looper and polls AudioHost, so services the app
 * started or bound get their lifecycle calls before the next line. Synchronous functions run on
 * one executor thread; async ones are awaited while the main looper keeps turning.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostShadows.Ime::class, HostShadows.Memory::class])
class Example {
  @Test
  fun run() {
    // A missing or blank property falls back to the demo script, and a relative path resolves
    // against the working directory.
    val script = System.getProperty("script")?.takeIf { it.isNotBlank() } ?: "example/demo.txt"
    Host().run(File(script).readLines())
  }
}

/** The host: Expo's part and the phone's part. */
class Host {
  /**
   * The one Robolectric application that the services, the widget and the system-service shadows
   * all share.
   */
  val app = RuntimeEnvironment.getApplication()
  /**
   * setup() takes the Activity through create, start and resume before the AppContext is built on
   * it.
   */
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val appContext = AppContext(app, activity)
  /**
   * Root view of the activity; each "device focus" step adds a new EditText to it.
   */
  private val content = FrameLayout(activity)
  /**
   * Property initializers run in declaration order before init, so the widget is placed on the
   * launcher before any module's OnCreate runs.
   */
  private val surfaces = SurfacesHost(app)
  /**
   * Creation order is kept, so OnCreate, "leave" and "destroy" reach the modules in the order init
   * lists them; a repeated definition name would replace the earlier entry.
   */
  val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()

  /** The JavaScript thread that synchronous Functions run on. */
  private val js = Executors.newSingleThreadExecutor()
  /**
   * idle() runs what is due now; idleFor() also moves the looper's clock forward.
   */
  private val mainLooper = shadowOf(Looper.getMainLooper())
  /**
   * Registers WAV files with the media shadows before a transcribe call opens them.
   */
  private val whisper = WhisperHost()
  val audio = AudioHost(app)

  /**
   * The content view and the event listener are set before any module exists, so events sent
   * during OnCreate are printed too.
   */
  init {
    activity.setContentView(content)
    // Each module event prints as one line, for example: event Module.name {"key":1}.
    appContext.eventListener = { module, name, body -> say("event $module.$name ${json(body)}") }
    // What reaches the Application from the system, such as a memory warning.
    app.registerComponentCallbacks(object : android.content.ComponentCallbacks2 {
      // Only trim levels are printed; configuration changes and low-memory calls are ignored.
      override fun onTrimMemory(level: Int) = say("app onTrimMemory $level")
      override fun onConfigurationChanged(newConfig: android.content.res.Configuration) = Unit
      @Deprecated("Deprecated in Java") override fun onLowMemory() = Unit
    })
    // Each module gets appContext before its definition is built, and is then registered under the
    // name that definition gives.
    for (module in listOf<Module>(UndertoneSystemModule(), UndertoneWhisperModule(), UndertoneAudioModule())) {
      module.appContext = appContext
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
    // OnCreate runs only after all three are registered; the idle after it runs whatever they
    // posted before the first script line.
    for ((_, pair) in modules) pair.second.onCreate?.invoke()
    mainLooper.idle()
  }

  /**
   * Locking on the Host keeps lines printed from the JS thread, async queues and the main thread
   * from interleaving.
   */
  fun say(line: String) = synchronized(this) { println(line) }

  fun run(lines: List<String>) {
    for (raw in lines) {
      // $CACHE and $FILES name the app's cache and files folders, as the app's JavaScript knows them.
      val line = raw.trim().replace("\$CACHE", app.cacheDir.path).replace("\$FILES", app.filesDir.path)
      // Blank lines and lines starting with # are skipped without idling or polling.
      if (line.isEmpty() || line.startsWith("#")) continue
      step(line)
      // After each step the main looper idles and services are polled, so a bind, start or stop
      // caused by the step takes effect before the next line.
      mainLooper.idle()
      audio.poll()
    }
  }

  fun step(line: String) {
    // Words split on runs of whitespace; a step missing a required word, such as "wait" with no
    // number, throws and ends the run.
    val words = line.split(Regex("\\s+"))
    // Any other first word is a call: "Mod.fn" takes the rest of the line as a JSON array of
    // arguments, or "[]" when nothing follows.
    when (words[0]) {
      "wait" -> pass(words[1].toLong())
      "device" -> device(words.drop(1))
      "show" -> say(show(words[1]))
      "widget" -> surfaces.tap(words.drop(1))?.let(::say)
      "media" -> audio.media(words.drop(1))?.let(::say)
      "swipe" -> audio.swipe()
      "leave" -> each { it.onUserLeavesActivity }
      "destroy" -> each { it.onDestroy }
      "file" -> put(File(words[1]), words[2])
      else -> call(words[0], line.substringAfter(words[0]).trim().ifEmpty { "[]" })
    }
  }

  /**
   * pick chooses one lifecycle hook from each definition; modules that define no such hook are
   * skipped.
   */
  private fun each(pick: (ModuleDefinitionData) -> (() -> Unit)?) {
    for ((_, pair) in modules) pick(pair.second)?.invoke()
  }

  /** Puts a file as the user or the app's JavaScript would: a copy of a file, or SIZE bytes (sparse). */
  fun put(file: File, what: String) {
    file.parentFile?.mkdirs()
    // A numeric second word makes a sparse file of that length ("file $CACHE/a.bin 1000" gives
    // 1000 bytes, none written); any other word is a source path copied over the target.
    val size = what.toLongOrNull()
    if (size != null) java.io.RandomAccessFile(file, "rw").use { it.setLength(size) } else File(what).copyTo(file, true)
  }

  /** Lets time pass: the main looper's clock in 10 ms steps, and as much real time. */
  fun pass(ms: Long) {
    var left = ms
    while (left > 0) {
      // 25 ms passes as steps of 10, 10 and 5: each sleeps real time for background threads, moves
      // the looper clock the same amount and polls services.
      val step = minOf(10L, left)
      Thread.sleep(step)
      mainLooper.idleFor(step, TimeUnit.MILLISECONDS)
      audio.poll()
      left -= step
    }
  }

  /** Calls Module.function as JavaScript would, with a JSON array of arguments. */
  fun call(target: String, argsJson: String) {
    // The target must contain a dot; with none, split gives one element and reading the second
    // throws.
    val (moduleName, functionName) = target.split('.', limit = 2)
    val definition = modules[moduleName]?.second ?: return say("$target ✗ ERR_MODULE 没有这个模块")
    val function = definition.functions[functionName] ?: return say("$target ✗ ERR_FUNCTION 没有这个函数")
    // The arguments must be a JSON array; JSONObject values become Maps and JSON null becomes
    // Kotlin null.
    val args = plain(JSONArray(argsJson)) as List<Any?>
    // The third argument of transcribe is taken as the audio path and registered with the media
    // shadows before the module reads it.
    if (target == "UndertoneWhisper.transcribe") whisper.register(args[2].toString())
    if (function is AsyncFunctionComponent) {
      val promise = object : Promise {
        override fun resolve(value: Any?) = say("$target → ${json(value)}")

        override fun reject(code: String, message: String?, cause: Throwable?) = say("$target ✗ $code $message")
      }
      // call returns at once; the promise above prints the outcome whenever the body resolves or
      // rejects it.
      val done = function.call(appContext, args, promise)
      // The body runs on its queue; the main looper turns meanwhile, as on the phone.
      while (!done.isDone) {
        // Idling on each pass lets work the body posts to the main thread run; if the body never
        // finishes, this loop never ends.
        mainLooper.idle()
        Thread.sleep(1)
      }
      return
    }
    // Synchronous functions run on the single js thread and get() blocks here, so the main looper
    // does not turn while one runs.
    val result = js.submit<Any?> { function.callSync(args) }
    try {
      say("$target → ${json(result.get())}")
    } catch (e: java.util.concurrent.ExecutionException) {
      val cause = e.cause
      // A CodedException prints its code and message; any other failure prints ERR_UNEXPECTED with
      // the exception.
      if (cause is CodedException) say("$target ✗ ${cause.code} ${cause.message}") else say("$target ✗ ERR_UNEXPECTED $cause")
    }
  }

  /** What the phone reports. */
  fun device(words: List<String>) {
    // Each sub-command sets one thing the phone reports; "ram" takes total memory in bytes and
    // "overlay" is on only for the word "on".
    when (words[0]) {
      "abi" -> ShadowBuild.setSupportedAbis(arrayOf(words[1]))
      "ram" -> shadowOf(app.getSystemService(ActivityManager::class.java))
        .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = words[1].toLong() })
      "overlay" -> ShadowSettings.setCanDrawOverlays(words[1] == "on")
      "ime" -> ime(words[1], words.getOrElse(2) { "" })
      "focus" -> {
        val edit = EditText(activity)
        content.addView(edit)
        edit.requestFocus()
        // The shadow's current focus is set as well, so the activity reports this EditText as
        // focused.
        shadowOf(activity).setCurrentFocus(edit)
      }
      "space" -> {
        // Bytes are divided by the shadow's block size, rounding down, so less than one block
        // gives zero; total, free and available are all set to that count.
        val blocks = (words[1].toLong() / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(app.filesDir, blocks, blocks, blocks)
      }
      else -> say("? device ${words.joinToString(" ")}")
    }
  }

  /**
   * Grows with each "device ime" step and is handed whole to the manager each time; the same id
   * added twice appears twice.
   */
  private val imes = ArrayList<InputMethodInfo>()

  private fun ime(id: String, lang: String) {
    val pkg = id.substringBefore('/')
    // "pkg/pkg.Main" keeps the given class; a bare "pkg" gets class "pkg.Ime".
    val cls = id.substringAfter('/', "$pkg.Ime")
    imes.add(HostIme.info(pkg, cls, lang))
    shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(imes)
  }

  /** What the phone shows. */
  fun show(what: String): String = when (what) {
    "haptic" -> {
      // The value of the last haptic constant the decor view performed.
      val done = shadowOf(activity.window.decorView).lastHapticFeedbackPerformed()
      "haptic " + (HapticFeedbackConstants::class.java.fields.firstOrNull {
        // The first public static int field of HapticFeedbackConstants with that value, skipping
        // FLAG_ fields, names it; with no match the raw number prints.
        java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType && !it.name.startsWith("FLAG_") && it.getInt(null) == done
      }?.name ?: done.toString())
    }
    "session", "service" -> audio.show(what)
    "activity" -> "activity " + (shadowOf(app).peekNextStartedActivity()?.let(::describe) ?: "none")
    "widget", "overlay" -> surfaces.show(what)
    else -> "? show $what"
  }

  companion object {
    /** An intent as one line: action, type, data, flags, extras (nested intents too). */
    fun describe(intent: Intent): String {
      // Only parts that are set appear; an intent with none gives an empty string.
      val parts = ArrayList<String>()
      intent.action?.let { parts.add("action=$it") }
      intent.type?.let { parts.add("type=$it") }
      intent.data?.let { parts.add("data=$it") }
      // Flags print in hex, for example 0x10000000.
      if (intent.flags != 0) parts.add("flags=0x" + Integer.toHexString(intent.flags))
      intent.extras?.let { parts.add("extras={" + extras(it) + "}") }
      return parts.joinToString(" ")
    }

    /**
     * Keys are sorted so the line is stable; nested Intents are described recursively inside
     * brackets, other values by toString.
     */
    private fun extras(bundle: Bundle): String = bundle.keySet().sorted().joinToString(", ") { key ->
      @Suppress("DEPRECATION")
      when (val value = bundle.get(key)) {
        is Intent -> "$key=[${describe(value)}]"
        else -> "$key=$value"
      }
    }

    /** org.json values to plain Kotlin ones (Map, List, null). */
    fun plain(value: Any?): Any? = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      // JSONObject.NULL must become null so modules receive a real null argument.
      JSONObject.NULL -> null
      else -> value
    }

    fun json(value: Any?): String = when (value) {
      // Unit prints as null too, so a function that returns nothing shows "→ null".
      null, Unit -> "null"
      is String -> JSONObject.quote(value)
      is Map<*, *> -> value.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + json(it.value) }
      is List<*> -> value.joinToString(",", "[", "]") { json(it) }
      is DoubleArray -> value.toList().let(::json)
      is Number -> JSONObject.numberToString(value)
      else -> value.toString()
    }
  }
}

/** The phone's input methods: one enabled IME with a subtype in the given language. */
object HostIme {
  /**
   * Builds the InputMethodInfo that "device ime" adds to the enabled list.
   */
  fun info(pkg: String, cls: String, lang: String): InputMethodInfo {
    val resolve = android.content.pm.ResolveInfo().apply {
      serviceInfo = android.content.pm.ServiceInfo().apply {
        packageName = pkg
        name = cls
        applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg }
      }
    }
    // An empty language gives no subtypes; "en-US" becomes language tag "en-US" and subtype locale
    // "en_US".
    val subtypes = if (lang.isEmpty()) emptyList() else listOf(
      android.view.inputmethod.InputMethodSubtype.InputMethodSubtypeBuilder()
        .setLanguageTag(lang).setSubtypeLocale(lang.replace('-', '_')).setSubtypeMode("keyboard").build(),
    )
    return InputMethodInfo(resolve, false, null, subtypes, 0, false)
  }
}
