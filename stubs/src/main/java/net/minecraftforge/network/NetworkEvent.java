// Stand-in of the host (Forge 47): the context a message handler runs in on the receiving side.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final Executor mainThread;
        private boolean packetHandled;

        public Context(Executor mainThread) {
            this.mainThread = mainThread;
        }

        /** Queues the work on the receiving side's main thread. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            return CompletableFuture.runAsync(runnable, mainThread);
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
