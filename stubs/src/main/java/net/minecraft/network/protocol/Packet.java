// Stand-in of the host (Minecraft 1.20.1): a vanilla network packet.
package net.minecraft.network.protocol;

public interface Packet {
}
