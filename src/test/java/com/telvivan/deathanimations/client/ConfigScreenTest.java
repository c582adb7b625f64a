/*
 * Drives the mod's config screen the way a user does, through wheel, scrollbar, clicks and typed
 * keys, and then reads the saved TOML files to check what was stored. The screen is always opened
 * with a fresh mods-list screen as its parent. Widgets are found by label prefix and scrolled into
 * the panel before each click. Every test starts from deleted and reloaded client defaults, and
 * the tests share one game folder, so any FFmpeg binaries copied in are removed again.
 */
package com.telvivan.deathanimations.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.telvivan.deathanimations.TestGame;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.config.ServerConfig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import standin.DownloadServer;

class ConfigScreenTest {
    /** The scrollbar's x at the 427-wide window: the panel is 350 wide from centre - 170, then a 4 px gap. */
    private static final int SCROLLBAR_X = 401;
    private static Minecraft mc;
    private static Screen modsList;

    @BeforeAll
    static void start() throws Exception {
        mc = TestGame.start();
        TestGame.framesFolder("red", 4, 4, 10, 0xFF0000);
    }

    /** Each test starts from the client defaults, as after a first start. */
    @BeforeEach
    void defaults() throws Exception {
        // Deleting the file and reloading the client configs puts every setting back to its
        // default before each test.
        Files.delete(FMLPaths.CONFIGDIR.get().resolve("deathanimations-client.toml"));
        ModLoader.get().loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
    }

    @Test
    void configScreenFromTheModsListScrollsAndSavesEachSetting() throws Exception {
        TestGame.joinWorld();
        open();
        // One wheel notch down lowers the value m_252907_ returns by 16; a click on the scrollbar
        // track at y 170 then moves it a further 129.
        int top = widget("Use frames").m_252907_();
        mc.mouseScrolled(200, 100, -1);
        assertEquals(top - 16, widget("Use frames").m_252907_());
        mc.mouseClicked(SCROLLBAR_X, 170, 0);
        assertEquals(top - 16 - 129, widget("Use frames").m_252907_());
        // Fifty notches up returns to the top; dragging the thumb from y 30 to y 300 then reaches
        // the bottom, where "Refresh media" becomes f_93623_.
        mc.mouseScrolled(200, 100, 50);
        mc.mouseClicked(SCROLLBAR_X, 30, 0);
        mc.mouseDragged(SCROLLBAR_X, 300, 0, 0, 270);
        mc.mouseReleased(SCROLLBAR_X, 300, 0);
        assertTrue(widget("Refresh media").f_93623_);
        screenshot("config-screen-bottom");

        click("Media");
        click("Play audio");
        click("Loop animation");
        click("Scale mode");
        click("Position");
        // Two clicks step the input mode twice, to the CUSTOM value expected below, which is the
        // mode in which "Configure" opens the rules screen.
        click("Input during");
        click("Input during");
        click("Configure");
        assertInstanceOf(CustomInputRulesScreen.class, mc.f_91080_);
        click("Back");
        // The colon tells the toggle apart from the "Green screen color" box, since widget()
        // matches on a label prefix.
        click("Green screen:");
        click("Green screen color");
        // Seven backspaces clear a seven-character value such as the default "#00FF00" before the
        // new colour is typed.
        type("\b\b\b\b\b\b\b#123456");
        click("Remove nearby");
        click("Tolerance");
        type("\b\b\b\b0.5");
        screenshot("config-screen");
        // The expected list is in the same order as the keys read from the file; strings keep
        // their TOML quotes.
        assertEquals(List.of("\"red\"", "false", "true", "\"FILL\"", "\"TOP\"", "\"CUSTOM\"", "true", "\"#123456\"", "true", "0.5"),
            List.of(saved("selectedMedia"), saved("playVideoAudio"), saved("loopAnimation"), saved("scaleMode"), saved("position"),
                saved("inputMode"), saved("greenScreenEnabled"), saved("greenScreenHex"), saved("removeNearbyColors"), saved("nearbyTolerance")));

        // Server settings go to the joined world's serverconfig file, which is why this test joins
        // a world first; "\b3" replaces a one-character count.
        click("Spectator on death");
        click("Deaths required");
        type("\b3");
        click("Spectator respawns");
        click("Fast respawn");
        String server = Files.readString(mc.getSingleplayerServer().getWorldPath().resolve("serverconfig/deathanimations-server.toml"));
        assertTrue(server.contains("enableSpectatorOnDeath = true") && server.contains("deathsRequiredForSpectator = 3")
            && server.contains("spectatorRespawnAtDeathLocation = true") && server.contains("fastRespawn = true"), server);

        // The new "white" folder only shows once "Refresh media" rescans; one Media click then
        // moves the selection from red to white.
        TestGame.framesFolder("white", 4, 4, 10, 0xFFFFFF);
        click("Refresh media");
        click("Media");
        assertEquals("\"white\"", saved("selectedMedia"));
        // Done must go back to the exact parent screen that open() created.
        click("Done");
        assertSame(modsList, mc.f_91080_);

        open();
        // A download server answering 503 still lets "Run FFmpeg setup" open the setup screen.
        DownloadServer.start(TestGame.gameDir.resolve("downloads")).failWith(503);
        click("Run FFmpeg setup");
        assertInstanceOf(SetupScreen.class, mc.f_91080_);
    }

