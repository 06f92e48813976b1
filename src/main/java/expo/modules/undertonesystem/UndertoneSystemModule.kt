/*
 * Backs an Expo native module named UndertoneSystem that JavaScript calls for haptic feedback, a
 * memory reading, a simulated low-memory callback, fixed "no translation" answers, Japanese
 * keyboard detection and hinting, and sharing of app-private files. Keyboard hinting keeps shared
 * state in preferJapanese, focusListener and focusOwner, and detachFocusListener always resets the
 * last two together. The installed listener reads preferJapanese at each focus change, so a later
 * call changes its behaviour without reinstalling it. Sharing runs from path normalisation through
 * a canonical-path check against cacheDir and filesDir, then MIME choice and a FileProvider URI,
 * to a chooser intent.
 */
package expo.modules.undertonesystem

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ComponentCallbacks2
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.LocaleList
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import android.widget.EditText
import androidx.core.content.FileProvider
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.lang.ref.WeakReference

// Expo 模块：触感反馈、系统翻译不可用、是否有日语键盘。
class UndertoneSystemModule : Module() {
    private companion object {
        const val TAG = "UndertoneSystem"

        /**
         * japaneseName matches these as lowercase substrings of an input method id, and any single
         * hit counts.
         */
        val JAPANESE_IME_HINTS = listOf("japanese", "simeji", "atok", "wnn", "mozc")
    }

    /**
     * Posting to the decor view's queue runs the feedback on that view's thread whatever queue the
     * caller used; with no current activity or window the call does nothing.
     */
    private fun haptic(type: Int) {
        val activity = appContext.currentActivity
        val view = activity?.window?.decorView ?: return

        view.post {
            view.performHapticFeedback(type)
        }
    }

    // preferJapanese 为 true 时，给获得焦点的 EditText 设置 imeHintLocales=ja-JP。
    // 失焦后不主动清除。
    private var preferJapanese: Boolean = false
    /**
     * Set only after a successful registration and cleared in detachFocusListener, so it is the
     * exact instance that removal needs.
     */
    private var focusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null
    /**
     * Weak so the module does not keep a finished activity alive; once collected, get() returns
     * null, which preferJapaneseKeyboard treats as a different activity and reinstalls.
     */
    private var focusOwner: WeakReference<Activity>? = null

    /**
     * on=true requests ja-JP and on=false requests null; LocaleList equality means re-focusing a
     * field already hinted with ja-JP returns before restartInput.
     */
    private fun hint(edit: EditText, on: Boolean) {
        val locales = if (on) LocaleList.forLanguageTags("ja-JP") else null
        // 避免无意义地重设导致输入法整体重启
        if (edit.imeHintLocales == locales) {
            return
        }

        edit.imeHintLocales = locales

        // restartInput 让输入法应用新的 hint
        val manager = edit.context.getSystemService(InputMethodManager::class.java)
        manager?.restartInput(edit)
    }

    /**
     * Removal is attempted only while the owning activity is reachable and its observer is alive,
     * but both fields are reset either way so the next install starts clean.
     */
    private fun detachFocusListener() {
        val listener = focusListener ?: return
        val activity = focusOwner?.get()
        val observer = activity?.window?.decorView?.viewTreeObserver
        if (observer != null && observer.isAlive) {
            observer.removeOnGlobalFocusChangeListener(listener)
        }

        focusListener = null
        focusOwner = null
    }

    private fun getContext() = appContext.reactContext?.applicationContext!!

    private fun noTranslation(): List<String> {
        throw TranslationUnavailableException()
    }

    /**
     * For example, an id containing "Mozc" lowercases to contain "mozc" and returns true.
     */
    private fun japaneseName(id: String): Boolean {
        val lower = id.lowercase()
        return JAPANESE_IME_HINTS.any { lower.contains(it) }
    }

    /**
     * Either string starting with "ja" is enough; a subtype with locale "ja_JP" matches even when
     * its language tag is empty.
     */
    private fun japanese(sub: InputMethodSubtype): Boolean {
        val locale = sub.locale
        val tag = sub.languageTag

        return tag.startsWith("ja") || locale.startsWith("ja")
    }

