package zenvefen.api.koth;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A KOTH lifecycle event fired by KothWars. {@link #getKind()} tells which one;
 * the other values are set only for the kinds that carry them (null or 0 otherwise).
 */
public class KothEvent extends Event {

    public enum Kind {
        KOTH_CREATED,
        KOTH_DELETED,
        KOTH_START,
        KOTH_STOP,
        KOTH_SUSPEND,
        CAPTURE_START,
        CAPTURE_PROGRESS,
        CAPTURE_COMPLETE,
        PLAYER_DEATH,
        PLAYER_LEAVE
    }

    /**
     * Bukkit finds listeners through the static getHandlerList, so this one list must back both
     * that method and getHandlers.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Kind kind;
    private final String kothName;
    private final Player player;
    private final Player killer;
    private final int progress;
    private final int captureTime;
    private final int totalRewards;
    private final String reason;

    /**
     * Pass null or 0 for any value the kind does not carry. Nothing here checks that the kind and
     * the values match.
     */
    public KothEvent(Kind kind, String kothName, Player player, Player killer,
                     int progress, int captureTime, int totalRewards, String reason) {
        this.kind = kind;
        this.kothName = kothName;
        this.player = player;
        this.killer = killer;
        this.progress = progress;
        this.captureTime = captureTime;
        this.totalRewards = totalRewards;
        this.reason = reason;
    }

    public Kind getKind() {
        return kind;
    }

    public String getKothName() {
        return kothName;
    }

    /** The player who did it: creator, deleter, starter, stopper, capturer, victim or leaver. */
    public Player getPlayer() {
        return player;
    }

    /** PLAYER_DEATH only. */
    public Player getKiller() {
        return killer;
    }

    /** CAPTURE_PROGRESS only: seconds captured so far. */
    public int getProgress() {
        return progress;
    }

    /** CAPTURE_PROGRESS only: seconds needed to capture. */
    public int getCaptureTime() {
        return captureTime;
    }

    /** CAPTURE_COMPLETE only. */
    public int getTotalRewards() {
        return totalRewards;
    }

    /** KOTH_STOP only. */
    public String getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit's event system requires this static method alongside getHandlers. Without it,
     * listeners cannot register for this event.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
