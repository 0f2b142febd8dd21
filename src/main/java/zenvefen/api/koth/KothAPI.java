package zenvefen.api.koth;

/**
 * KothWars API, registered as a Bukkit service.
 * Other plug-ins get it with Bukkit.getServicesManager().load(KothAPI.class).
 */
public interface KothAPI {

    /**
     * Rebuilds the API's cached copy of the KOTHs from the KOTH manager.
     */
    void refreshCache();
}
