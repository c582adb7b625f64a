package com.telvivan.deathanimations.network;

import com.telvivan.deathanimations.client.DeathAnimationController;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client trigger with no payload: the dying player's client plays its death animation.
 */
public final class PlayDeathAnimationMessage {
    public static final PlayDeathAnimationMessage INSTANCE = new PlayDeathAnimationMessage();

    private PlayDeathAnimationMessage() {
    }

    public static void encode(PlayDeathAnimationMessage message, FriendlyByteBuf buffer) {
    }

    public static PlayDeathAnimationMessage decode(FriendlyByteBuf buffer) {
        return INSTANCE;
    }

    public static void handle(PlayDeathAnimationMessage message, Supplier<NetworkEvent.Context> context) {
        // The double lambda keeps DeathAnimationController from being loaded on a dedicated server.
        context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DeathAnimationController.get().triggerFromServer()));
        context.get().setPacketHandled(true);
    }
}
