/*
 * Sets up one play channel under the deathanimations namespace and registers a single
 * server-to-client message, which the server sends to one player's client to start the death
 * animation. register() has to run before sendDeathTrigger, because the message type must be
 * registered on the channel before it can be sent.
 */
package com.telvivan.deathanimations.network;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Centralised handler for the death-animation network channel.
 */
public final class NetworkHandler {

    private static final String PROTOCOL = "1";
    /**
     * Both version predicates accept only "1", so a peer announcing any other protocol string is
     * refused.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("deathanimations", "main"),
            () -> PROTOCOL,
            version -> PROTOCOL.equals(version),
            version -> PROTOCOL.equals(version)
    );

    private static int id = 0;

    private NetworkHandler() {
    }

    public static void register() {
        CHANNEL.registerMessage(id++, PlayDeathAnimationMessage.class,
                PlayDeathAnimationMessage::encode,
                PlayDeathAnimationMessage::decode,
                PlayDeathAnimationMessage::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static void sendDeathTrigger(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), PlayDeathAnimationMessage.INSTANCE);
    }

    public static SimpleChannel getChannel() {
        return CHANNEL;
    }
}
