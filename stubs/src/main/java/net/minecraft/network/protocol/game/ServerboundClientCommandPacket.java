// Stand-in of the host (Minecraft 1.20.1): a client's request to the server, such as respawning.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundClientCommandPacket(Action action) implements Packet {
    public enum Action {
        PERFORM_RESPAWN, REQUEST_STATS
    }
}
