// Stand-in for Media3 (androidx.media3.exoplayer.ExoPlayerImpl): the player ExoPlayer.Builder
// builds. It makes no sound: it opens its source (a path, file:, content:, http: or https: URI),
// takes the length from a PCM WAV header (unknown for other files), keeps a position clock on
// SystemClock at its speed, goes IDLE → BUFFERING → READY on prepare and on each seek, ENDED at the
// end, delivers position messages as playback passes them, and tells its listeners of each change
// on its looper. As the real player does, it throws when called from a thread other than its
// looper's.
package androidx.media3.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

final class ExoPlayerImpl implements ExoPlayer {
    /** How long the stand-in takes to buffer after opening its source, and after a seek. */
    private static final long OPEN_MS = 20;
    private static final long SEEK_MS = 10;
    /** How long a network source may take to connect, and to send each read. */
    private static final int HTTP_TIMEOUT_MS = 8000;

    private final Context context;
    private final Handler handler;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ConcurrentLinkedQueue<Consumer<Listener>> events = new ConcurrentLinkedQueue<>();
    private final List<PlayerMessage> messages = new ArrayList<>();
    private final Runnable tick = () -> {
        synchronized (this) {
            check();
        }
        flush();
    };
    private boolean flushing;

    private MediaItem item;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean reportedPlaying;
    private boolean opened;
    private boolean released;
    private long durationMs = C.TIME_UNSET;
    private float speed = 1f;
    private float volume = 1f;
    // The clock: basePosition at baseTime, moving at speed while playWhenReady and READY.
    private long basePosition;
    private long baseTime;
    // Messages are delivered when the position moves past them from here.
    private long checkedPosition;
    // Bumped by each prepare and release (opens) and each seek (landings): stale posts do nothing.
    private int openId;
    private int landId;

    ExoPlayerImpl(Builder builder, Looper looper) {
        context = builder.context;
        handler = new Handler(looper);
    }

    @Override public void addListener(Listener listener) {
        if (!released) listeners.addIfAbsent(listener);
    }

    @Override public void removeListener(Listener listener) {
        verifyApplicationThread();
        listeners.remove(listener);
    }

    @Override public synchronized void setMediaItem(MediaItem mediaItem) {
        verifyApplicationThread();
        item = mediaItem;
    }

    @Override public synchronized int getMediaItemCount() {
        verifyApplicationThread();
        return item == null ? 0 : 1;
    }

    @Override public void prepare() {
        verifyApplicationThread();
        synchronized (this) {
            if (released || state != STATE_IDLE || item == null) return;
            int id = ++openId;
            Uri uri = item.localConfiguration.uri;
            setState(STATE_BUFFERING);
            handler.post(() -> open(id, uri));
        }
        flush();
    }

    @Override public void play() {
        setPlayWhenReady(true);
    }

    @Override public void pause() {
        setPlayWhenReady(false);
    }

