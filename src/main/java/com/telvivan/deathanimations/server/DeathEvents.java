/*
 * Server-side reactions to player death, respawn, cloning, login and server ticks, steered by
 * ServerConfig flags. A death sends the client trigger, saves the death location through
 * DeathLocationTracker and adds one to a per-player death count kept in a scoreboard objective.
 * Once the count reaches deathsRequiredForSpectator, a switch to spectator mode is queued. A death
 * can also set a pending-teleport flag in persistent data, which is carried across the clone event
 * and consumed on respawn to move the player back to the death spot. Each tick keeps the
 * fast-respawn rule in line with the config.
 */
package com.telvivan.deathanimations.server;

import com.telvivan.deathanimations.DeathAnimations;
import com.telvivan.deathanimations.config.ServerConfig;
import com.telvivan.deathanimations.network.NetworkHandler;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class DeathEvents {

    /**
     * The count lives in the world scoreboard under this name, so death, respawn and join all read
     * the same value.
     */
    private static final String DEATH_OBJECTIVE = "deathanimations_deaths";

    /**
     * Null until the rule is first written and again on each join, so the next call always writes it.
     */
    private Boolean lastAppliedImmediateRespawn;

    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Notify the client so it can play the death animation.
        NetworkHandler.sendDeathTrigger(player);

        if (ServerConfig.enableSpectatorOnDeath) {
            int deaths = incrementDeathCount(player);

            // Equality rather than >= flags the teleport once. With a threshold of 3, death 3
            // flags it and death 4 does not, though both still queue spectator mode below.
            boolean reachedThresholdNow = (deaths == ServerConfig.deathsRequiredForSpectator);
            DeathLocationTracker.DeathSnapshot snap = DeathLocationTracker.snapshotFrom(player);
            boolean markPendingTeleport = ServerConfig.spectatorRespawnAtDeathLocation && reachedThresholdNow;

            // Always store the snapshot; only flag a pending teleport when the
            // threshold is reached by this death.
            DeathLocationTracker.saveSnapshot(player, snap, markPendingTeleport);
            DeathAnimations.LOGGER.debug("Saved death snapshot for {} at {} {} {} ({}) pending={}",
                    player.m_36316_().getName(), snap.x(), snap.y(), snap.z(), snap.dim().m_135782_(), markPendingTeleport);

            if (deaths >= ServerConfig.deathsRequiredForSpectator) {
                scheduleSpectator(player);
            }
        } else {
            // Store the snapshot without a pending teleport.
            DeathLocationTracker.DeathSnapshot snap = DeathLocationTracker.snapshotFrom(player);
            // With spectator-on-death off, the location is still saved so readSnapshot has data,
            // but no teleport is flagged.
            DeathLocationTracker.saveSnapshot(player, snap, false);
            DeathAnimations.LOGGER.debug("Saved death snapshot for {} at {} {} {} ({})",
                    player.m_36316_().getName(), snap.x(), snap.y(), snap.z(), snap.dim().m_135782_());
        }

        if (ServerConfig.fastRespawn) {
            forceRespawn(player);
        }
    }

    @SubscribeEvent
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The spectator switch is repeated for the player object this respawn event carries,
        // decided by the scoreboard count.
        if (ServerConfig.enableSpectatorOnDeath) {
            int deaths = getDeathCount(player);
            if (deaths >= ServerConfig.deathsRequiredForSpectator) {
                scheduleSpectator(player);
            }

            // The && means the flag is consumed only when death-location respawn is enabled. The
            // flag is consumed before the snapshot is read, so if the snapshot is missing the flag
            // is already cleared and no later respawn retries the teleport.
            if (ServerConfig.spectatorRespawnAtDeathLocation && DeathLocationTracker.consumePendingTeleportFlag(player)) {
                DeathLocationTracker.DeathSnapshot snap = DeathLocationTracker.readSnapshot(player, player.f_8924_);
                if (snap == null) {
                    DeathAnimations.LOGGER.warn("Missing death snapshot for {} while applying spectator death teleport",
                            player.m_36316_().getName());
                    return;
                }

                // Inside the task the player is looked up again by id instead of using the
                // captured object, and a null result stops the teleport with a warning.
                UUID playerId = player.m_20148_();
                player.f_8924_.execute(() -> player.f_8924_.execute(() -> {
                    ServerPlayer livePlayer = player.f_8924_.m_6846_().m_11259_(playerId);
                    if (livePlayer == null) {
                        DeathAnimations.LOGGER.warn("Player {} disconnected before spectator death teleport", playerId);
                        return;
                    }

                    applySpectatorRespawnLocation(livePlayer, snap);
                    // Only the in-memory entry is removed; the compound in persistent data stays
                    // until the next death overwrites it.
                    DeathLocationTracker.clearSnapshot(playerId);
                }));
            }
        }
    }

    @SubscribeEvent
    public void onPlayerClone(PlayerEvent.Clone event) {
        // Only carry over snapshot on death respawns, not on dimension travel.
        if (!event.isWasDeath()) return;

        if (!(event.getOriginal() instanceof ServerPlayer oldPlayer)) return;
        if (!(event.getEntity() instanceof ServerPlayer newPlayer)) return;

        DeathLocationTracker.copyToClone(oldPlayer, newPlayer);
    }

    @SubscribeEvent
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Also applied on join so the rule matches the config before the first tick. The last value
        // is forgotten first: it may have been written to another world's server.
        lastAppliedImmediateRespawn = null;
        applyImmediateRespawnRule(player.f_8924_);

        if (ServerConfig.enableSpectatorOnDeath) {
            int deaths = getDeathCount(player);
            if (deaths >= ServerConfig.deathsRequiredForSpectator) {
                scheduleSpectator(player);
            }
        }
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so the rule is checked once per tick; the cache in
        // applyImmediateRespawnRule keeps the actual write to config changes.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }

        applyImmediateRespawnRule(event.getServer());
    }

    /**
     * Adds one to the stored score and returns the new value; ensureObjective first creates the
     * objective if the scoreboard lacks it.
     */
    private static int incrementDeathCount(ServerPlayer player) {
        Scoreboard scoreboard = player.f_8924_.m_129896_();
        Objective objective = ensureObjective(scoreboard);
        Score score = scoreboard.m_83471_(player.m_6302_(), objective);
        int updated = score.m_83400_() + 1;
        score.m_83402_(updated);
        return updated;
    }

    private static int getDeathCount(ServerPlayer player) {
        Scoreboard scoreboard = player.f_8924_.m_129896_();
        Objective objective = ensureObjective(scoreboard);
        return scoreboard.m_83471_(player.m_6302_(), objective).m_83400_();
    }

    /**
     * Looks the objective up by name and creates it only when absent, so every caller shares one
     * objective; its display name is a translation key.
     */
    private static Objective ensureObjective(Scoreboard scoreboard) {
        Objective objective = scoreboard.m_83477_(DEATH_OBJECTIVE);
        if (objective == null) {
            objective = scoreboard.m_83436_(
                    DEATH_OBJECTIVE,
                    ObjectiveCriteria.f_83588_,
                    Component.m_237115_("deathanimations.server.death_objective"),
                    ObjectiveCriteria.RenderType.INTEGER
            );
        }
        return objective;
    }

    /**
     * The mode switch is passed to the server's execute, and any Exception it throws is logged
     * rather than propagated.
     */
    private static void scheduleSpectator(ServerPlayer player) {
        player.f_8924_.execute(() -> {
            try {
                player.m_143403_(GameType.SPECTATOR);
            } catch (Exception e) {
                DeathAnimations.LOGGER.warn("Failed to switch {} to spectator",
                        player.m_36316_().getName(), e);
            }
        });
    }

    /**
     * Sends a game event packet to the client, then passes a PERFORM_RESPAWN client command
     * through the player's connection as though the client had sent it. Any Exception is logged,
     * leaving the normal respawn path.
     */
    private static void forceRespawn(ServerPlayer player) {
        player.f_8924_.execute(() -> {
            try {
                player.f_8906_.m_9829_(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132164_, 1.0F));
                player.f_8906_.m_6272_(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
            } catch (Exception e) {
                DeathAnimations.LOGGER.warn("Fast respawn failed for {} - falling back to default behaviour",
                        player.m_36316_().getName(), e);
            }
        });
    }

    /**
     * Writes the rule only when the cache is null or differs from ServerConfig.fastRespawn. For
     * example, with fastRespawn true and cache true nothing is written; after a join resets the
     * cache to null, the rule is written and the cache becomes true.
     */
    private void applyImmediateRespawnRule(MinecraftServer server) {
        boolean target = ServerConfig.fastRespawn;
        // The null test must come first, because comparing the Boolean with a boolean unboxes it
        // and would throw on null.
        if (lastAppliedImmediateRespawn == null || lastAppliedImmediateRespawn != target) {
            server.m_129900_().m_46170_(GameRules.f_46156_).m_46246_(target, server);
            lastAppliedImmediateRespawn = target;
        }
    }

    private void applySpectatorRespawnLocation(ServerPlayer player, DeathLocationTracker.DeathSnapshot snap) {
        try {
            // The level is resolved from the snapshot's dimension key, and a null result skips the
            // teleport.
            ServerLevel targetLevel = player.f_8924_.m_129880_(snap.dim());
            if (targetLevel == null) {
                DeathAnimations.LOGGER.warn("Could not resolve death dimension {} for {}; skipping spectator death teleport",
                        snap.dim().m_135782_(), player.m_36316_().getName());
                return;
            }

            player.m_143403_(GameType.SPECTATOR);
            player.m_8999_(targetLevel, snap.x(), snap.y(), snap.z(), snap.yaw(), snap.pitch());
            DeathAnimations.LOGGER.info("Applied spectator death teleport for {} to {} {} {} ({})",
                    player.m_36316_().getName(), snap.x(), snap.y(), snap.z(), snap.dim().m_135782_());
        } catch (Exception e) {
            DeathAnimations.LOGGER.warn("Failed to move {} to death location spectator respawn",
                    player.m_36316_().getName(), e);
        }
    }

}