    @Test
    void customInputRulesScreenSavesEachOfItsToggles() throws Exception {
        ClientConfig.setInputMode(ClientConfig.InputMode.CUSTOM);
        open();
        click("Configure");
        Screen rules = mc.f_91080_;
        screenshot("custom-input-rules");
        // The keys follow the order of the first seventeen children of the rules screen, so index
        // i of keys names the toggle at index i.
        List<String> keys = List.of("MoveForward", "MoveBack", "MoveLeft", "MoveRight", "Jump", "Sneak", "Sprint", "MouseLook",
            "PauseMenu", "Inventory", "Advancements", "Social", "Chat", "Command", "F5CameraToggle", "Drop", "SwapOffhand");
        List<AbstractWidget> toggles = rules.children().subList(0, keys.size());
        assertTrue(toggles.get(11).getMessage().getString().startsWith("Allow P:"));
        for (int i = 0; i < keys.size(); i++) {
            assertEquals("true", saved("allow" + keys.get(i)));
            click(toggles.get(i));
            assertEquals("false", saved("allow" + keys.get(i)), keys.get(i));
        }
        // After scrolling to the top the last toggle is no longer f_93623_, and a click on the
        // track at y 190 brings it back.
        mc.mouseScrolled(200, 100, 50);
        assertFalse(toggles.get(16).f_93623_);
        mc.mouseClicked(SCROLLBAR_X, 190, 0);
        assertTrue(toggles.get(16).f_93623_);
        click("Back");
        assertInstanceOf(DeathAnimationsConfigScreen.class, mc.f_91080_);
    }

    @Test
    void videoModeNeedsFfmpegAndAVanishedSelectionFallsBackToNone() throws Exception {
        // Video mode needs FFmpeg, so with none installed, opening the screen stores "use frames"
        // as true again, and clicking the toggle leaves it at true.
        ClientConfig.setModeUseFrames(false);
        open();
        assertEquals("true", saved("modeUseFrames"));
        click("Use frames");
        assertEquals("true", saved("modeUseFrames"));
        assertEquals("FFmpeg is not installed", status());
        // A selected folder that no longer exists falls back to "None" as soon as the screen
        // opens.
        ClientConfig.setSelectedMedia("gone");
        open();
        assertEquals("\"None\"", saved("selectedMedia"));

        Files.writeString(TestGame.gameDir.resolve("deathvideo/videos/clip.mp4"), "");
        Path ffmpeg = TestGame.gameDir.resolve("ffmpeg");
        // Copying the machine's binaries into the game's ffmpeg folder counts as installed; the
        // finally block deletes them so later tests in this class see no FFmpeg.
        Files.copy(Path.of("/usr/bin/ffmpeg"), ffmpeg.resolve("ffmpeg"));
        Files.copy(Path.of("/usr/bin/ffprobe"), ffmpeg.resolve("ffprobe"));
        try {
            ClientConfig.setSelectedMedia("red");
            open();
            click("Source video");
            click("Generate frames");
            assertEquals("Select a source video first", status());
            click("Use frames");
            assertEquals(List.of("false", "\"None\""), List.of(saved("modeUseFrames"), saved("selectedMedia")));
        } finally {
            Files.delete(ffmpeg.resolve("ffmpeg"));
            Files.delete(ffmpeg.resolve("ffprobe"));
        }
    }

