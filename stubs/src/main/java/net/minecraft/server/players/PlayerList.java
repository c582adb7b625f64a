// Stand-in of the host (Minecraft 1.20.1): the players online; joins and respawns post Forge's player events.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer m_11259_(UUID id) {
        return players.stream().filter(player -> player.m_20148_().equals(id)).findFirst().orElse(null);
    }

    /** A player joins at the world spawn; client is this game's client for the local player, else null. */
    public void placeNewPlayer(ServerPlayer player, Minecraft client) {
        player.f_8906_ = new ServerGamePacketListenerImpl(server, player, client);
        player.setPos(0.5, 64.0, 0.5);
        players.add(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    /** A dead player comes back as a new ServerPlayer at the world spawn, keeping its connection and game mode. */
    public ServerPlayer respawn(ServerPlayer old) {
        ServerPlayer player = new ServerPlayer(server, server.overworld(), old.m_36316_());
        player.m_143403_(old.gameMode());
        player.f_8906_ = old.f_8906_;
        player.f_8906_.player = player;
        player.setPos(0.5, 64.0, 0.5);
        players.set(players.indexOf(old), player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, true));
        Minecraft client = player.f_8906_.client();
        if (client != null) {
            client.execute(() -> client.respawned(player));
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player));
        return player;
    }
}
