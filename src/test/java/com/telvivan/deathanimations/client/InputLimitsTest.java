/*
 * Checks how the input mode limits the player while a death animation plays. OFF blocks keys,
 * screens, view and camera changes and puts them back to what they were when the animation
 * started. CUSTOM blocks only the actions whose rule is false, and ON limits nothing. Each test
 * begins with every rule allowed, keys released, no screen, no animation and survival mode, then
 * dies on the server and respawns through the death screen so the animation is still running while
 * input is tried.
 */
package com.telvivan.deathanimations.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.telvivan.deathanimations.TestGame;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.config.ClientConfig.InputAction;
import com.telvivan.deathanimations.config.ClientConfig.InputMode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.fml.ModLoader;

class InputLimitsTest {
    /**
     * The order must match InputAction's ordinals, because the tests pick a setter with
     * action.ordinal().
     */
    private static final List<Consumer<Boolean>> SETTERS = List.of(ClientConfig::setAllowMoveForward, ClientConfig::setAllowMoveBack,
            ClientConfig::setAllowMoveLeft, ClientConfig::setAllowMoveRight, ClientConfig::setAllowJump, ClientConfig::setAllowSneak,
            ClientConfig::setAllowSprint, ClientConfig::setAllowMouseLook, ClientConfig::setAllowPauseMenu, ClientConfig::setAllowInventory,
            ClientConfig::setAllowAdvancements, ClientConfig::setAllowSocial, ClientConfig::setAllowChat, ClientConfig::setAllowCommand,
            ClientConfig::setAllowF5CameraToggle, ClientConfig::setAllowDrop, ClientConfig::setAllowSwapOffhand);

    private static Minecraft mc;
    private static Options o;
    private final DeathAnimationController controller = DeathAnimationController.get();

    @BeforeAll
    static void start() throws Exception {
        mc = TestGame.start();
        o = mc.f_91066_;
        // Two frames at 1 fps give a two-second animation, long enough for the several ticks each
        // check needs.
        TestGame.framesFolder("slow", 8, 8, 1, 0x112233, 0x445566);
        TestGame.joinWorld();
        ClientConfig.setSelectedMedia("slow");
    }

    @BeforeEach
    void allAllowedNothingPlaying() {
        SETTERS.forEach(setter -> setter.accept(true));
        releaseAll();
        mc.m_91152_(null);
        controller.stop("test");
        TestGame.localServerPlayer().m_143403_(GameType.SURVIVAL);
        // One tick carries the game-mode change and the reset state to the client.
        TestGame.tick(1);
    }

    /** The local player dies on the server, the animation starts, and the player clicks Respawn on the death screen. */
    private LocalPlayer dieAndRespawn() throws Exception {
        // Sleeping longer than the 750 ms drop window makes sure this death starts a new
        // animation.
        Thread.sleep(760);
        TestGame.localServerPlayer().die();
        TestGame.tick(1);
        return respawn();
    }

    private LocalPlayer respawn() {
        assertTrue(controller.isPlaying());
        assertInstanceOf(DeathScreen.class, mc.f_91080_);
        // Clicks the Respawn button and ticks once; the player object returned is the one after
        // respawn.
        mc.mouseClicked(213, 142, 0);
        TestGame.tick(1);
        assertNull(mc.f_91080_);
        return mc.f_91074_;
    }

    private void press(KeyMapping... keys) {
        for (KeyMapping key : keys) {
            mc.pressKey(key);
        }
    }

    private void releaseAll() {
        // Releases only these six mappings; impulsesAfter relies on this to start each press from
        // zero.
        for (KeyMapping key : List.of(o.f_92085_, o.f_92086_, o.f_92087_, o.f_92088_, o.f_92089_, o.f_92090_)) {
            mc.releaseKey(key);
        }
    }