    @Test
    void textBoxesStoreOnlyWellFormedValues() throws Exception {
        ClientConfig.setGreenScreenEnabled(true);
        ClientConfig.setRemoveNearbyColors(true);
        ServerConfig.setEnableSpectatorOnDeath(true);
        open();
        click("Green screen color");
        // "#12ab" is not a full colour, so the default stays saved; "ef" completes six hex digits,
        // and a seventh digit is refused, keeping the last good value.
        type("\b\b\b\b\b\b\b#12ab");
        assertEquals("\"#00FF00\"", saved("greenScreenHex"));
        type("ef");
        assertEquals("\"#12abef\"", saved("greenScreenHex"));
        type("0");
        assertEquals("\"#12abef\"", saved("greenScreenHex"));
        click("Tolerance");
        type("\b\b\b\b");
        String cleared = saved("nearbyTolerance");
        // Text that is not a number leaves whatever was stored when the box was cleared.
        type("abc");
        assertEquals(cleared, saved("nearbyTolerance"));
        // Out-of-range numbers are clamped: 1.5 is saved as 1.0 and -2 as 0.0.
        type("\b\b\b1.5");
        assertEquals("1.0", saved("nearbyTolerance"));
        type("\b\b\b-2");
        assertEquals("0.0", saved("nearbyTolerance"));
        click("Deaths required");
        // Set after the click so that each refused entry can be checked against a known count of
        // 2; twelve backspaces clear any earlier text.
        ServerConfig.setDeathsRequiredForSpectator(2);
        for (String refused : List.of("0", "-3", "0.5", "x1")) {
            type("\b".repeat(12) + refused);
            assertEquals(2, ServerConfig.deathsRequiredForSpectator, refused);
        }
        type("\b".repeat(12) + "7");
        assertEquals(7, ServerConfig.deathsRequiredForSpectator);
    }

    /** Opens the config screen as the mods list's Config button does, with the mods list as its parent. */
    private static void open() {
        // A new parent screen on every call lets the Done check compare against the latest one.
        modsList = new Screen(Component.m_237113_("Mods")) {
        };
        mc.m_91152_(modsList);
        mc.m_91152_(ModLoader.get().configScreen());
    }

    private static AbstractWidget widget(String label) {
        // Matches the first child whose label starts with the text, and throws if there is none.
        return mc.f_91080_.children().stream().filter(w -> w.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
    }

    private static void click(String label) {
        click(widget(label));
    }

    /** Scrolls the widget into the panel with the wheel, as a user does, then clicks it. */
    private static void click(AbstractWidget widget) {
        // At most 40 wheel notches, upward when the widget sits above y 100 and downward
        // otherwise, then a press and release 5 px inside its corner.
        for (int i = 0; i < 40 && !widget.f_93623_; i++) {
            mc.mouseScrolled(200, 100, widget.m_252907_() < 100 ? 1 : -1);
        }
        mc.mouseClicked(widget.getX() + 5, widget.m_252907_() + 5, 0);
        mc.mouseReleased(widget.getX() + 5, widget.m_252907_() + 5, 0);
    }

    /** Types into the focused box; '\b' is backspace. */
    private static void type(String text) {
        for (char c : text.toCharArray()) {
            if (c == '\b') {
                mc.keyPressed(259);
            } else {
                mc.charTyped(c);
            }
        }
    }

    /** A setting's value as saved in the client config file. */
    private static String saved(String key) throws Exception {
        for (String line : Files.readAllLines(TestGame.gameDir.resolve("config/deathanimations-client.toml"))) {
            if (line.strip().startsWith(key + " = ")) {
                // Returns the raw text after "key = ", so strings keep their quotes, or null when
                // the key is not in the file.
                return line.strip().substring(key.length() + 3);
            }
        }
        return null;
    }

    private static String status() throws Exception {
        // Reads the private status field by reflection, so the current screen must be the config
        // screen.
        Field status = DeathAnimationsConfigScreen.class.getDeclaredField("statusMessage");
        status.setAccessible(true);
        return ((Component) status.get(mc.f_91080_)).getString();
    }

    private static void screenshot(String name) throws Exception {
        // Renders first so that the saved image shows the screen as it is now.
        mc.render();
        mc.m_91268_().saveScreenshot(Path.of("target/screenshots", name + ".png"));
    }
}
