// Stand-in of the host (Minecraft 1.20.1): the buffer a message is written to and read from.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private byte[] readable;
    private int readIndex;

    public FriendlyByteBuf writeByte(int value) {
        written.write(value);
        return this;
    }

    public byte readByte() {
        if (readable == null) {
            readable = written.toByteArray();
        }
        return readable[readIndex++];
    }
}
