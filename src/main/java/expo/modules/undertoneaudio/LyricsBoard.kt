package expo.modules.undertoneaudio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import day.undertone.app.R
import java.net.URL

/**
 * 桌面小组件：当前集的标题、节目、播放状态，当前码点前后的几行（当前行打标记），和封面。
 *
 * - 按钮（播放 / 暂停 / 上一个 / 下一个 / 点某一行）广播给 [LyricsBoardReceiver]，再交给 [handler]；
 *   没有 handler（模块已销毁）时什么也不做。
 * - 只在主线程上调用；封面在后台线程读，读不到就留占位图。
 */
object LyricsBoard {
    class Line(
        val index: Int,
        val title: String,
        val sub: String,
    )

    class Snapshot(
        val title: String,
        val show: String,
        val playing: Boolean,
        val lines: List<Line>,
        val highlight: Int,
    )

    /** Set by the module's OnCreate and cleared by its release. Called on the main thread. */
    @Volatile
    var handler: ((String) -> Boolean)? = null

    // The property's own setter already has this JVM name.
    @JvmName("installHandler")
    fun setHandler(h: ((String) -> Boolean)?) {
        handler = h
    }

    /** null: the stopped board (nothing loaded). */
    private var last: Snapshot? = null
    private var stopped = true
    private var coverUrl = ""
    private var cover: Bitmap? = null
    private val main = Handler(Looper.getMainLooper())

    /** Shows the stopped board: no episode, no lines, no cover. */
    fun stop(ctx: Context) {
        last = null
        stopped = true
        setCover(ctx, "")
        render(ctx)
    }

    /** Keeps what the board shows and marks it stopped. */
    fun markStopped(ctx: Context) {
        stopped = true
        render(ctx)
    }

    fun update(ctx: Context, snapshot: Snapshot) {
        last = snapshot
        stopped = false
        render(ctx)
    }

    /** Loads the cover off the main thread once per URL; an empty URL or a failed load leaves the placeholder. */
    fun setCover(ctx: Context, url: String) {
        if (url == coverUrl) return
        coverUrl = url
        cover = null
        if (url.isEmpty()) return
        val app = ctx.applicationContext
        Thread {
            val bitmap = try {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
            main.post {
                // A newer URL may have replaced this one meanwhile.
                if (coverUrl == url && bitmap != null) {
                    cover = bitmap
                    render(app)
                }
            }
        }.start()
    }

    /** Pushes the board to every placed widget. */
    internal fun render(ctx: Context) {
        val manager = AppWidgetManager.getInstance(ctx) ?: return
        val ids = manager.getAppWidgetIds(ComponentName(ctx, LyricsBoardReceiver::class.java))
        if (ids == null || ids.isEmpty()) return
        manager.updateAppWidget(ids, views(ctx))
    }

    private fun views(ctx: Context): RemoteViews {
        val views = RemoteViews(ctx.packageName, R.layout.lyrics_board)
        val board = last
        views.setTextViewText(R.id.board_title, board?.title ?: "没有在放")
        views.setTextViewText(R.id.board_show, board?.show ?: "")
        views.setTextViewText(
            R.id.board_state,
            when {
                board == null || stopped -> "已停止"
                board.playing -> "播放中"
                else -> "已暂停"
            },
        )
        val image = cover
        if (image != null) views.setImageViewBitmap(R.id.board_cover, image)
        else views.setImageViewResource(R.id.board_cover, R.drawable.lyrics_board_cover)
        views.setOnClickPendingIntent(R.id.board_play, command(ctx, 0, "play"))
        views.setOnClickPendingIntent(R.id.board_pause, command(ctx, 1, "pause"))
        views.setOnClickPendingIntent(R.id.board_prev, command(ctx, 2, "prev"))
        views.setOnClickPendingIntent(R.id.board_next, command(ctx, 3, "next"))
        val lines = board?.lines ?: emptyList()
        val highlight = board?.highlight ?: -1
        for (row in LINE_IDS.indices) {
            val id = LINE_IDS[row]
            val line = lines.getOrNull(row)
            if (line == null) {
                views.setViewVisibility(id, View.GONE)
                continue
            }
            val text = if (line.sub.isEmpty()) line.title else "${line.title}\n${line.sub}"
            views.setViewVisibility(id, View.VISIBLE)
            views.setTextViewText(id, if (row == highlight) "▶ $text" else text)
            // A tap on the current line (or on any line before a cue is current) replays it; a line
            // above goes back a cue, a line below goes on one.
            val tap = when {
                highlight < 0 || row == highlight -> "replay"
                row < highlight -> "prev"
                else -> "next"
            }
            views.setOnClickPendingIntent(id, command(ctx, 10 + row, tap))
        }
        return views
    }

    private fun command(ctx: Context, code: Int, command: String): PendingIntent {
        val intent = Intent(ctx, LyricsBoardReceiver::class.java)
            .setAction(ACTION_COMMAND)
            .putExtra(EXTRA_COMMAND, command)
        return PendingIntent.getBroadcast(
            ctx, code, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    internal const val ACTION_COMMAND = "expo.modules.undertoneaudio.BOARD_COMMAND"
    internal const val EXTRA_COMMAND = "command"

    internal val LINE_IDS = intArrayOf(
        R.id.board_line0, R.id.board_line1, R.id.board_line2, R.id.board_line3,
        R.id.board_line4, R.id.board_line5, R.id.board_line6,
    )
}

/** 小组件的接收者：系统要刷新时画出当前的板，按钮的广播交给 LyricsBoard.handler。 */
class LyricsBoardReceiver : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == LyricsBoard.ACTION_COMMAND) {
            val command = intent.getStringExtra(LyricsBoard.EXTRA_COMMAND) ?: return
            LyricsBoard.handler?.invoke(command)
            return
        }
        super.onReceive(context, intent)
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        LyricsBoard.render(context)
    }
}
