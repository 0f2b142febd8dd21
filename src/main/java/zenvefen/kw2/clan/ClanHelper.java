package zenvefen.kw2.clan;

import java.util.ArrayList;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import zenvefen.kw2.KothWars;

/**
 * Resolves clan tags through PlaceholderAPI. Everything is off unless "clan.enabled" is true, and
 * it defaults to false.
 */
public class ClanHelper {

    private final KothWars plugin;

    public ClanHelper(KothWars plugin) {
        this.plugin = plugin;
    }

    // ============================================================
    // HELPERS DE CONFIG
    // ============================================================
    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("clan.enabled", false);
    }

    private String getPlaceholder() {
        return plugin.getConfig().getString("clan.placeholder", "%uclans_tag_nocolor%");
    }

    private String getCapturerFormat() {
        return plugin.getConfig().getString("clan.capturer-format", "[%clan%] %player%");
    }

    // ============================================================
    // OBTENER TAG DEL CLAN DE UN JUGADOR
    // ============================================================
    /**
     * Obtiene el tag del clan de un jugador usando PlaceholderAPI.
     * El placeholder usado se configura en "clan.placeholder" en config.yml
     *
     * @param player El jugador
     * @return String vacío si el jugador no tiene clan o si está deshabilitado
     */
    public String getClanTag(Player player) {
        if (!isEnabled()) return "";

        // The PlaceholderAPI class is only used after this check, so servers without that plugin
        // never load it.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return "";
        }

        String result = PlaceholderAPI.setPlaceholders(player, getPlaceholder());

        // Si PAPI no resolvió el placeholder (se queda tal cual), devolvemos vacío
        if (result == null || result.isEmpty() || result.equals(getPlaceholder()))
            return "";

        return result;
    }

    // ============================================================
    // FORMATO DE CAPTURADOR: [CLAN] PLAYER
    // ============================================================
    /**
     * Devuelve el nombre completo del capturador formateado con su clan.
     * Ejemplo: "[Clan] Jugador"     (sin color — usa %uclans_tag_nocolor%)
     * Ejemplo: "&6[Cl] &fJugador"   (con color — usa %uclans_tag%)
     *
     * Para cambiar el formato, modifica "clan.capturer-format" en config.yml
     *
     * @param player El jugador capturador
     * @return Nombre formateado con su clan
     */
    public String formatCapturerName(Player player) {
        String clanTag = getClanTag(player);

        // Players without a tag keep their bare name, so the format is never shown with an empty
        // %clan%.
        if (clanTag.isEmpty()) {
            return player.getName();
        }

        // Example: with tag "Red", player "Steve" and the default format, this gives "[Red]
        // Steve". %clan% is replaced first, so a tag containing "%player%" would also be replaced.
        return getCapturerFormat()
                .replace("%clan%",   clanTag)
                .replace("%player%", player.getName());
    }

    // ============================================================
    // OBTENER MIEMBROS DEL MISMO CLAN
    // ============================================================
    /**
     * Obtiene todos los jugadores ONLINE que pertenecen al mismo clan
     * que el jugador dado.
     *
     * Si el jugador no tiene clan, devuelve solo al jugador.
     *
     * @param player El jugador capturador
     * @return Lista de jugadores del mismo clan que están online
     */
    public List<Player> getClanMembers(Player player) {
        List<Player> members = new ArrayList<>();

        // Whenever the feature is off, the list always holds just this player.
        if (!isEnabled()) {
            members.add(player);
            return members;
        }

        String clanTag = getClanTag(player);

        if (clanTag.isEmpty()) {
            // Sin clan — solo él
            members.add(player);
            return members;
        }

        // Incluir a todos los online con el mismo tag
        for (Player online : Bukkit.getOnlinePlayers()) {
            String onlineTag = getClanTag(online);
            if (!onlineTag.isEmpty() && onlineTag.equals(clanTag)) {
                members.add(online);
            }
        }

        // Si nadie coincide, incluir al jugador original
        if (members.isEmpty()) {
            members.add(player);
        }

        return members;
    }

    // ============================================================
    // RESOLVER PLACEHOLDER %clan%
    // ============================================================
    /**
     * Devuelve el tag del clan del jugador para reemplazar %clan%.
     * Si el jugador no tiene clan, devuelve string vacío.
     *
     * @param player  El jugador para el cual resolver el placeholder
     * @return El tag del clan (o vacío si no tiene clan)
     */
    public String resolveClanPlaceholder(Player player) {
        return getClanTag(player);
    }
}
