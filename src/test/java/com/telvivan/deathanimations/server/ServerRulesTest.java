/*
 * Tests the mod's server rules in singleplayer worlds: the death trigger sent to the client,
 * spectator mode from the Nth death, moving a spectator back to where they died, fast respawn,
 * copying death-location data across PlayerEvent.Clone, and the game rule that follows
 * fastRespawn. join writes the settings into a new world's serverconfig file before opening it, so
 * each test gets its own world; extra players enter through placeNewPlayer. The checks tick the
 * server directly or through TestGame.tick and read game mode, position, the compound under
 * DeathLocationTracker.NBT_ROOT, or the per-player value named deathanimations_deaths.
 */
package com.telvivan.deathanimations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.telvivan.deathanimations.TestGame;
import com.telvivan.deathanimations.client.DeathAnimationController;
import com.telvivan.deathanimations.client.SetupState;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.config.ServerConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

class ServerRulesTest {
    /**
     * Spectator mode from the second death on.
     */
    private static final String SPECTATOR_AT_2 = "enableSpectatorOnDeath = true\ndeathsRequiredForSpectator = 2\n";
    private static final String TELEPORT = "spectatorRespawnAtDeathLocation = true\n";

    /**
     * The integrated server of the world joined last; every join replaces it.
     */
    private static MinecraftServer server;

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
        // As "Continue without FFmpeg" on the title screen that leaving a world opens.
        SetupState.skipSetupForCurrentSession();
    }

    /** Joins a new world whose serverconfig/deathanimations-server.toml holds the settings. */
    private static void join(String settings) throws IOException {
        if (TestGame.minecraft.f_91073_ != null) {
            TestGame.minecraft.disconnect();
        }
        // Each join uses a new temp folder, so no settings, deaths or saved data carry over
        // between tests.
        Path world = Files.createTempDirectory(TestGame.gameDir, "world");
        Files.createDirectories(world.resolve("serverconfig"));
        // Written before joining, so the world loads with these settings; an empty string sets
        // none of them.
        Files.writeString(world.resolve("serverconfig/deathanimations-server.toml"), settings);
        TestGame.minecraft.joinWorld(world);
        server = TestGame.minecraft.getSingleplayerServer();
    }

    private static ServerPlayer joinOther(String name) {
        // nameUUIDFromBytes always gives the same UUID for a name, so a player removed and added
        // again under one name is the same player to the server.
        ServerPlayer other = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        server.m_6846_().placeNewPlayer(other, null);
        return other;
    }

    /** The local player dies, and clicks Respawn on the death screen after the given server ticks. */
    private static ServerPlayer dieAndClickRespawn(int serverTicks) {
        // The death happens on the server first; the given server ticks then run before the client
        // tick and the click on the death screen.
        TestGame.localServerPlayer().die();
        for (int i = 0; i < serverTicks; i++) {
            server.tick();
        }
        TestGame.minecraft.tick();
        TestGame.minecraft.mouseClicked(213, 142, 0);
        // Fetched again because respawning replaces the ServerPlayer object.
        return TestGame.localServerPlayer();
    }

    /** What a remote player's client sends on its Respawn click. */
    private static ServerPlayer respawn(ServerPlayer player) {
        // Sends the respawn action as the player's client would, then looks the player up again,
        // since respawn makes a new ServerPlayer.
        player.f_8906_.m_6272_(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
        return server.m_6846_().m_11259_(player.m_20148_());
    }

    private static int deaths(ServerPlayer player) {
        return server.m_129896_().m_83471_(player.m_6302_(), server.m_129896_().m_83477_("deathanimations_deaths")).m_83400_();
    }

    private static CompoundTag root(ServerPlayer player) {
        return player.getPersistentData().m_128469_(DeathLocationTracker.NBT_ROOT);
    }

    /**
     * The boolean game rule that the fastRespawn setting drives, as the last test shows.
     */
    private static boolean rule() {
        return server.m_129900_().m_46170_(GameRules.f_46156_).get();
    }

    /** The server log written while the ticks run. */
    private static String logOfTick() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.err is swapped for a buffer around one tick and restored in finally, so even a
        // failing tick puts the real stream back.
        System.setErr(new PrintStream(log, true));
        try {
            TestGame.tick(1);
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void theDeathTriggerGoesToTheDyingPlayerAlone() throws Exception {
        TestGame.framesFolder("red", 8, 8, 10, 0xFF0000, 0xFF0000);
        // A frames folder named red is selected so the local client has something to play.
        ClientConfig.setSelectedMedia("red");
        join("");
        Thread.sleep(760);
        // Another player's death must leave the local client idle.
        joinOther("Other").die();
        TestGame.tick(1);
        assertEquals(DeathAnimationController.State.IDLE, DeathAnimationController.get().getState());

        TestGame.localServerPlayer().die();
        TestGame.tick(1);
        assertEquals(DeathAnimationController.State.PLAYING, DeathAnimationController.get().getState());
        // Stopping playback and resetting the selection keeps later tests in this game from
        // starting the animation.
        DeathAnimationController.get().stop("test");
        ClientConfig.setSelectedMedia("None");
    }

    @Test
    void spectatorFromTheNthDeathOnAndOnRespawnAndJoin() throws IOException {
        join("");
        TestGame.localServerPlayer().die();
        TestGame.tick(1);
        // With no settings a death counts nothing: the lookup by that name stays null and the
        // player stays in survival.
        assertNull(server.m_129896_().m_83477_("deathanimations_deaths"));
        assertEquals(GameType.SURVIVAL, TestGame.localServerPlayer().gameMode());

        join(SPECTATOR_AT_2);
        // With 2 deaths required, the first counts 1 and keeps survival.
        ServerPlayer player = dieAndClickRespawn(1);
        server.tick();
        assertEquals(1, deaths(player));
        assertEquals(GameType.SURVIVAL, player.gameMode());
        // The second death's respawn comes before the server's next tick.
        player = dieAndClickRespawn(0);
        // One server tick after the second respawn the count is 2 and the player is a spectator.
        server.tick();
        assertEquals(2, deaths(player));
        assertEquals(GameType.SPECTATOR, player.gameMode());

        ServerPlayer other = joinOther("Other");
        // Two deaths without a respawn in between still make a remote player a spectator after one
        // tick.
        other.die();
        other.die();
        server.tick();
        assertEquals(GameType.SPECTATOR, other.gameMode());
        server.m_6846_().remove(other);
        other = joinOther("Other");
        // Added again under the same name, the player joins in survival and is made a spectator
        // again on the next server tick.
        assertEquals(GameType.SURVIVAL, other.gameMode());
        server.tick();
        assertEquals(GameType.SPECTATOR, other.gameMode());
    }

    @Test
    void spectatorRespawnsAtTheDeathSpotInTheDeathDimension() throws IOException {
        join(SPECTATOR_AT_2 + TELEPORT);
        // The first death, in the overworld, only counts.
        ServerPlayer player = dieAndClickRespawn(1);
        TestGame.tick(1);
        // These arguments, the Nether at 12.5, 70.0, -3.5 with 90 and 20 degrees, are the values
        // the respawned spectator must end up with.
        player.m_8999_(server.m_129880_(Level.NETHER), 12.5, 70.0, -3.5, 90.0F, 20.0F);
        player = dieAndClickRespawn(1);
        // Respawn happens in the overworld first; the move to the death spot and spectator mode
        // come on the next tick.
        assertEquals(Level.OVERWORLD, player.m_284548_().m_46472_());
        TestGame.tick(1);
        assertEquals(GameType.SPECTATOR, player.gameMode());
        assertEquals(Level.NETHER, player.m_284548_().m_46472_());
        assertEquals(List.of(12.5, 70.0, -3.5, 90.0, 20.0),
                List.of(player.m_20185_(), player.m_20186_(), player.m_20189_(), (double) player.m_146908_(), (double) player.m_146909_()));
        // The pending flag is cleared once the move is done.
        assertFalse(root(player).m_128471_(DeathLocationTracker.NBT_PENDING));
    }

    @Test
    void fastRespawnBringsThePlayerBackWithoutTheDeathScreen() throws IOException {
        join("fastRespawn = true\n");
        ServerPlayer player = TestGame.localServerPlayer();
        player.die();
        TestGame.tick(1);
        ServerPlayer back = TestGame.localServerPlayer();
        // One tick after death the server already holds a new, living player, and the game event
        // with value 1.0 was sent to it.
        assertNotSame(player, back);
        assertFalse(back.isDeadOrDying());
        assertTrue(back.f_8906_.sent().contains(new ClientboundGameEventPacket(ClientboundGameEventPacket.f_132164_, 1.0F)));
        assertNull(TestGame.minecraft.f_91080_);
    }

    @Test
    void thePendingFlagIsSetOnTheNthDeathOnlyAndSurvivesLaterDeaths() throws IOException {
        join(SPECTATOR_AT_2 + TELEPORT);
        ServerPlayer other = joinOther("Other");
        other.die();
        // Each die here is a server-side death with no respawn between: the flag is set on the
        // second, the Nth, and stays set through a third.
        assertFalse(root(other).m_128471_(DeathLocationTracker.NBT_PENDING));
        other.die();
        assertTrue(root(other).m_128471_(DeathLocationTracker.NBT_PENDING));
        other.die();
        assertTrue(root(other).m_128471_(DeathLocationTracker.NBT_PENDING));
        other = respawn(other);
        // Respawn clears the flag, and a fourth death, past the Nth, does not set it again.
        assertFalse(root(other).m_128471_(DeathLocationTracker.NBT_PENDING));
        other.die();
        assertFalse(root(other).m_128471_(DeathLocationTracker.NBT_PENDING));
    }

    @Test
    void theTeleportSkipsAnUnknownDimensionAndAPlayerWhoLeft() throws IOException {
        // With only enableSpectatorOnDeath set, the first death already marks the move.
        join("enableSpectatorOnDeath = true\n" + TELEPORT);
        ServerPlayer other = joinOther("Other");
        other.die();
        // A dimension name the server does not know makes the move fail; it is logged and the
        // player stays at the position given below.
        root(other).m_128359_(DeathLocationTracker.NBT_DIM, "gone:world");
        other = respawn(other);
        other.m_8999_(server.overworld(), 7.0, 65.0, 7.0, 0.0F, 0.0F);
        assertTrue(logOfTick().contains("Could not resolve death dimension gone:world for Other"));
        assertEquals(List.of(7.0, 65.0, 7.0), List.of(other.m_20185_(), other.m_20186_(), other.m_20189_()));

        ServerPlayer third = joinOther("Third");
        third.die();
        // A player removed right after respawning is logged as disconnected instead of moved.
        server.m_6846_().remove(respawn(third));
        assertTrue(logOfTick().contains("disconnected before spectator death teleport"));
    }

    @Test
    void theCloneCopiesANonEmptySnapshotOnDeathAndReadingFallsBackToMemory() throws IOException {
        join("");
        ServerPlayer other = joinOther("Other");
        ServerPlayer next = new ServerPlayer(server, server.overworld(), other.m_36316_());
        CompoundTag own = new CompoundTag();
        own.m_128347_(DeathLocationTracker.NBT_X, 5.0);
        next.getPersistentData().m_128365_(DeathLocationTracker.NBT_ROOT, own);
        // A death clone from a player who has no death data keeps the new player's own NBT_ROOT
        // compound.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(next, other, true));
        assertEquals(own, root(next));

        other.die();
        ServerPlayer travelled = new ServerPlayer(server, server.overworld(), other.m_36316_());
        // The third argument false means no death, and such a clone does not get the snapshot.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(travelled, other, false));
        assertTrue(root(travelled).m_128456_());
        // A death clone after a real death copies the snapshot, with the overworld as its
        // dimension, into a compound of its own rather than the old player's.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(next, other, true));
        assertEquals("minecraft:overworld", root(next).m_128461_(DeathLocationTracker.NBT_DIM));
        assertNotSame(root(other), root(next));

        travelled.getPersistentData().m_128365_(DeathLocationTracker.NBT_ROOT, own);
        // travelled holds the unrelated compound own, so readSnapshot must give the snapshot taken
        // from other at death.
        assertEquals(DeathLocationTracker.snapshotFrom(other), DeathLocationTracker.readSnapshot(travelled, server));
    }

    @Test
    void theImmediateRespawnRuleFollowsTheSettingOnEachJoinAndIsWrittenOnlyOnAChange() throws IOException {
        join("fastRespawn = true\n");
        assertTrue(rule());
        // The rule set to false directly stays false over a tick, since it is written only when
        // fastRespawn changes.
        server.m_129900_().m_46170_(GameRules.f_46156_).m_46246_(false, server);
        TestGame.tick(1);
        assertFalse(rule());
        ServerConfig.setFastRespawn(false);
        TestGame.tick(1);
        // false then true is a change, so the rule becomes true again.
        ServerConfig.setFastRespawn(true);
        TestGame.tick(1);
        assertTrue(rule());

        // A new world with the same setting has the rule on from the start.
        join("fastRespawn = true\n");
        assertTrue(rule());
    }
}
