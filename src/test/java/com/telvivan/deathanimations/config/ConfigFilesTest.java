/*
 * Checks how the client and server config files are written, read and migrated, using the TOML
 * files in the config folder and in a world's serverconfig folder. Each test edits the file text
 * directly, reloads it, and reads the static fields of ClientConfig or ServerConfig. The tests
 * share the one client file and those static fields, so the first test sees the defaults only
 * while nothing has rewritten the file.
 */
package com.telvivan.deathanimations.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.telvivan.deathanimations.TestGame;
import com.telvivan.deathanimations.client.SetupState;
import com.telvivan.deathanimations.config.ClientConfig.InputMode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

class ConfigFilesTest {
    private static Path clientFile;

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
        // Leaving a world opens the title screen, which would offer the FFmpeg setup (a download) otherwise.
        SetupState.skipSetupForCurrentSession();
        clientFile = FMLPaths.CONFIGDIR.get().resolve("deathanimations-client.toml");
    }

    /** The client config is read again, as at the next start of the game. */
    private static void restart() throws Exception {
        // Only CLIENT configs are reloaded, so ServerConfig fields keep their current values.
        ModLoader.get().loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
    }

    @Test
    void clientFileIsWrittenWithDefaultsAtFirstStartAndReadAtEachStart() throws Exception {
        String first = Files.readString(clientFile);
        assertTrue(first.contains("modeUseFrames = true") && first.contains("inputMode = \"ON\"")
            && first.contains("scaleMode = \"FIT\"") && first.contains("allowSwapOffhand = true"), first);
        // Editing the text and then reloading proves scaleMode is read from disk, not kept in
        // memory.
        Files.writeString(clientFile, first.replace("scaleMode = \"FIT\"", "scaleMode = \"ORIGINAL\""));
        restart();
        assertEquals(ClientConfig.ScaleMode.ORIGINAL, ClientConfig.scaleMode);
    }

    @Test
    void legacyInputSettingIsMigratedOnlyWhenInputModeIsAbsent() throws Exception {
        // With inputMode absent, the legacy boolean decides the mode, false giving OFF and true
        // giving ON, and the migrated key is written back into the file.
        for (InputMode mode : new InputMode[] {InputMode.OFF, InputMode.ON}) {
            Files.writeString(clientFile, "allowInputDuringDeathAnimation = " + (mode == InputMode.ON) + "\n");
            restart();
            assertEquals(mode, ClientConfig.inputMode);
            assertTrue(Files.readString(clientFile).contains("inputMode = \"" + mode + "\""));
        }
        Files.writeString(clientFile, "allowInputDuringDeathAnimation = false\n");
        restart();
        // After migration, a mode set through the setter survives a reload, so the legacy key
        // still in the file no longer overrides it.
        ClientConfig.setInputMode(InputMode.ON);
        restart();
        assertEquals(InputMode.ON, ClientConfig.inputMode);
        // When both keys are present the explicit inputMode wins over the legacy false.
        Files.writeString(clientFile, "allowInputDuringDeathAnimation = false\ninputMode = \"CUSTOM\"\n");
        restart();
        assertEquals(InputMode.CUSTOM, ClientConfig.inputMode);
    }

    @Test
    void serverRuleSettersChangeOnlyTheFieldsWhileNoWorldIsOpen() throws Exception {
        ServerConfig.setDeathsRequiredForSpectator(0);
        ServerConfig.setFastRespawn(true);
        assertEquals(0, ServerConfig.deathsRequiredForSpectator);
        assertTrue(ServerConfig.fastRespawn);

        Path world = TestGame.joinWorld().getWorldPath().resolve("serverconfig/deathanimations-server.toml");
        // Joining reads the world's server file, replacing the 0 set while no world was open.
        assertEquals(1, ServerConfig.deathsRequiredForSpectator);
        // With a world open the setter also writes the world's file.
        ServerConfig.setFastRespawn(true);
        assertTrue(Files.readString(world).contains("fastRespawn = true"));

        TestGame.minecraft.disconnect();
        // After disconnecting only the field changes; the file still holds the value written while
        // the world was open.
        ServerConfig.setFastRespawn(false);
        assertEquals(false, ServerConfig.fastRespawn);
        assertTrue(Files.readString(world).contains("fastRespawn = true"));
    }
}
