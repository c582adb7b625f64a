/*
 * Holds the server-side death settings as a Forge spec whose values refresh copies into public
 * static fields on each load event for that spec. The setters persist through the spec and save
 * while a config is loaded. With none loaded, they set only the cached field, which the next
 * load's refresh replaces with the file's value.
 */
package com.telvivan.deathanimations.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Unlike the client class, this subscriber has no side restriction, so it receives config events
 * on every side.
 */
@Mod.EventBusSubscriber(modid = "deathanimations", bus = Mod.EventBusSubscriber.Bus.MOD)
public class ServerConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.BooleanValue ENABLE_SPECTATOR_ON_DEATH = BUILDER
            .comment("If true, players are moved to spectator after reaching the configured death count")
            .define("enableSpectatorOnDeath", false);

    /**
     * The spec bounds this from 1 up to Integer.MAX_VALUE.
     */
    private static final ForgeConfigSpec.IntValue DEATHS_REQUIRED_FOR_SPECTATOR = BUILDER
            .comment("Number of deaths required before switching a player to spectator")
            .defineInRange("deathsRequiredForSpectator", 1, 1, Integer.MAX_VALUE);

    private static final ForgeConfigSpec.BooleanValue SPECTATOR_RESPAWN_AT_DEATH_LOCATION = BUILDER
            .comment("When player enters spectator mode due to death count, respawn them at their death location")
            .define("spectatorRespawnAtDeathLocation", false);

    private static final ForgeConfigSpec.BooleanValue FAST_RESPAWN = BUILDER
            .comment("If true, skip the death screen and immediately respawn the player")
            .define("fastRespawn", false);

    public static final ForgeConfigSpec SPEC = BUILDER.build();

    public static boolean enableSpectatorOnDeath;
    public static int deathsRequiredForSpectator;
    public static boolean spectatorRespawnAtDeathLocation;
    public static boolean fastRespawn;

    private static ModConfig configRef;

    public static void refresh() {
        enableSpectatorOnDeath = ENABLE_SPECTATOR_ON_DEATH.get();
        deathsRequiredForSpectator = DEATHS_REQUIRED_FOR_SPECTATOR.get();
        spectatorRespawnAtDeathLocation = SPECTATOR_RESPAWN_AT_DEATH_LOCATION.get();
        fastRespawn = FAST_RESPAWN.get();
    }

    @SubscribeEvent
    static void onLoad(ModConfigEvent event) {
        // The client spec's events also arrive here, so only this SPEC is handled. An unloaded
        // config (its world closed) is let go, so the setters change only the fields again.
        if (event.getConfig().getSpec() != SPEC) return;
        // Loading and reloading store the config and refresh. Unloading clears it without
        // refreshing, so the cached fields keep their last values.
        configRef = event instanceof ModConfigEvent.Unloading ? null : event.getConfig();
        if (configRef != null) refresh();
    }

    /**
     * Each setter takes one of two paths. With no loaded config, it changes only the cached field
     * and saves nothing; otherwise it sets the spec, refreshes every field from it and writes the
     * file.
     */
    public static void setEnableSpectatorOnDeath(boolean value) {
        if (configRef == null) {
            enableSpectatorOnDeath = value;
            return;
        }
        ENABLE_SPECTATOR_ON_DEATH.set(value);
        refresh();
        save();
    }

    public static void setDeathsRequiredForSpectator(int value) {
        if (configRef == null) {
            deathsRequiredForSpectator = value;
            return;
        }
        DEATHS_REQUIRED_FOR_SPECTATOR.set(value);
        refresh();
        save();
    }

    public static void setFastRespawn(boolean value) {
        if (configRef == null) {
            fastRespawn = value;
            return;
        }
        FAST_RESPAWN.set(value);
        refresh();
        save();
    }

    public static void setSpectatorRespawnAtDeathLocation(boolean value) {
        if (configRef == null) {
            spectatorRespawnAtDeathLocation = value;
            return;
        }
        SPECTATOR_RESPAWN_AT_DEATH_LOCATION.set(value);
        refresh();
        save();
    }

    /**
     * A no-op after an Unloading event has cleared configRef.
     */
    private static void save() {
        if (configRef != null) {
            configRef.save();
        }
    }
}
