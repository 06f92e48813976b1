/*
 * Plays one audio episode through ExoPlayer and keeps a sorted list of cue start times (begins) in
 * step with playback, reporting cue changes, seek landings and periodic time to JS as events. Most
 * calls either run on Queues.MAIN or post to the main handler, so player, seek, swap and cue state
 * is changed from one thread. load builds the player and parks its promise in pendingLoad until
 * the load settles; every seek goes through seekTo, which keeps at most one SeekWait and settles
 * its callback on landing, on replacement or after a timeout. switchTo prepares a muted second
 * player, spareReady seeks it to the live position, and takeOver moves it into exo, the session
 * and the cue boundaries. ensureService, dropService and surfaces keep the media session, the
 * playback service binding, the widget board and the floating lyrics in line with nowPlaying and
 * currentIndex.
 */
package expo.modules.undertoneaudio

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.PlayerMessage
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.mp3.Mp3Extractor
import androidx.media3.session.MediaSession
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * 霞光的本地播放。
 *
 * - 用 ExoPlayer 出声、给时间和状态。
 * - `load(uri, beginsMs)`：建播放器、记下各码点的起点，不出声。
 * - `seek(ms)` / `play()`：原地用 `seekTo` 跳走、接着播，不在这儿建新播放器。
 * - `switchTo(uri, beginsMs)`：用另一个播放器预读本机文件；按当前的播放位置
 *   seek 过去后切换上来。
 */
class UndertoneAudioModule : Module(), CuePlayer.Host {
    /**
     * Async functions that must settle a promise run on Queues.MAIN, while the fire-and-forget
     * functions post their work to main and return at once.
     */
    override fun definition() = ModuleDefinition {
        Name("UndertoneAudio")

        Events(
            "onCueChange",
            "onSeekDone",
            "onCalibrationBeep",
            "onTime",
            "onRemoteCommand",
            "onFloatingChange",
        )

        // Only the begin field of each record is kept; the promise is not settled here but parked
        // in pendingLoad by load.
        AsyncFunction("load") { uri: String, beginsMs: List<CueTimeRecord>, promise: Promise ->
            load(uri, beginsMs.map { it.begin }.toDoubleArray(), promise)
        }.runOnQueue(Queues.MAIN)

        AsyncFunction("switchTo") { uri: String, beginsMs: List<CueTimeRecord>, promise: Promise ->
            switchTo(uri, beginsMs.map { it.begin }.toDoubleArray(), promise)
        }.runOnQueue(Queues.MAIN)

        // The array is built on the calling thread, and only the state change is posted to main.
        Function("setCues") { beginsMs: List<CueTimeRecord> ->
            val begins = beginsMs.map { it.begin }.toDoubleArray()
            main.post { setCues(begins) }
        }

        Function("play") { main.post { play() } }

        Function("pause") { main.post { exo?.pause() } }

        // 按当前播放位置反查所在码点，跳回它的起点。
        Function("replayCue") {
            // The timestamp is taken before posting, so requestedAt in onSeekDone marks when JS
            // asked, not when main got to it.
            val now = nowMs()
            main.post { replayCue(now) }
        }

        // 跳到第 index 个码点（0 起）的起点。
        Function("seekToCue") { index: Int ->
            val now = nowMs()
            main.post { seekToCue(index, now) }
        }

        Function("playCalibrationBeep") { main.post { playBeep() } }

        // The promise resolves through the SeekWait callback: on landing, when a newer seek
        // replaces it, on unload, or after SEEK_WAIT_MS.
        AsyncFunction("seek") { ms: Double, promise: Promise ->
            seekMs(ms, nowMs(), promise)
        }.runOnQueue(Queues.MAIN)

        // When a player exists, the result is the map built by status(), which is frozen to
        // swapHold during a switch.
        AsyncFunction("getStatus") { status() }.runOnQueue(Queues.MAIN)

        // 媒体会话的元数据。
        Function("setNowPlaying") { info: NowPlayingRecord -> main.post { setNowPlaying(info) } }
        Function("clearNowPlaying") { main.post { clearNowPlaying() } }

        Function("setRate") { ratio: Double -> main.post { setRate(ratio.toFloat()) } }

        // 按码点对齐的第二行文字。
        Function("setCueSubs") { subs: List<String> ->
            main.post {
                // The new subs feed the session metadata, the widget board and the floating
                // window, so all three are refreshed.
                cueSubs = subs
                cuePlayer?.refresh()
                surfaces()
            }
        }

        // 桌面歌词。
        Function("getFloating") { floating.state(getContext()) }
        // floating.state runs on the calling thread and its result goes back to JS; surfaces is
        // posted, so it runs after that.
        Function("setFloating") { on: Boolean ->
            val ctx = getContext()
            main.post { surfaces() }
            floating.state(ctx, on)
        }

        // This does nothing until OnCreate has captured an application context.
        OnUserLeavesActivity { appCtx?.let { main.post(UserLeavingRunnable(this@UndertoneAudioModule, it)) } }

        OnCreate {
            // The application context is stored so that main-thread work such as surfaces and
            // emitFloating can run without the React context.
            appContext.reactContext?.applicationContext?.let { ctx ->
                appCtx = ctx
                LyricsBoard.setHandler(widgetHandler)
                main.post { LyricsBoard.stop(ctx) }
            }
        }

        OnDestroy {
            // unload releases the player first; releaseSession then detaches the session from the
            // service and releases it; then the beep, the floating window and the board handler.
            main.post(ReleaseRunnable(this@UndertoneAudioModule))
        }
    }

