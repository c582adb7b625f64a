// Stand-in of the host (Forge 47): a channel whose messages are encoded, decoded and handed to their
// handler on the receiving client, the one of the target player's connection.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Registration<M>(int index, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Registration<?>> byType = new HashMap<>();
    private final Map<Integer, Registration<?>> byIndex = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /**
     * The direction is ignored, so a message can be sent either way, unlike Forge.
     */
    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        Registration<M> registration = new Registration<>(index, encoder, decoder, handler);
        byType.put(messageType, registration);
        byIndex.put(index, registration);
    }

    /**
     * Delivers the message at once in this process, decoding and handling it on the sender's
     * thread, whereas Forge sends the bytes over the connection and handles them on a network
     * thread.
     */
    @SuppressWarnings("unchecked")
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Registration<M> registration = (Registration<M>) byType.get(message.getClass());
        if (registration == null) {
            throw new IllegalArgumentException("Unregistered message " + message.getClass() + " on " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.writeByte(registration.index());
        registration.encoder().accept(message, buffer);
        // Only the client in this game receives anything; a remote player's client is not here.
        Minecraft client = target.player().get().f_8906_.client();
        if (client != null) {
            receive(buffer, client);
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(FriendlyByteBuf buffer, Minecraft client) {
        Registration<M> registration = (Registration<M>) byIndex.get((int) buffer.readByte());
        M message = registration.decoder().apply(buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(client::execute);
        registration.handler().accept(message, () -> context);
    }
}
