// Stand-in of the host (Minecraft 1.20.1): a game event sent to a client, such as immediate respawn.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet {
    public static final Type f_132164_ = new Type(11);

    public record Type(int id) {
    }
}