    /**
     * Every posted call and timer in this class goes through this handler, which keeps all state
     * changes on the main looper.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * This is the player in the foreground; null means nothing is loaded, and most calls then
     * return early.
     */
    internal var exo: ExoPlayer? = null
    internal var beep: CalibrationBeep? = null
    internal var cuePlayer: CuePlayer? = null
    /**
     * This is set by load before prepare and cleared once the load is resolved or rejected; while
     * it is set, switchTo is refused and setCues skips placing boundaries.
     */
    internal var pendingLoad: Promise? = null
    /**
     * This is the switch in progress. Callbacks compare it by identity, so a timeout or ready
     * event from a cancelled or finished swap returns without acting.
     */
    internal var swap: Swap? = null

    // 在途 seek：同一时刻只留一记，新的来了先把旧的回执了结；onSeekDone 只在它落地时发。
    class SeekWait(
        val targetMs: Long,
        val requestedAt: Double,
        val done: (() -> Unit)?,
    )
    /**
     * This is replaced only in seekTo and cleared by finishSeek, the seekTo timer or unload. Each
     * of these calls done once as it lets the wait go.
     */
    private var seekWait: SeekWait? = null

    internal var appCtx: Context? = null

    /**
     * This is non-null while this module holds a binding to the playback service; dropService
     * unbinds it through the stored context.
     */
    private var hold: Hold? = null
    /**
     * This is the session that releaseSession will release. The companion's session may point to
     * the same object.
     */
    private var ownedSession: MediaSession? = null

    /** 播放中定时同步码点、按间隔发 onTime。 */
    private var ticking = false
    /**
     * This holds the uptime of the last onTime event. Any emitTime call resets it, so the ticker
     * sends onTime at most once per TIME_EVERY_MS.
     */
    private var lastTimeAt = 0L
    /**
     * It re-posts itself every TICK_MS (40 ms). Since 500 / 40 = 12.5, onTime goes out on about
     * every 13th tick, roughly 520 ms apart, while cue syncing runs on every tick.
     */
    private val ticker =
        object : Runnable {
            override fun run() {
                // Checking the flag ends the chain even if a run was already queued when
                // updateTicker or unload removed the callbacks.
                if (!ticking) return
                syncCueIndex()
                if (SystemClock.uptimeMillis() - lastTimeAt >= TIME_EVERY_MS) emitTime()
                main.postDelayed(this, TICK_MS)
            }
        }

    /**
     * These are cue start times in ms. cueIndex runs a binary search on them, so they must be in
     * ascending order.
     */
    private var begins = DoubleArray(0)
    /**
     * -1 means no cue has been reported yet, so the next syncCueIndex always sends onCueChange.
     */
    private var currentIndex = -1
    internal var cueSubs: List<String> = emptyList()
    /**
     * The rate outlives loads and swaps and is applied to every new player.
     */
    private var rate = 1f
    private var nowPlaying: NowPlayingRecord? = null
    private var playerListener: Player.Listener? = null
    private var boundaries: List<PlayerMessage> = emptyList()

    /**
     * unload first rejects any earlier pending load, cancels a swap and releases the old player,
     * so a failed parse below leaves no player behind.
     */
    private fun load(uri: String, newBegins: DoubleArray, promise: Promise) {
        unload()
        val parsed = parseUri(uri)
        if (parsed == null) {
            // With no player left, the shared session is detached from the service before the
            // promise is rejected.
            dropService(session)
            promise.reject("ERR_UNDERTONE_AUDIO_URI", "音频地址不对：$uri", null)
            return
        }
        begins = newBegins
        currentIndex = -1
        // parseUri turns absolute paths into file: URIs, so both forms of local path get local
        // wake mode and MP3 index seeking.
        val player = buildPlayer(local = parsed.scheme == "file").also { exo = it }
        player.setMediaItem(MediaItem.fromUri(parsed))
        player.setPlaybackSpeed(rate)
        attach(player)
        // The beep is created once and kept across loads.
        if (beep == null) beep = CalibrationBeep()
        // The promise is parked before prepare() so that a ready or error callback can find it.
        pendingLoad = promise
        player.prepare()
    }