    // 按扩展名猜 MIME（txt→text/plain，png→image/png）。
    private fun guessMime(name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "txt" -> "text/plain"
            "csv" -> "text/plain"
            "tsv" -> "text/plain"
            "srt" -> "text/plain"
            "vtt" -> "text/plain"
            "json" -> "application/json"
            "xml" -> "application/xml"
            "opml" -> "application/xml"
            "zip" -> "application/zip"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            else -> "*/*"
        }
    }

    // 把应用内受控目录下的文件交给系统分享（FileProvider content:// + ACTION_SEND）。
    // 拒绝目录外路径，未指定类型时由扩展名推断。
    private fun shareLocalFile(rawPath: String, explicitMime: String?): Boolean {
        val context = getContext()

        // 归一化：允许 file:// URI 或普通绝对路径，统一交给 File 处理
        val raw = if (rawPath.startsWith("file://")) {
            Uri.parse(rawPath).path
        }
        else {
            rawPath
        }

        if (raw.isNullOrEmpty()) {
            return false
        }

        val file = try {
            // Canonicalising resolves ".." and symlinks before the root check, so
            // "cache/../elsewhere" is judged by where it really points; an I/O failure returns
            // false.
            File(raw).canonicalFile
        }
        catch (e: Exception) {
            return false
        }

        if (!file.isFile) {
            return false
        }

        // 仅允许应用沙盒目录（cacheDir / filesDir）内的文件，防止外部路径被分享。
        val allowedRoots = listOf(
            context.cacheDir.canonicalPath,
            context.filesDir.canonicalPath
        )
        // Appending the separator stops a sibling such as ".../files2/a.txt" from matching the
        // root ".../files".
        val underAllowed = allowedRoots.any { root ->
            file.path == root || file.path.startsWith(root + File.separator)
        }

        if (!underAllowed) {
            Log.w(TAG, "[Undertone] 拒绝分享应用目录外的文件：${file.name}")

            return false
        }

        // 未传或为空白时按扩展名推断。
        val type = explicitMime.takeUnless { it.isNullOrBlank() } ?: guessMime(file.name)

        return try {
            // FileProvider 授权；authority 跟包名走。
            val uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".undertone.fileprovider",
                file
            )

            val send = Intent(Intent.ACTION_SEND).apply {
                this.type = type
                putExtra(Intent.EXTRA_STREAM, uri)

                // Putting the same URI in ClipData lets the read-grant flag cover it as well as
                // the EXTRA_STREAM value.
                clipData = ClipData.newRawUri("", uri)

                // 仅读权限授给选中的分享目标
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // A null title leaves the chooser with the system's default title.
            val chooser = Intent.createChooser(send, null)
            val activity = appContext.currentActivity

            // 优先用当前可用的 Activity 启动，否则回落到 context 并附 NEW_TASK。
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                activity.startActivity(chooser)
            }
            else {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
            }

            true
        }
        catch (e: Exception) {
            // Any failure from FileProvider or startActivity ends here, so JavaScript only ever
            // sees false.
            Log.w(TAG, "[Undertone] 分享文件失败：" + e.message)
            false
        }
    }

    override fun definition() = ModuleDefinition {
        Name("UndertoneSystem")

        // 应用 PSS（字节）；取不到时抛 MemoryFootprintException。
        Function("memoryFootprint") {
            val info = Debug.MemoryInfo()
            Debug.getMemoryInfo(info)
            // totalPss is in kilobytes; 150000 KB becomes 153600000.0 bytes, returned as a Double.
            val pssKb = info.totalPss

            if (pssKb <= 0) {
                throw MemoryFootprintException()
            }

            pssKb * 1024.0
        }

        // 向 Application 派发 TRIM_MEMORY_COMPLETE，模拟系统内存告警。
        AsyncFunction("simulateMemoryWarning") {
            // If the application context is not an Application the cast yields null and nothing is
            // dispatched; the promise resolves with null either way.
            val application = getContext() as? Application
            application?.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            null
        }.runOnQueue(Queues.MAIN)

        // 轻触反馈（CONTEXT_CLICK）。
        Function("impactLight") {
            haptic(HapticFeedbackConstants.CONTEXT_CLICK)
        }

        // 错误反馈：Android 11+ 用 REJECT，否则 LONG_PRESS。
        Function("impactError") {
            haptic(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) HapticFeedbackConstants.REJECT
                else HapticFeedbackConstants.LONG_PRESS
            )
        }

        // 无系统翻译：始终抛 TranslationUnavailableException。
        AsyncFunction("translate") { _: List<String>, _: String, _: String -> noTranslation() }

        // 始终返回 "unsupported"。
        AsyncFunction("translationStatus") { _: String, _: String -> "unsupported" }

        // 不支持预下载，直接返回 false。
        AsyncFunction("prepareTranslation") { _: String, _: String ->
            false
        }

        // 系统是否装了任一日语键盘：枚举 enabled 输入法，命中日语子类型即 true。
        AsyncFunction("hasJapaneseKeyboard") {
            val context = getContext()
            val manager = context.getSystemService(InputMethodManager::class.java)
                ?: return@AsyncFunction false

            // any() stops at the first match; passing true to the subtype query also counts
            // implicitly enabled subtypes, so an IME with no explicit subtype choice can still
            // match.
            manager.enabledInputMethodList.any { info ->
                // 名字命中日语 IME（Simeji/Atok/WNN/Mozc 等）直接算有；
                // 否则看 Subtype 的语言是否以 ja 开头。
                japaneseName(info.id) || manager.getEnabledInputMethodSubtypeList(info, true)
                    .any { sub ->
                        japanese(sub)
                    }
            }
        }.runOnQueue(Queues.MAIN)

        // 用户偏好日语时给聚焦的输入框设 imeHintLocales=ja-JP；false 时清掉 hint。
        AsyncFunction("preferJapaneseKeyboard") { on: Boolean ->
            preferJapanese = on
            // preferJapanese is stored first, so an installed listener already uses the new value
            // even when no activity is available.
            val activity = appContext.currentActivity

            // When on is true but no activity exists, control takes the else branch and only
            // detaches; it cannot clear a hint without an activity.
            if (on && activity != null) {
                // 仅在 listener 不存在，或监听的 Activity 已死/换了时才重装。
                if (focusListener == null || focusOwner?.get() != activity) {
                    detachFocusListener()

                    // The window can be null for an activity that has no window yet; then no
                    // listener is installed, but the current focus is still hinted below.
                    val observer = activity.window?.decorView?.viewTreeObserver

                    if (observer != null && observer.isAlive) {
                        val listener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
                            if (newFocus is EditText) {
                                hint(newFocus, preferJapanese)
                            }
                        }

                        observer.addOnGlobalFocusChangeListener(listener)
                        focusListener = listener
                        focusOwner = WeakReference(activity)
                    }
                }

                // 立刻给当前已聚焦的输入框打 hint（用户可能已在输入框里，没新聚焦事件）
                val edit = activity.currentFocus

                if (edit is EditText) {
                    hint(edit, true)
                }
            }
            else {
                // Detaching first means later focus changes no longer set any hint; fields already
                // hinted keep ja-JP until hinted again.
                detachFocusListener()

                val edit = activity?.currentFocus

                if (edit is EditText) {
                    // 设为 null 即“无 hint”，让系统走默认
                    hint(edit, false)
                }
            }
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("shareFile") { rawPath: String, explicitMime: String? ->
            shareLocalFile(rawPath, explicitMime)
        }

        // With a decor view available the detach is posted to that view's thread, where the
        // observer is used; otherwise it runs immediately on the calling thread.
        OnDestroy {
            val decorView = appContext.currentActivity?.window?.decorView

            if (decorView != null) {
                decorView.post {
                    detachFocusListener()
                }
            }
            else {
                detachFocusListener()
            }
        }
    }
}