    @Test
    void offStopsMovementKeysScreensAndViewUntilTheAnimationEndsThenTheNextOneCapturesAfresh() throws Exception {
        ClientConfig.setInputMode(InputMode.OFF);
        o.f_92062_ = false;
        o.m_92157_(CameraType.FIRST_PERSON);
        mc.interactions().clear();
        Thread.sleep(760);
        TestGame.localServerPlayer().die();
        TestGame.tick(1);
        // Keys pressed on the death screen must not still be down after respawn.
        press(o.f_92094_, o.f_92093_, o.keyPlayerList);
        TestGame.tick(1);
        LocalPlayer player = respawn();
        assertFalse(o.keyPlayerList.isDown());

        press(o.f_92085_, o.f_92086_, o.f_92089_, o.f_92090_, o.f_92091_, o.f_92096_, o.f_92095_, o.f_92097_,
                o.f_92092_, o.f_92098_, o.keyAdvancements, o.keySocialInteractions, o.keyTogglePerspective);
        player.turn(30, 20);
        o.f_92062_ = true;
        o.f_92063_ = true;
        TestGame.tick(1);
        assertFalse(o.f_92085_.isDown() || o.f_92086_.isDown() || o.f_92089_.isDown() || o.f_92090_.isDown() || o.f_92091_.isDown());
        assertEquals(List.of(0f, 0f, false, false, false), List.of(player.f_108618_.f_108567_, player.f_108618_.f_108566_,
                player.f_108618_.f_108568_, player.f_108618_.f_108572_, player.f_108618_.f_108573_));
        assertFalse(player.isJumping() || player.isShiftKeyDown() || player.isSprinting());
        assertEquals(List.of(), mc.interactions());
        assertNull(mc.f_91080_);
        // Values changed during the animation are put back to those captured when it started: both
        // flags false, first person, yaw and pitch 0.
        assertEquals(List.of(false, false, CameraType.FIRST_PERSON, 0f, 0f),
                List.of(o.f_92062_, o.f_92063_, o.m_92176_(), player.m_146908_(), player.m_146909_()));
        player.m_20334_(0.3, -0.5, 0.2);
        TestGame.tick(1);
        // Horizontal motion is zeroed while the vertical -0.5 is kept.
        assertEquals("(0.0, -0.5, 0.0)", player.m_20184_().toString());

        // Ticks in 50 ms steps until the two-second animation ends, after which the same inputs
        // act normally.
        while (controller.isPlaying()) {
            Thread.sleep(50);
            TestGame.tick(1);
        }
        press(o.f_92085_, o.f_92096_, o.keyTogglePerspective);
        player.turn(30, 20);
        o.f_92062_ = true;
        TestGame.tick(1);
        assertEquals(1f, player.f_108618_.f_108567_);
        assertEquals(List.of("key.attack"), mc.interactions());
        assertEquals(List.of(true, CameraType.THIRD_PERSON_BACK, 30f), List.of(o.f_92062_, o.m_92176_(), player.m_146908_()));
        mc.keyPressed(Minecraft.KEY_ESCAPE);
        assertInstanceOf(PauseScreen.class, mc.f_91080_);
        mc.m_91152_(null);

        dieAndRespawn();
        o.f_92062_ = false;
        o.m_92157_(CameraType.FIRST_PERSON);
        mc.f_91074_.turn(10, 0);
        TestGame.tick(1);
        // The next animation captures the state at its own start, so third person and yaw 30 are
        // what it restores, not the first animation's values.
        assertEquals(List.of(true, CameraType.THIRD_PERSON_BACK, 30f), List.of(o.f_92062_, o.m_92176_(), mc.f_91074_.m_146908_()));
    }

