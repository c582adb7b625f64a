/*
 * Records a player's dimension, position and facing at death and keeps it in two places: a
 * concurrent map keyed by UUID, and a compound under the "deathanimations" key of the player's
 * persistent data, which also holds an optional pending-teleport flag. saveSnapshot writes both
 * places, and copyToClone moves the compound to the player object that replaces the dead one.
 * consumePendingTeleportFlag reads and clears the flag. readSnapshot rebuilds the snapshot from
 * the compound and falls back to the map.
 */
package com.telvivan.deathanimations.server;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class DeathLocationTracker {
    public record DeathSnapshot(ResourceKey<Level> dim, double x, double y, double z, float yaw, float pitch) {
    }

    // In-memory cache, used when the player tag holds no snapshot
    public static final ConcurrentHashMap<UUID, DeathSnapshot> LAST_DEATH = new ConcurrentHashMap<>();

    public static final String NBT_ROOT = "deathanimations";
    public static final String NBT_PENDING = "pendingSpectatorTp";

    public static final String NBT_DIM = "deathDim";
    public static final String NBT_X = "deathX";
    public static final String NBT_Y = "deathY";
    public static final String NBT_Z = "deathZ";
    // NBT/MC uses float for yaw/pitch
    public static final String NBT_YAW = "deathYaw";
    public static final String NBT_PITCH = "deathPitch";

    private DeathLocationTracker() {
    }

    public static DeathSnapshot snapshotFrom(ServerPlayer player) {
        return new DeathSnapshot(
                player.m_284548_().m_46472_(),
                player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_()
        );
    }

    /**
     * Each call overwrites the location, but the pending flag is only ever set to true here, so a
     * flag from an earlier death stays until consumePendingTeleportFlag clears it.
     */
    public static void saveSnapshot(ServerPlayer player, DeathSnapshot snap, boolean markPendingSpectatorTeleport) {
        LAST_DEATH.put(player.m_20148_(), snap);

        CompoundTag root = player.getPersistentData().m_128469_(NBT_ROOT);
        // The dimension is stored as its location string, which readSnapshot parses back into a
        // key.
        root.m_128359_(NBT_DIM, snap.dim().m_135782_().toString());
        root.m_128347_(NBT_X, snap.x());
        root.m_128347_(NBT_Y, snap.y());
        root.m_128347_(NBT_Z, snap.z());
        root.m_128350_(NBT_YAW, snap.yaw());
        root.m_128350_(NBT_PITCH, snap.pitch());

        if (markPendingSpectatorTeleport) {
            root.m_128379_(NBT_PENDING, true);
        }

        // Putting the compound back under the root key keeps it stored even when it was not
        // present before this call.
        player.getPersistentData().m_128365_(NBT_ROOT, root);
    }

    public static void copyToClone(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
        CompoundTag oldRoot = oldPlayer.getPersistentData().m_128469_(NBT_ROOT);
        // Only a non-empty root is copied, so the new player's data is left alone when nothing was
        // saved.
        if (!oldRoot.m_128456_()) {
            newPlayer.getPersistentData().m_128365_(NBT_ROOT, oldRoot.m_6426_());
        }
    }

    /**
     * Returns true once for the player, then clears the pending flag.
     */
    public static boolean consumePendingTeleportFlag(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().m_128469_(NBT_ROOT);
        boolean pending = root.m_128471_(NBT_PENDING);
        // Only a true flag is written back, as false, so a second call straight after returns
        // false.
        if (pending) {
            root.m_128379_(NBT_PENDING, false);
            player.getPersistentData().m_128365_(NBT_ROOT, root);
        }
        return pending;
    }

    public static DeathSnapshot readSnapshot(ServerPlayer player, MinecraftServer server) {
        CompoundTag root = player.getPersistentData().m_128469_(NBT_ROOT);
        // The compound is used only when it holds the dimension entry. Otherwise, or when the
        // string fails to parse to an id, the map entry is returned, which is null for a player
        // with no recorded death.
        if (!root.m_128456_() && root.m_128441_(NBT_DIM)) {
            String dimStr = root.m_128461_(NBT_DIM);
            ResourceLocation dimId = ResourceLocation.m_135820_(dimStr);
            if (dimId != null) {
                ResourceKey<Level> dim = ResourceKey.m_135785_(Registries.f_256858_, dimId);
                return new DeathSnapshot(
                        dim,
                        root.m_128459_(NBT_X),
                        root.m_128459_(NBT_Y),
                        root.m_128459_(NBT_Z),
                        root.m_128457_(NBT_YAW),
                        root.m_128457_(NBT_PITCH)
                );
            }
        }

        return LAST_DEATH.get(player.m_20148_());
    }

    /**
     * Removes only the map entry; the compound in persistent data is left in place.
     */
    public static void clearSnapshot(UUID playerId) {
        LAST_DEATH.remove(playerId);
    }
}
