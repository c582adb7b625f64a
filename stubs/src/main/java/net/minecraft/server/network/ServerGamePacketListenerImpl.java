// Stand-in of the host (Minecraft 1.20.1): a player's connection on the server; the local player's leads to this game's client.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer player;

    private final MinecraftServer server;
    private final Minecraft client;
    private final List<Packet> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, Minecraft client) {
        this.server = server;
        this.player = player;
        this.client = client;
    }

    /** This game's client when the connection is the local player's, else null. */
    public Minecraft client() {
        return client;
    }

    public List<Packet> sent() {
        return sent;
    }

    public void m_9829_(Packet packet) {
        sent.add(packet);
    }

    public void m_6272_(ServerboundClientCommandPacket packet) {
        if (packet.action() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.isDeadOrDying()) {
            server.m_6846_().respawn(player);
        }
    }
}
