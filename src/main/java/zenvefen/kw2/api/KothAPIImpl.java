/*
 * Implements the published API over a name-to-KOTH map. refreshCache rebuilds the map wholesale
 * from the KOTH manager, and removeFromCache drops a single entry by name.
 */
package zenvefen.kw2.api;

import java.util.HashMap;
import java.util.Map;

import zenvefen.api.koth.KothAPI;
import zenvefen.kw2.KothWars;
import zenvefen.kw2.data.KothData;

public class KothAPIImpl implements KothAPI {

    private final KothWars plugin;
    private final Map<String, KothData> cache = new HashMap<>();

    public KothAPIImpl(KothWars plugin) {
        this.plugin = plugin;
    }

    @Override
    public void refreshCache() {
        // Cleared first so that KOTHs the manager no longer holds don't linger.
        cache.clear();
        cache.putAll(plugin.getKothManager().getAllKoths());
    }

    // KothManager dispatches the deletion before it removes the KOTH from its map
    void removeFromCache(String name) {
        cache.remove(name);
    }
}