    /** 挂上播放器的事件，并把会话的播放器换成这一个（没有会话时新建）。 */
    private fun attach(player: ExoPlayer) {
        // The listener is stored so that unload and takeOver can remove exactly this instance.
        val listener = ModulePlayerListener(player, this)
        player.addListener(listener)
        playerListener = listener
        val cue = CuePlayer(player, this).also { cuePlayer = it }
        // The session this module built comes first; otherwise the companion's shared session is
        // adopted.
        val owned = ownedSession ?: session
        // With no session yet, one is built around the CuePlayer wrapper, so lock-screen controls
        // drive it and not the raw player, and it is handed to the service if that is running.
        if (owned == null) {
            val builder = MediaSession.Builder(getContext(), cue).setId("undertone")
            sessionActivity()?.let { builder.setSessionActivity(it) }
            val built = builder.build()
            ownedSession = built
            session = built
            service?.attachSession(built)
        } else {
            // Adopting the session means releaseSession will later release it too.
            ownedSession = owned
            owned.setPlayer(cue)
        }
    }

    private fun listenerFor(player: ExoPlayer): Player.Listener =
        object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (player !== exo) return
                updateTicker()
                emitTime()
                surfaces()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (player !== exo || playbackState != Player.STATE_READY) return
                val pending = pendingLoad
                if (pending != null) {
                    pendingLoad = null
                    addBoundaries(player)
                    syncCueIndex()
                    pending.resolve(null)
                }
                finishSeek()
            }

            override fun onPlayerError(error: PlaybackException) {
                if (player !== exo) return
                val pending = pendingLoad ?: return
                pendingLoad = null
                pending.reject(
                    "ERR_UNDERTONE_AUDIO_LOAD",
                    "这个文件放不了（可能坏了或编码不支持）",
                    error,
                )
                unload()
            }
        }

    /** 每个码点起点埋一条播放器消息，在主线程上触发码点同步，不依赖 ticker。 */
    internal fun addBoundaries(player: ExoPlayer) {
        // Old messages are cancelled first so that boundaries from a previous begins list or a
        // replaced player never fire.
        clearBoundaries()
        if (begins.isEmpty()) return
        boundaries =
            begins.map { beginMs ->
                player.createMessage { _, _ ->
                    if (player === exo && player.playWhenReady) syncCueIndex(slackMs = 25.0)
                }
                    .setLooper(Looper.getMainLooper())
                    .setPosition(beginMs.roundToLong())
                    .setDeleteAfterDelivery(false)
                    .send()
            }
    }

    private fun clearBoundaries() {
        boundaries.forEach { it.cancel() }
        boundaries = emptyList()
    }

    private fun buildPlayer(local: Boolean): ExoPlayer {
        // Constant-bitrate seeking lets files without a seek table still seek, as an estimate.
        val extractors = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
        // For local MP3 files, index seeking builds a seek index from the file, which gives exact
        // positions.
        if (local) extractors.setMp3ExtractorFlags(Mp3Extractor.FLAG_ENABLE_INDEX_SEEKING)
        val audio = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .setUsage(C.USAGE_MEDIA)
            .build()
        return ExoPlayer.Builder(getContext())
            .setMediaSourceFactory(DefaultMediaSourceFactory(getContext(), extractors))
            .setAudioAttributes(audio, true)
            .setHandleAudioBecomingNoisy(true)
            .setSeekParameters(SeekParameters.EXACT)
            .setWakeMode(if (local) C.WAKE_MODE_LOCAL else C.WAKE_MODE_NETWORK)
            .build()
    }

    internal fun play() {
        val player = exo ?: return
        val duration = player.duration
        // 已经播完 / 正好到头就从头开始。
        if (player.playbackState == Player.STATE_ENDED ||
            duration != C.TIME_UNSET && player.currentPosition >= duration - 50
        ) {
            // Restarting counts as a normal seek with no callback. With a duration of 300000 and a
            // position of 299960, the 50 ms window treats the episode as finished.
            seekTo(player, 0, nowMs(), null)
        }
        player.play()
        syncCueIndex()
        // This binds the service only if a session and nowPlaying are both present.
        ensureService()
    }

    internal fun playBeep() {
        val b = beep
        if (b == null) {
            sendEvent(
                "onCalibrationBeep",
                mapOf("prepared" to false, "played" to false, "playMs" to 0.0),
            )
            return
        }
        // prepared is read before b.play(), so the event reports the state the beep was in when it
        // was asked to play.
        val prepared = b.prepared
        val pair = b.play()
        sendEvent(
            "onCalibrationBeep",
            mapOf(
                "prepared" to prepared,
                "played" to pair.first,
                "playMs" to pair.second.toDouble(),
            ),
        )
    }

    /** 预读的播放器已就绪：跳到当前播放位置，落地后再接管。 */
    internal fun spareReady(pending: Swap) {
        if (swap !== pending) return
        val oldPlayer = exo
        if (oldPlayer == null) {
            cancelSwap("在放的那一集没了")
            return
        }
        val player = pending.player
        // The prepare listener is removed because the seek below sends the player through READY
        // again, which would otherwise call spareReady a second time.
        pending.listener?.let { player.removeListener(it) }

        val position = oldPlayer.currentPosition
        val wasPlaying = playingOf(oldPlayer)
        val duration = player.duration
        // Example: the spare file is 1800000 ms long and the live position is 1805000, so the swap
        // is cancelled rather than sought past its end.
        if (duration != C.TIME_UNSET && duration > 0 && position >= duration) {
            cancelSwap("手机里的文件比当前播放位置短")
            return
        }
        // From here until takeOver or cancelSwap, status() reports this frozen position and play
        // state.
        swapHold = position.toDouble() to wasPlaying
        player.setPlaybackSpeed(rate)
        val sought = SpareSeekedListener(player, this, pending, wasPlaying)
        pending.listener = sought
        player.addListener(sought)
        player.seekTo(position)
        // The same SEEK_WAIT_MS bound applies to the spare's seek; the check skips the cancel if
        // this swap has already finished or been replaced.
        main.postDelayed({ if (swap === pending) cancelSwap("切到本地文件超时") }, SEEK_WAIT_MS)
    }

    /** 新播放器换下旧的，接上音量、码点和播放状态。 */
    internal fun takeOver(pending: Swap, playing: Boolean) {
        if (swap !== pending) return
        swap = null
        val oldPlayer = exo
        val player = pending.player
        if (oldPlayer != null) {
            // The module listener comes off the old player before the pause, so that pause raises
            // no module callbacks.
            playerListener?.let { oldPlayer.removeListener(it) }
            oldPlayer.pause()
        }
        // The spare was prepared at volume 0; it takes the old player's volume, or 1 if there was
        // none.
        player.volume = oldPlayer?.volume ?: 1f
        exo = player
        attach(player)
        // The old player is released only after attach has moved the session onto the new player.
        oldPlayer?.release()
        begins = pending.begins
        // Resetting to -1 makes the syncCueIndex below send onCueChange for the new cue list.
        currentIndex = -1
        addBoundaries(player)
        // swapHold is cleared before syncing and emitting, so onTime carries the new player's real
        // status.
        swapHold = null
        syncCueIndex()
        if (playing) player.play()
        updateTicker()
        emitTime()
        pending.promise.resolve(null)
    }

    /**
     * Every seek path funnels through here; requestedAt is echoed back in onSeekDone so JS can
     * measure latency.
     */
    private fun seekTo(player: ExoPlayer, ms: Long, requestedAt: Double, done: (() -> Unit)?) {
        seekWait?.done?.invoke() // 旧的就地了结：promise / remote 回执都不会悬着
        val wait = SeekWait(ms, requestedAt, done)
        seekWait = wait
        player.seekTo(ms)
        // 迟迟没落地时也把回执了结。
        main.postDelayed(
            {
                // If a newer seek or a landing has replaced or cleared seekWait, this timer does
                // nothing, so each done runs at most once.
                if (seekWait === wait) {
                    seekWait = null
                    wait.done?.invoke()
                }
            },
            SEEK_WAIT_MS,
        )
    }

    /**
     * This runs when the player reaches READY. With no wait in flight it returns at once, so it
     * can be called on every ready state.
     */
    internal fun finishSeek() {
        val wait = seekWait ?: return
        val player = exo ?: return
        seekWait = null
        val landing = landingOf(player, wait)
        sendEvent(
            "onSeekDone",
            mapOf(
                "requestedAt" to wait.requestedAt,
                "doneAt" to nowMs(),
                "position" to landing,
            ),
        )
        // Cue syncing uses the reported landing, not the raw position, so a seek to a cue start
        // selects that cue.
        syncCueIndex(landing)
        cuePlayer?.refresh()
        // done runs after onSeekDone is sent, so a seek promise resolves after the event.
        wait.done?.invoke()
    }

    /** 播放中刚越过目标不足 LANDING_SLACK_MS 时，按目标位置报落点。 */
    private fun landingOf(player: ExoPlayer, wait: SeekWait): Double {
        val measured = player.currentPosition
        val lead = measured - wait.targetMs
        // Example: target 60000, measured 60040 while playing, gives a lead of 40, so 60000 is
        // reported; measured 60150, or any position before the target, is reported as measured.
        return if (player.isPlaying && lead in 0 until LANDING_SLACK_MS) wait.targetMs.toDouble() else measured.toDouble()
    }

    /**
     * With a session, only that session is detached from the service; with none, the service is
     * asked to stop itself. In both cases the binding is then released.
     */
    internal fun dropService(current: MediaSession?) {
        val running = service
        service = null
        if (running != null) {
            if (current != null) running.detachSession(current) else running.stopSelf()
        }

        val held = hold ?: return
        hold = null
        try {
            held.context.unbindService(held.connection)
        } catch (e: Exception) {
            Log.w(TAG, "[Undertone] 媒体服务没解绑：${e.message}")
        }
    }

    /** 有会话、有在放的内容时，把会话交给播放服务并绑住它。 */
    internal fun ensureService() {
        val current = session ?: return
        if (nowPlaying == null) return
        service?.attachSession(current)
        // The binding is made once. Its callbacks do nothing: BIND_AUTO_CREATE keeps the service
        // alive while bound, and the service reference is read from the companion field.
        if (hold != null) return
        val connection =
            object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) = Unit

                override fun onServiceDisconnected(name: ComponentName?) = Unit
            }
        try {
            val context = getContext()
            val intent = Intent(context, UndertonePlaybackService::class.java)
                .setAction(UndertonePlaybackService.ACTION_HOLD)
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                hold = Hold(context, connection)
                return
            }
            // A bind that returns false is still unbound, as Android requires.
            context.unbindService(connection)
            Log.w(TAG, "[Undertone] 媒体服务绑不上")
        } catch (e: Exception) {
            Log.w(TAG, "[Undertone] 媒体服务没起来：${e.message}")
        }
    }

    /**
     * Only a session this module built is released, and the service is detached only if that
     * session is still the shared one.
     */
    internal fun releaseSession() {
        val owned = ownedSession ?: return
        ownedSession = null
        if (session === owned) {
            session = null
            dropService(owned)
        }
        owned.release()
    }

    private fun switchTo(uri: String, newBegins: DoubleArray, promise: Promise) {
        val newUri = parseUri(uri)
        // Switching needs a live player, a finished load, and a URI that parses with the file
        // scheme (absolute paths count).
        if (exo == null || pendingLoad != null || newUri == null || newUri.scheme != "file") {
            promise.reject(
                "ERR_UNDERTONE_AUDIO_SWITCH",
                "现在换不了：没有在放的一集，或者给的不是本机文件",
                null,
            )
            return
        }
        // Any earlier swap is rejected and its player released before the new spare is built.
        cancelSwap("又要换一次")
        // 静音预读，就绪后由 spareReady 接着处理。
        val player = buildPlayer(local = true).also {
            it.volume = 0f
            it.setMediaItem(MediaItem.fromUri(newUri))
        }
        val entry = Swap(player, newBegins, promise, null)
        val listener =
            object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        // The call is posted, so spareReady runs on main after this callback has
                        // returned.
                        Player.STATE_READY -> main.post { spareReady(entry) }
                        Player.STATE_ENDED -> cancelSwap("手机里的文件比前台媒体短")
                        else -> Unit
                    }
                }

                override fun onPlayerError(error: PlaybackException) = cancelSwap("手机里的文件打不开")
            }
        entry.listener = listener
        player.addListener(listener)
        swap = entry
        player.prepare()
    }

    internal fun cancelSwap(reason: String) {
        // With nothing pending this is a no-op, so unload and switchTo can call it
        // unconditionally. The foreground player is never touched.
        val pending = swap ?: return
        swap = null
        swapHold = null
        pending.listener?.let { pending.player.removeListener(it) }
        pending.player.release()
        pending.promise.reject(
            "ERR_UNDERTONE_AUDIO_SWITCH",
            "没换成手机里的文件，照旧在线放（$reason）",
            null,
        )
    }

    /**
     * Widget and board commands reach remote() through this reference set in OnCreate.
     */
    internal val widgetHandler: (String) -> Boolean = ::remote

    /** 按绝对毫秒跳转，位置钳在 0 与时长之间。 */
    private fun seekMs(ms: Double, requestedAt: Double, promise: Promise) {
        val player = exo
        if (player == null) {
            promise.reject("ERR_UNDERTONE_AUDIO_NOT_LOADED", "还没载入音频，跳不了", null)
            return
        }
        // NaN, infinity and negative values become 0. For example, -500 becomes 0, and 9e9 with a
        // duration of 600000 becomes 600000.
        val position = max(ms.takeIf { it.isFinite() } ?: 0.0, 0.0)
        val safePosition =
            player.duration.takeIf { it > 0 }?.let { min(position, it.toDouble()) }
                ?: position
        seekTo(player, safePosition.roundToLong(), requestedAt, done = { promise.resolve(null) })
    }

    internal fun replayCue(requestedAt: Double) {
        val player = exo ?: return
        if (begins.isEmpty()) return
        // No slack is added here. With begins [0, 5000, 9000] and a position of 7200, index 1 is
        // chosen and the seek goes to 5000.
        val index = cueIndex(player.currentPosition.toDouble())
        seekTo(player, begins[index].roundToLong(), requestedAt, done = null)
        // Replaying also starts playback if it was paused.
        if (!player.playWhenReady) player.play()
    }

    internal fun seekToCue(index: Int, requestedAt: Double) {
        val player = exo ?: return
        // An out-of-range index is ignored without an error.
        if (index < 0 || index >= begins.size) return
        seekTo(player, begins[index].roundToLong(), requestedAt, done = null)
    }

    internal fun setCues(newBegins: DoubleArray) {
        val player = exo ?: return
        begins = newBegins
        currentIndex = -1
        // While a load is pending, no boundaries are placed for the new list.
        if (pendingLoad == null) {
            addBoundaries(player)
            syncCueIndex()
        }
        cuePlayer?.refresh()
        surfaces()
    }

    internal fun setNowPlaying(info: NowPlayingRecord) {
        // Setting this is what lets ensureService hand the session to the playback service.
        nowPlaying = info
        cuePlayer?.refresh()
        ensureService()
        surfaces()
    }

    internal fun clearNowPlaying() {
        nowPlaying = null
        cuePlayer?.refresh()
        // The session is detached from the service. With nowPlaying null, surfaces then stops the
        // board and blanks the floating window.
        dropService(session)
        surfaces()
    }

    internal fun setRate(value: Float) {
        // Example: 3.0 is clamped to 2.5 and 0.25 to 0.5. The clamped value is stored for the next
        // load or swap.
        rate = value.coerceIn(0.5f, 2.5f)
        exo?.setPlaybackSpeed(rate)
    }

    // 切换播放器期间对外报告的位置和播放状态。
    private var swapHold: Pair<Double, Boolean>? = null

    private fun status(): Map<String, Any> {
        // Fields: positionMs and playing are always present; durationMs appears only when the
        // player knows a positive duration.
        val player = exo ?: return mapOf("positionMs" to 0.0, "playing" to false)
        val held = swapHold
        if (held != null) return mapOf("positionMs" to held.first, "playing" to held.second)
        val map = mutableMapOf<String, Any>(
            "positionMs" to player.currentPosition.toDouble(),
            "playing" to playingOf(player),
        )
        val duration = player.duration
        if (duration != C.TIME_UNSET && duration > 0) {
            map["durationMs"] = duration.toDouble()
        }
        return map
    }

    internal fun emitTime() {
        if (exo == null) return
        // Resetting the clock here delays the ticker's next onTime to at least TIME_EVERY_MS after
        // any emit.
        lastTimeAt = SystemClock.uptimeMillis()
        sendEvent("onTime", status())
    }

    private fun emitFloating() {
        val ctx = appCtx ?: return
        sendEvent("onFloatingChange", floating.state(ctx))
    }

    // 桌面歌词。
    internal val floating = LyricsFloat { emitFloating() }

    /** 把当前集和码点同步到桌面小组件与桌面歌词。 */
    internal fun surfaces() {
        val ctx = appCtx ?: return
        val now = nowPlaying
        val player = exo
        val playing = player != null && playingOf(player)
        if (now == null) {
            LyricsBoard.stop(ctx)
            floating.sync(ctx, appContext.currentActivity, "", "", "", false)
            return
        }
        val cueTitles = now.cueTitles
        val lines = ArrayList<LyricsBoard.Line>()
        var highlight = -1
        if (cueTitles.isNotEmpty() && begins.isNotEmpty()) {
            // The window runs from two cues before the current one to four after it, up to 7
            // lines. With currentIndex 10 it shows cues 8 to 14 with highlight 2; with -1 it shows
            // cues 0 to 4 and nothing is highlighted.
            val center = max(currentIndex, 0)
            for (i in max(0, center - 2) until min(cueTitles.size, center + 5)) {
                lines.add(LyricsBoard.Line(i, cueTitles[i], cueSubs.getOrNull(i) ?: ""))
                if (i == currentIndex) highlight = lines.size - 1
            }
        }
        LyricsBoard.setCover(ctx, now.artworkUrl)
        LyricsBoard.update(ctx, LyricsBoard.Snapshot(now.title, now.show, playing, lines, highlight))
        val cue = cueTitles.getOrNull(currentIndex) ?: ""
        // The second line is shown only when the cue has a title.
        val sub = if (cue.isNotEmpty()) cueSubs.getOrNull(currentIndex) ?: "" else ""
        floating.sync(ctx, appContext.currentActivity, now.title, cue, sub, playing)
    }

    internal fun updateTicker() {
        val player = exo
        // This follows isPlaying, not playWhenReady, so ticking stops while buffering.
        val running = player != null && player.isPlaying
        if (running && !ticking) {
            ticking = true
            // Posting rather than waiting TICK_MS gives an immediate first sync.
            main.post(ticker)
            return
        }
        if (!running && ticking) {
            ticking = false
            main.removeCallbacks(ticker)
        }
    }

    internal fun syncCueIndex(atMs: Double? = null, slackMs: Double = 1.0) {
        val player = exo ?: return
        if (begins.isEmpty()) return
        // The default 1 ms slack rounds a position just short of a start onto that cue: 4999.4 + 1
        // = 5000.4, which reaches the cue at 5000.
        val index = cueIndex((atMs ?: player.currentPosition.toDouble()) + slackMs)
        // Events and surface refreshes fire only when the index actually changes.
        if (index == currentIndex) return
        currentIndex = index
        sendEvent("onCueChange", mapOf("index" to index))
        cuePlayer?.refresh()
        surfaces()
    }

    /** 起点不晚于 ms 的最后一个码点；都晚于 ms 时取 0。 */
    private fun cueIndex(ms: Double): Int {
        // Upper-bound binary search. With begins [0, 5000, 9000], ms 9000 gives low 3 and index 2,
        // while ms -1 gives low 0, which is clamped to 0.
        var low = 0
        var high = begins.size
        while (low < high) {
            val mid = (low + high) / 2
            if (begins[mid] <= ms) low = mid + 1 else high = mid
        }
        return max(low - 1, 0)
    }

    internal fun unload() {
        // Teardown runs in this order: cancel the swap, settle the seek callback, stop the ticker,
        // reject the pending load, clear text and boundaries, then release the player.
        cancelSwap("换了一集")
        val wait = seekWait
        if (wait != null) {
            seekWait = null
            wait.done?.invoke()
        }
        ticking = false
        main.removeCallbacks(ticker)
        val pending = pendingLoad
        if (pending != null) {
            pendingLoad = null
            pending.reject("ERR_UNDERTONE_AUDIO_LOAD", "还没载入完就换了别的音频", null)
        }
        nowPlaying = null
        cueSubs = emptyList()
        cuePlayer?.refresh()
        clearBoundaries()
        val player = exo
        if (player != null) {
            playerListener?.let { player.removeListener(it) }
            player.release()
        }
        exo = null
        playerListener = null
        cuePlayer = null
        begins = DoubleArray(0)
        currentIndex = -1
        swapHold = null
    }

    /** 会话入口：点锁屏 / 通知时拉回 app。 */
    private fun sessionActivity(): PendingIntent? {
        // With no launch intent this returns null and the session is built without an activity.
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        val launch = getContext()
            .packageManager.getLaunchIntentForPackage(getContext().packageName)
            ?: return null
        return PendingIntent.getActivity(
            getContext(), 0, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun getContext(): Context = appContext.reactContext?.applicationContext!!

    /**
     * This gives fractional milliseconds on the elapsed-realtime clock, which keeps counting
     * through deep sleep.
     */
    private fun nowMs() = SystemClock.elapsedRealtimeNanos() / 1e6

    /** 以 / 开头的当本机路径，否则当 URI（必须带 scheme）。 */
    private fun parseUri(uri: String): Uri? {
        if (uri.isEmpty()) return null
        if (uri.startsWith("/")) return Uri.fromFile(File(uri))
        val parsed = Uri.parse(uri)
        return parsed.scheme?.takeIf { it.isNotEmpty() }?.let { parsed }
    }

    /**
     * This reflects intent to play, so it stays true while buffering, unlike isPlaying.
     */
    private fun playingOf(player: Player): Boolean =
        player.playWhenReady && player.playbackState != Player.STATE_ENDED &&
            player.playbackState != Player.STATE_IDLE

    override fun hasCues(): Boolean = begins.isNotEmpty()

    override fun metadata(): MediaMetadata? {
        val now = nowPlaying ?: return null
        // The cue title, when present, replaces the episode title, and its sub replaces the
        // artist.
        val cue = now.cueTitles.getOrNull(currentIndex) ?: ""
        val sub = if (cue.isNotEmpty()) cueSubs.getOrNull(currentIndex) ?: "" else ""
        val builder = MediaMetadata.Builder()
            .setTitle(if (cue.isEmpty()) now.title else cue)
            .setArtist(if (sub.isEmpty()) now.artist else sub)
        if (now.show.isNotEmpty()) builder.setAlbumTitle(now.show)
        // Only https artwork URLs are passed to the session.
        if (now.artworkUrl.startsWith("https://")) builder.setArtworkUri(Uri.parse(now.artworkUrl))
        return builder.build()
    }

    /** 锁屏、小组件等来的远程命令。 */
    override fun remote(command: String): Boolean {
        val player = exo ?: return false
        when (command) {
            "play" -> play()
            "pause" -> player.pause()
            "toggle" ->
                if (player.playWhenReady && player.playbackState != Player.STATE_ENDED) player.pause() else play()
            "next", "prev" -> {
                if (begins.isEmpty()) return false
                val position = player.currentPosition.toDouble()
                // With begins [0, 5000, 9000] and currentIndex 1, "prev" at 6200 is within
                // PREV_GRACE_MS of 5000 and goes to cue 0, while at 8000 it restarts cue 1.
                var target = if (currentIndex >= 0) currentIndex else cueIndex(position)
                if (command == "next") {
                    // "next" on the last cue returns false and sends no event.
                    if (target + 1 >= begins.size) return false
                    target += 1
                } else if (target > 0 && position - begins[target] < PREV_GRACE_MS) {
                    target -= 1
                }
                seekTo(player, begins[target].roundToLong(), nowMs(), done = null)
            }
            "replay" -> {
                if (begins.isEmpty()) return false
                replayCue(nowMs())
            }
            else -> return false
        }
        // onRemoteCommand is sent only for commands handled above.
        sendEvent("onRemoteCommand", mapOf("command" to command))
        return true
    }

    /** 锁屏拖进度：跳过去并通知 JS。 */
    override fun remoteSeek(ms: Long) {
        val player = exo ?: return
        val duration = player.duration
        // Only the upper bound is clamped here, and only when the duration is known; the event
        // reports the clamped value.
        val clamped = if (duration != C.TIME_UNSET && duration > 0) {
            min(ms, duration)
        } else {
            ms
        }
        seekTo(player, clamped, nowMs(), done = null)
        sendEvent(
            "onRemoteCommand",
            mapOf(
                "command" to "seek",
                "positionMs" to clamped.toDouble(),
            ),
        )
    }

    /**
     * The context that made the binding, kept so the same one can unbind it.
     */
    class Hold(
        val context: Context,
        val connection: ServiceConnection,
    )

    /**
     * begins replaces the cue list on takeOver. listener holds first the prepare listener, then
     * the seek listener, so each can be removed in turn.
     */
    class Swap(
        val player: ExoPlayer,
        val begins: DoubleArray,
        val promise: Promise,
        var listener: Player.Listener?,
    )

    companion object {
        private const val TAG = "UndertoneAudio"
        /**
         * Window within which a playing seek that overshoots its target is still reported at the
         * target.
         */
        private const val LANDING_SLACK_MS = 100L
        /**
         * Bounds both the wait for a seek to land and the spare player's seek during a switch.
         */
        private const val SEEK_WAIT_MS = 15_000L

        // 离当前码点起点不到这么久时，"上一个"退到前一个码点。
        private const val PREV_GRACE_MS = 2000.0

        /**
         * Cue-sync interval while playing; TIME_EVERY_MS spaces the onTime events.
         */
        private const val TICK_MS = 40L
        private const val TIME_EVERY_MS = 500L

        @Volatile
        var service: UndertonePlaybackService? = null

        @Volatile
        var session: MediaSession? = null
    }
}
