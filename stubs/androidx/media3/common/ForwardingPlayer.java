// Stand-in for Media3 (androidx.media3.common.ForwardingPlayer): hands every call to the player it
// wraps; subclasses override the calls they take over.
package androidx.media3.common;

public class ForwardingPlayer implements Player {
    private final Player player;

    public ForwardingPlayer(Player player) {
        this.player = player;
    }

    /**
     * Passes the listener straight through; Media3 wraps it so callbacks report the forwarding
     * player, not the wrapped one.
     */
    @Override public void addListener(Listener listener) { player.addListener(listener); }

    @Override public void removeListener(Listener listener) { player.removeListener(listener); }

    @Override public int getMediaItemCount() { return player.getMediaItemCount(); }

    @Override public void play() { player.play(); }

    @Override public void pause() { player.pause(); }

    @Override public boolean getPlayWhenReady() { return player.getPlayWhenReady(); }

    @Override public int getPlaybackState() { return player.getPlaybackState(); }

    @Override public boolean isPlaying() { return player.isPlaying(); }

    @Override public void seekTo(long positionMs) { player.seekTo(positionMs); }

    @Override public void seekToNext() { player.seekToNext(); }

    @Override public void seekToPrevious() { player.seekToPrevious(); }

    @Override public long getCurrentPosition() { return player.getCurrentPosition(); }

    @Override public MediaMetadata getMediaMetadata() { return player.getMediaMetadata(); }

    @Override public boolean isCommandAvailable(int command) { return player.isCommandAvailable(command); }
}
