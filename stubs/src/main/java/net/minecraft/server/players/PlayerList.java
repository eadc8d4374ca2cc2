// Stand-in for Minecraft PlayerList: only what Utopia calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.*;
import java.util.function.Consumer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PermissionsChangedEvent;
import net.minecraftforge.network.NetworkRegistry;

/**
 * The online players, op levels, whitelist and bans (saved as JSON in the world folder).
 * The launcher sets {@link #onJoin} / {@link #onLeave} to fire the login and logout events.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final UserBanList bans;
    private final UserWhiteList whitelist;
    private final ServerOpList ops;
    private boolean usingWhitelist;
    private int maxPlayers = 20;
    /** Runs after a player is added (the login event). */
    public Consumer<ServerPlayer> onJoin = p -> { };
    /** Runs before a player is removed (the logout event). */
    public Consumer<ServerPlayer> onLeave = p -> { };

    public PlayerList(MinecraftServer server) {
        this.server = server;
        // The lists are files in the world folder here, whereas Minecraft keeps
        // banned-players.json, whitelist.json and ops.json in the server's own directory.
        this.bans = new UserBanList(server.worldDir().resolve("banned-players.json"));
        this.whitelist = new UserWhiteList(server.worldDir().resolve("whitelist.json"));
        this.ops = new ServerOpList(server.worldDir().resolve("ops.json"));
    }

    /** getPlayers */
    public List<ServerPlayer> m_11314_() { return players; }

    /** getPlayer by uuid */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** getPlayerCount */
    public int m_11309_() { return players.size(); }
    /** getMaxPlayers */
    public int m_11310_() { return maxPlayers; }

    /** getBans */
    public UserBanList m_11295_() { return bans; }
    /** getWhiteList */
    public UserWhiteList m_11305_() { return whitelist; }
    /** getWhiteListNames */
    public String[] m_11306_() { return whitelist.m_5875_(); }
    /** isUsingWhitelist */
    public boolean m_11311_() { return usingWhitelist; }
    public void setUsingWhiteList(boolean on) { usingWhitelist = on; }

    /** isOp */
    public boolean m_11303_(GameProfile profile) { return ops.contains(profile); }
    public ServerOpList getOps() { return ops; }
    /**
     * Minecraft's op and deop also send the online player their new permission level and command
     * tree; here the player's client is not told.
     */
    public void op(GameProfile profile, int level) { permissionsChanged(profile, level); ops.m_11381_(new ServerOpListEntry(profile, level)); }
    public void deop(GameProfile profile) { permissionsChanged(profile, 0); ops.m_11393_(profile); }
    /** Forge's hook: a change for an online player posts PermissionsChangedEvent (before the list changes). */
    private void permissionsChanged(GameProfile profile, int level) {
        ServerPlayer p = m_11259_(profile.getId());
        if (p != null) MinecraftForge.EVENT_BUS.post(new PermissionsChangedEvent(p, level, permissionLevel(profile)));
    }
    /** op (at the server's operator level, 4) */
    public void m_5749_(GameProfile profile) { op(profile, 4); }
    /** deop */
    public void m_5750_(GameProfile profile) { deop(profile); }
    public int permissionLevel(GameProfile profile) {
        ServerOpListEntry e = ops.get(profile);
        return e == null ? 0 : e.getLevel();
    }

    /** broadcastSystemMessage: to every player (overlay = action bar) and the server log */
    public void m_240416_(Component message, boolean overlay) {
        MinecraftServer.LOG.info(message.getString());
        for (ServerPlayer p : List.copyOf(players)) p.m_5661_(message, overlay);
    }

    /** Why this profile may not join (banned, not whitelisted, full), or null if it may. */
    public Component canPlayerLogin(GameProfile profile) {
        // Only profile bans are checked; Minecraft's login check also refuses banned IP addresses.
        if (bans.m_11406_(profile)) {
            String why = bans.get(profile).getReason();
            return Component.m_237113_("You are banned from this server." + (why == null ? "" : " Reason: " + why));
        }
        if (usingWhitelist && !whitelist.m_11453_(profile) && !ops.contains(profile)) {
            return Component.m_237113_("You are not white-listed on this server!");
        }
        if (players.size() >= maxPlayers && !ops.contains(profile)) return Component.m_237113_("The server is full!");
        return null;
    }

    /**
     * A login: refused (reason on the connection, null returned) if banned, not whitelisted, full, or if the
     * channels' login exchange refuses it; otherwise the player is placed.
     */
    public ServerPlayer login(GameProfile profile, Connection connection) {
        Component why = canPlayerLogin(profile);
        if (why != null) connection.m_129507_(why);
        if (why != null || !NetworkRegistry.login(connection, false)) return null;
        return placeNewPlayer(connection, profile);
    }

    /** Adds a logged-in player at the overworld spawn and runs {@link #onJoin}. */
    public ServerPlayer placeNewPlayer(Connection connection, GameProfile profile) {
        // Minecraft's placeNewPlayer also loads the player's saved data, sends the join packets
        // and announces the join; this one does none of these.
        ServerPlayer p = new ServerPlayer(server, server.m_129783_(), profile);
        p.connect(connection);
        server.m_129927_().add(profile);
        players.add(p);
        p.m_9236_().m_7967_(p);
        onJoin.accept(p);
        return p;
    }

    /** Runs {@link #onLeave}, closes the player's menu, saves their statistics and drops them from the list. */
    public void remove(ServerPlayer p) {
        if (!players.contains(p)) return;
        onLeave.accept(p);
        p.m_6915_();
        // Only statistics are written; Minecraft's remove also saves the player's data and
        // advancements.
        p.m_8951_().save();
        players.remove(p);
        p.m_9236_().removeEntity(p);
        p.markRemoved();
    }

    /** Drops the players whose connection was closed (kicks and bans). */
    public void removeDisconnected() {
        for (ServerPlayer p : List.copyOf(players)) if (p.m_9232_()) remove(p);
    }
}