    private void setPlayWhenReady(boolean value) {
        verifyApplicationThread();
        synchronized (this) {
            if (released || value == playWhenReady) return;
            check();
            rebase();
            playWhenReady = value;
            queue(l -> l.onPlayWhenReadyChanged(value, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
            updatePlaying();
            schedule();
        }
        flush();
    }

    @Override public synchronized boolean getPlayWhenReady() {
        verifyApplicationThread();
        return playWhenReady;
    }

    @Override public synchronized int getPlaybackState() {
        verifyApplicationThread();
        return state;
    }

    @Override public synchronized boolean isPlaying() {
        verifyApplicationThread();
        return advancing();
    }

    /** Lands after SEEK_MS through BUFFERING; past the end it lands at the end, ENDED. */
    @Override public void seekTo(long positionMs) {
        verifyApplicationThread();
        synchronized (this) {
            if (released) return;
            long target = Math.max(positionMs, 0);
            if (durationMs != C.TIME_UNSET) target = Math.min(target, durationMs);
            basePosition = target;
            baseTime = now();
            checkedPosition = target;
            if (state == STATE_IDLE) return;
            int id = ++landId;
            setState(STATE_BUFFERING);
            if (opened) handler.postDelayed(() -> land(id), SEEK_MS);
        }
        flush();
    }

    /** One item: there is no next; previous goes back to its start. */
    @Override public void seekToNext() {}

    @Override public void seekToPrevious() {
        seekTo(0);
    }

    @Override public synchronized long getCurrentPosition() {
        verifyApplicationThread();
        return position();
    }

    @Override public synchronized long getDuration() {
        verifyApplicationThread();
        return durationMs;
    }

    @Override public void setPlaybackSpeed(float speed) {
        verifyApplicationThread();
        if (speed <= 0) throw new IllegalArgumentException("speed " + speed);
        synchronized (this) {
            check();
            rebase();
            this.speed = speed;
            schedule();
        }
        flush();
    }

    @Override public synchronized float getVolume() {
        verifyApplicationThread();
        return volume;
    }

    @Override public synchronized void setVolume(float volume) {
        verifyApplicationThread();
        this.volume = Math.max(0f, Math.min(volume, 1f));
    }

    @Override public synchronized MediaMetadata getMediaMetadata() {
        verifyApplicationThread();
        return item == null ? MediaMetadata.EMPTY : item.mediaMetadata;
    }

    @Override public boolean isCommandAvailable(int command) {
        return command != COMMAND_SEEK_TO_NEXT;
    }

    @Override public PlayerMessage createMessage(PlayerMessage.Target target) {
        verifyApplicationThread();
        return new PlayerMessage(this::sendMessage, target, handler.getLooper());
    }

    private synchronized void sendMessage(PlayerMessage message) {
        if (released) return;
        messages.add(message);
        schedule();
    }

    @Override public synchronized void release() {
        verifyApplicationThread();
        if (released) return;
        rebase();
        released = true;
        openId++;
        landId++;
        state = STATE_IDLE;
        handler.removeCallbacks(tick);
        messages.clear();
        listeners.clear();
        events.clear();
    }

    // ---- the source

    private void open(int id, Uri uri) {
        long length;
        PlaybackException error = null;
        try {
            length = readLength(uri);
        } catch (PlaybackException e) {
            length = C.TIME_UNSET;
            error = e;
        }
        synchronized (this) {
            if (id != openId) return;
            if (error != null) {
                PlaybackException failure = error;
                queue(l -> l.onPlayerError(failure));
                setState(STATE_IDLE);
            } else {
                opened = true;
                durationMs = length;
                if (length != C.TIME_UNSET) basePosition = Math.min(basePosition, length);
                int land = landId;
                handler.postDelayed(() -> land(land), OPEN_MS);
            }
        }
        flush();
    }

    private long readLength(Uri uri) throws PlaybackException {
        String scheme = uri.getScheme();
        try (InputStream in = openStream(uri, scheme)) {
            return wavLength(new DataInputStream(in));
        } catch (FileNotFoundException e) {
            throw new PlaybackException("Source not found: " + uri, e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
        } catch (SocketTimeoutException e) {
            throw new PlaybackException("Timed out: " + uri, e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
        } catch (EOFException e) {
            throw new PlaybackException("WAV ends early: " + uri, e, PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED);
        } catch (IOException e) {
            throw new PlaybackException("Source unreadable: " + uri, e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
        }
    }

    private InputStream openStream(Uri uri, String scheme) throws IOException, PlaybackException {
        if (scheme == null || scheme.equals("file")) {
            File file = new File(uri.getPath() == null ? "" : uri.getPath());
            if (!file.isFile()) throw new FileNotFoundException(file.getPath());
            return new FileInputStream(file);
        }
        if (scheme.equals("content")) {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) throw new FileNotFoundException(uri.toString());
            return in;
        }
        if (scheme.equals("http") || scheme.equals("https")) return openHttp(uri);
        // Other schemes go to the network source as well, which cannot open them.
        throw new PlaybackException("Cannot open " + uri, null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
    }

    /** A GET through the platform's HttpURLConnection; a status other than 2xx is an error. */
    private static InputStream openHttp(Uri uri) throws IOException, PlaybackException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                connection.disconnect();
                throw new PlaybackException("HTTP " + status + ": " + uri, null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            }
            return connection.getInputStream();
        } catch (SocketTimeoutException e) {
            throw e; // readLength reports a timeout, here or while reading
        } catch (IOException e) {
            throw new PlaybackException("Cannot connect: " + uri, e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
    }

    /** The length in ms from a RIFF/WAVE header's byte rate and data size; unknown for other files. */
    private static long wavLength(DataInputStream in) throws IOException {
        byte[] head = new byte[12];
        int read = in.read(head);
        if (read < 12 || !tag(head, 0, "RIFF") || !tag(head, 8, "WAVE")) return C.TIME_UNSET;
        long byteRate = 0;
        byte[] id = new byte[4];
        while (true) {
            in.readFully(id);
            long size = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
            if (tag(id, 0, "fmt ")) {
                if (size < 16) throw new EOFException("short fmt chunk");
                in.skipNBytes(8);
                byteRate = Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
                in.skipNBytes(size - 12 + (size & 1));
            } else if (tag(id, 0, "data")) {
                if (byteRate == 0) throw new EOFException("no fmt chunk before data");
                return size * 1000 / byteRate;
            } else {
                in.skipNBytes(size + (size & 1));
            }
        }
    }

    private static boolean tag(byte[] bytes, int at, String name) {
        for (int i = 0; i < 4; i++) if (bytes[at + i] != name.charAt(i)) return false;
        return true;
    }

    // ---- the clock (callers hold the lock)

    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    private boolean advancing() {
        return playWhenReady && state == STATE_READY;
    }

    private long position() {
        long position = basePosition;
        if (advancing()) position += (long) ((now() - baseTime) * speed);
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    private void rebase() {
        basePosition = position();
        baseTime = now();
    }

    private void land(int id) {
        synchronized (this) {
            if (id != landId || released) return;
            rebase();
            checkedPosition = basePosition;
            boolean end = durationMs != C.TIME_UNSET && basePosition >= durationMs;
            setState(end ? STATE_ENDED : STATE_READY);
            schedule();
        }
        flush();
    }

    /** Delivers the messages passed since the last check; at the end, stops in ENDED. */
    private void check() {
        if (released || !advancing()) return;
        long position = position();
        for (PlayerMessage message : new ArrayList<>(messages)) {
            long at = message.getPositionMs();
            if (message.isCanceled()) {
                messages.remove(message);
            } else if (at > checkedPosition && at <= position) {
                message.deliver();
                if (message.getDeleteAfterDelivery()) messages.remove(message);
            }
        }
        checkedPosition = position;
        if (durationMs != C.TIME_UNSET && position >= durationMs) {
            rebase();
            setState(STATE_ENDED);
        }
        schedule();
    }

    /** Wakes at the next message's position or the end, whichever comes first. */
    private void schedule() {
        handler.removeCallbacks(tick);
        if (released || !advancing()) return;
        long position = position();
        long next = durationMs == C.TIME_UNSET ? Long.MAX_VALUE : durationMs;
        for (PlayerMessage message : messages) {
            long at = message.getPositionMs();
            if (!message.isCanceled() && at > checkedPosition && at < next) next = at;
        }
        if (next == Long.MAX_VALUE) return;
        long delay = (long) Math.ceil(Math.max(next - position, 0) / speed);
        handler.postDelayed(tick, Math.max(delay, 1));
    }

    // ---- the listeners

    private void setState(int value) {
        if (value == state) return;
        rebase();
        state = value;
        queue(l -> l.onPlaybackStateChanged(value));
        updatePlaying();
    }

    private void updatePlaying() {
        boolean playing = advancing();
        if (playing == reportedPlaying) return;
        reportedPlaying = playing;
        queue(l -> l.onIsPlayingChanged(playing));
    }

    private void queue(Consumer<Listener> event) {
        events.add(event);
    }

    /** Like the real player, refuses calls from any thread but the one its looper runs on. */
    private void verifyApplicationThread() {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Player accessed off its application thread: " + Thread.currentThread().getName());
        }
    }

    /** Tells the listeners of queued changes in order, on the player's looper, never nested. */
    private void flush() {
        if (flushing) return;
        flushing = true;
        try {
            Consumer<Listener> event;
            while ((event = events.poll()) != null) {
                for (Listener listener : listeners) if (listeners.contains(listener)) event.accept(listener);
            }
        } finally {
            flushing = false;
        }
    }
}