    @Test
    void customFollowsEachRuleAndAllSeventeenAllowedLimitNothing() throws Exception {
        ClientConfig.setInputMode(InputMode.CUSTOM);
        SETTERS.get(InputAction.MOVE_FORWARD.ordinal()).accept(false);
        SETTERS.get(InputAction.JUMP.ordinal()).accept(false);
        SETTERS.get(InputAction.CHAT.ordinal()).accept(false);
        SETTERS.get(InputAction.INVENTORY.ordinal()).accept(false);
        SETTERS.get(InputAction.MOUSE_LOOK.ordinal()).accept(false);
        o.m_92157_(CameraType.FIRST_PERSON);
        LocalPlayer player = dieAndRespawn();
        float yaw = player.m_146908_();

        press(o.f_92085_, o.f_92089_, o.f_92092_, o.keyTogglePerspective);
        player.turn(30, 20);
        // Forward, jump, inventory and mouse look are blocked, so the impulse, jump and view stay
        // unchanged; the camera toggle is still allowed.
        TestGame.tick(1);
        assertEquals(List.of(0f, false, 0.0, false), List.of(player.f_108618_.f_108567_, o.f_92089_.isDown(), player.m_20184_().f_82480_, player.isJumping()));
        assertNull(mc.f_91080_);
        assertEquals(List.of(CameraType.THIRD_PERSON_BACK, yaw), List.of(o.m_92176_(), player.m_146908_()));
        press(o.f_92098_);
        TestGame.tick(1);
        assertInstanceOf(ChatScreen.class, mc.f_91080_);
        mc.m_91152_(null);
        // With the camera rule now blocked, the perspective stays where the last allowed toggle
        // left it.
        SETTERS.get(InputAction.F5_CAMERA_TOGGLE.ordinal()).accept(false);
        press(o.keyTogglePerspective);
        TestGame.tick(1);
        assertEquals(CameraType.THIRD_PERSON_BACK, o.m_92176_());

        // With all seventeen rules allowed, CUSTOM lets movement, turning and the inventory screen
        // through as ON does.
        SETTERS.forEach(setter -> setter.accept(true));
        press(o.f_92085_, o.f_92092_);
        player.turn(30, 0);
        TestGame.tick(1);
        assertEquals(List.of(1f, true, yaw + 30), List.of(player.f_108618_.f_108567_, o.f_92085_.isDown(), player.m_146908_()));
        assertInstanceOf(InventoryScreen.class, mc.f_91080_);
    }

    @Test
    void onLimitsNothing() throws Exception {
        ClientConfig.setInputMode(InputMode.ON);
        o.f_92062_ = false;
        LocalPlayer player = dieAndRespawn();
        mc.interactions().clear();
        press(o.f_92085_, o.f_92096_, o.f_92092_);
        player.turn(30, 0);
        o.f_92062_ = true;
        TestGame.tick(1);
        assertEquals(List.of(1f, true, List.of("key.attack")), List.of(player.f_108618_.f_108567_, o.f_92085_.isDown(), mc.interactions()));
        assertEquals(List.of(true, 30f), List.of(o.f_92062_, player.m_146908_()));
        assertInstanceOf(InventoryScreen.class, mc.f_91080_);
    }

    @Test
    void restrictionsAndAllowedActionsFollowTheModeAndEachCustomRule() {
        ClientConfig.setInputMode(InputMode.ON);
        SETTERS.get(0).accept(false);
        // ON ignores the custom rules, OFF restricts whatever they say, and CUSTOM restricts only
        // when some rule is false.
        assertFalse(ClientConfig.hasInputRestrictions());
        assertTrue(ClientConfig.isActionAllowed(InputAction.MOVE_FORWARD));
        ClientConfig.setInputMode(InputMode.OFF);
        SETTERS.get(0).accept(true);
        assertTrue(ClientConfig.hasInputRestrictions());
        assertFalse(ClientConfig.isActionAllowed(InputAction.MOVE_FORWARD));
        ClientConfig.setInputMode(InputMode.CUSTOM);
        assertFalse(ClientConfig.hasInputRestrictions());
        // Blocking one rule at a time must block exactly that action and leave the other sixteen
        // allowed, then the rule is set back.
        for (InputAction action : InputAction.values()) {
            SETTERS.get(action.ordinal()).accept(false);
            assertTrue(ClientConfig.hasInputRestrictions(), action.name());
            for (InputAction other : InputAction.values()) {
                assertEquals(other != action, ClientConfig.isActionAllowed(other), action + " blocked, " + other);
            }
            SETTERS.get(action.ordinal()).accept(true);
        }
    }

