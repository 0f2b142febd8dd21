/*
 * Turns KOTH lifecycle calls into KothEvent instances and fires them through the Bukkit plugin
 * manager, one method per event kind, all going through a single private helper. Creation and
 * deletion first bring the API's KOTH cache up to date, so a listener reading the cache sees the
 * change. Slots a kind doesn't use are passed as null or 0, matching what KothEvent documents.
 */
package zenvefen.kw2.api;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import zenvefen.api.koth.KothEvent;
import zenvefen.api.koth.KothEvent.Kind;
import zenvefen.kw2.KothWars;
import zenvefen.kw2.data.KothData;

/**
 * Fires {@link KothEvent}s so that other plug-ins can listen to KOTH lifecycle events.
 */
public class EventDispatcher {

    private final KothAPIImpl api;

    public EventDispatcher(KothWars plugin, KothAPIImpl api) {
        this.api = api;
    }

    public void dispatchKothCreated(KothData koth, Player creator) {
        api.refreshCache();
        fire(Kind.KOTH_CREATED, koth, creator, null, 0, 0, 0, null);
    }

    public void dispatchKothDeleted(KothData koth, Player player) {
        api.refreshCache();
        // This must follow refreshCache. The refresh copies the manager's map, which still holds
        // the deleted KOTH at this point, so doing these in the other order would leave the KOTH
        // cached.
        api.removeFromCache(koth.getName());
        fire(Kind.KOTH_DELETED, koth, player, null, 0, 0, 0, null);
    }

    public void dispatchKothStart(KothData koth, Player player) {
        fire(Kind.KOTH_START, koth, player, null, 0, 0, 0, null);
    }

    public void dispatchKothStop(KothData koth, String reason, Player player) {
        fire(Kind.KOTH_STOP, koth, player, null, 0, 0, 0, reason);
    }

    public void dispatchKothSuspend(KothData koth) {
        // A suspension has no acting player, so listeners get null from getPlayer.
        fire(Kind.KOTH_SUSPEND, koth, null, null, 0, 0, 0, null);
    }

    public void dispatchCaptureStart(KothData koth, Player player) {
        fire(Kind.CAPTURE_START, koth, player, null, 0, 0, 0, null);
    }

    public void dispatchCaptureProgress(KothData koth, Player player, int progress, int captureTime) {
        fire(Kind.CAPTURE_PROGRESS, koth, player, null, progress, captureTime, 0, null);
    }

    public void dispatchCaptureComplete(KothData koth, Player player, int totalRewards) {
        fire(Kind.CAPTURE_COMPLETE, koth, player, null, 0, 0, totalRewards, null);
    }

    public void dispatchPlayerDeath(KothData koth, Player victim, Player killer) {
        fire(Kind.PLAYER_DEATH, koth, victim, killer, 0, 0, 0, null);
    }

    public void dispatchPlayerLeave(KothData koth, Player player) {
        fire(Kind.PLAYER_LEAVE, koth, player, null, 0, 0, 0, null);
    }

    private void fire(Kind kind, KothData koth, Player player, Player killer,
                      int progress, int captureTime, int totalRewards, String reason) {
        // callEvent returns only after every registered listener has run, so each dispatch holds
        // its caller for that long. koth must not be null, because its name is read here.
        Bukkit.getPluginManager().callEvent(
            new KothEvent(kind, koth.getName(), player, killer, progress, captureTime, totalRewards, reason));
    }
}