    @Test
    void aBlockedScreenIsRefusedOrClosedAtTheTickWithItsInputCancelledWhileAllowedOnesStay() throws Exception {
        ClientConfig.setInputMode(InputMode.OFF);
        dieAndRespawn();
        // In OFF mode Escape is refused, so no pause menu opens.
        mc.keyPressed(Minecraft.KEY_ESCAPE);
        assertNull(mc.f_91080_);

        // A pause menu that got past the opening check: its input is cancelled, and the next tick closes it.
        List<String> got = new ArrayList<>();
        // Setting the screen field directly skips the opening check; each override records an
        // event, so an empty list proves all six inputs were cancelled.
        mc.f_91080_ = new PauseScreen() {
            @Override
            public boolean m_6375_(double x, double y, int button) {
                return got.add("click");
            }

            @Override
            public boolean m_6348_(double x, double y, int button) {
                return got.add("release");
            }

            @Override
            public boolean m_6050_(double x, double y, double delta) {
                return got.add("scroll");
            }

            @Override
            public boolean keyPressed(int key, int scanCode, int modifiers) {
                return got.add("key");
            }

            @Override
            public boolean keyReleased(int key, int scanCode, int modifiers) {
                return got.add("key up");
            }

            @Override
            public boolean charTyped(char c, int modifiers) {
                return got.add("char");
            }
        };
        mc.mouseClicked(10, 10, 0);
        mc.mouseReleased(10, 10, 0);
        mc.mouseScrolled(10, 10, 1);
        mc.keyPressed(65);
        mc.keyReleased(65);
        mc.charTyped('a');
        assertEquals(List.of(), got);
        TestGame.tick(1);
        assertNull(mc.f_91080_);

        // The mod's own config screen is not blocked and stays open after a tick.
        mc.m_91152_(ModLoader.get().configScreen());
        TestGame.tick(1);
        assertInstanceOf(DeathAnimationsConfigScreen.class, mc.f_91080_);
    }

    @Test
    void impulsesFollowTheirSignAndFlyingVerticalSpeedNeedsJumpOrSneak() throws Exception {
        ClientConfig.setInputMode(InputMode.CUSTOM);
        LocalPlayer player = dieAndRespawn();
        // The rules are set after respawn, so they take effect on the running animation; each
        // blocked rule zeroes only its own direction, so the other pair of keys still gives -1 for
        // both impulses.
        SETTERS.get(InputAction.MOVE_FORWARD.ordinal()).accept(false);
        SETTERS.get(InputAction.MOVE_LEFT.ordinal()).accept(false);
        SETTERS.get(InputAction.JUMP.ordinal()).accept(false);
        assertEquals(List.of(0f, 0f), impulsesAfter(player, o.f_92085_, o.f_92086_));
        assertEquals(List.of(-1f, -1f), impulsesAfter(player, o.f_92087_, o.f_92088_));
        // With f_35935_ set and jump blocked, upward speed 0.3 is zeroed while the downward -0.3
        // stays.
        player.m_150110_().f_35935_ = true;
        assertEquals(0.0, verticalAfter(player, 0.3));
        assertEquals(-0.3, verticalAfter(player, -0.3));
        player.m_150110_().f_35935_ = false;

        SETTERS.forEach(setter -> setter.accept(true));
        SETTERS.get(InputAction.MOVE_BACK.ordinal()).accept(false);
        SETTERS.get(InputAction.MOVE_RIGHT.ordinal()).accept(false);
        SETTERS.get(InputAction.SNEAK.ordinal()).accept(false);
        assertEquals(List.of(1f, 1f), impulsesAfter(player, o.f_92085_, o.f_92086_));
        assertEquals(List.of(0f, 0f), impulsesAfter(player, o.f_92087_, o.f_92088_));
        // A tick carries spectator mode to the client; with sneak blocked, the downward speed is
        // zeroed and the upward speed kept.
        TestGame.localServerPlayer().m_143403_(GameType.SPECTATOR);
        TestGame.tick(1);
        assertEquals(0.3, verticalAfter(player, 0.3));
        assertEquals(0.0, verticalAfter(player, -0.3));
    }

    /**
     * Presses, ticks once and releases, so the next call starts from no keys down; returns the two
     * impulse fields of f_108618_.
     */
    private List<Float> impulsesAfter(LocalPlayer player, KeyMapping... keys) {
        press(keys);
        TestGame.tick(1);
        releaseAll();
        return List.of(player.f_108618_.f_108567_, player.f_108618_.f_108566_);
    }

    private double verticalAfter(LocalPlayer player, double vy) {
        // Sets motion to (0, vy, 0) and returns the vertical speed left after one tick.
        player.m_20334_(0, vy, 0);
        TestGame.tick(1);
        return player.m_20184_().f_82480_;
    }
}
