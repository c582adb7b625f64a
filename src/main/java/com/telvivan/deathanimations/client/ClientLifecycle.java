/*
 * Client-side event hub that advances DeathAnimationController every END tick and draws its
 * overlay over both the HUD and open screens. It also detects entering and leaving a level through
 * the wasInLevel flag, notifying the controller and VideoCacheManager on each transition. While an
 * animation plays and the config defines restrictions, it vetoes or closes disallowed screens and
 * cancels their input events. In that state it also releases blocked key mappings, clamps movement
 * input and velocity, and holds the view settings captured on the first restricted tick. The first
 * unrestricted tick clears the captured view state, the camera lock and the per-playback log
 * flags. Separately, it swaps SetupScreen in for the first title screen when SetupState asks for
 * it.
 */
package com.telvivan.deathanimations.client;

import com.telvivan.deathanimations.DeathAnimations;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.ffmpeg.VideoCacheManager;
import com.telvivan.deathanimations.io.MediaScanner;
import com.telvivan.deathanimations.util.FileStructure;

import java.lang.reflect.Field;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.social.SocialInteractionsScreen;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = DeathAnimations.MOD_ID, value = Dist.CLIENT)
public class ClientLifecycle {
    /**
     * Set on the first title-screen opening whichever branch runs, so SetupScreen can replace the
     * title screen at most once per client run.
     */
    private static boolean setupScreenDecisionMade = false;
    /**
     * Edge detector for level entry and exit; logout and unload also clear it, so the next tick
     * that has a level fires onLevelOpened again.
     */
    private static boolean wasInLevel = false;
    /**
     * True once the three values below are snapshotted for the current restricted stretch; reset
     * on the first unrestricted tick.
     */
    private static boolean lockedViewStateCaptured = false;
    /**
     * Held while F5 toggling is blocked; while toggling is allowed it tracks the current camera
     * type instead.
     */
    private static CameraType lockedCameraType = CameraType.FIRST_PERSON;
    private static boolean lockedHideGui = false;
    private static boolean lockedRenderDebug = false;
    /**
     * These two flags limit the jump and sneak debug lines to one each per playback; they reset
     * when restrictions lift.
     */
    private static boolean loggedJumpBlockThisPlayback = false;
    private static boolean loggedSneakBlockThisPlayback = false;

    /**
     * The queued work runs on the main thread after client setup: it clears the session skip,
     * prepares directories, drops stale video caches and rescans media. The factory makes the mod
     * list open DeathAnimationsConfigScreen.
     */
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            SetupState.clearSessionSkip();
            FileStructure.ensureBaseDirs();
            VideoCacheManager.cleanupOldCaches();
            MediaScanner.refresh();
        });

        ModLoadingContext.get().registerExtensionPoint(
                ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new DeathAnimationsConfigScreen(parent))
        );
    }

    @SubscribeEvent
    public static void onScreenOpen(ScreenEvent.Opening event) {
        // During restricted playback a screen refused by isScreenAllowed is vetoed by setting the
        // new screen to null, and the setup-screen check is skipped for that opening.
        if (isInputRestrictedDuringPlayback() && !isScreenAllowed(event.getNewScreen())) {
            event.setNewScreen(null);
            return;
        }

        if (event.getNewScreen() instanceof TitleScreen) {
            // Only the first title screen can be swapped; later openings, including the one after
            // SetupScreen closes, keep the title screen.
            if (!setupScreenDecisionMade && SetupState.shouldShowSetupScreen()) {
                setupScreenDecisionMade = true;
                event.setNewScreen(new SetupScreen());
            } else {
                setupScreenDecisionMade = true;
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Everything below runs once per client tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();

        boolean restricted = isInputRestrictedDuringPlayback();
        // When m_91104_ reports true and nothing is restricted, the tick stops here; while
        // restricted it continues so restrictions keep applying.
        if (mc.m_91104_() && !restricted) {
            return;
        }

        // onScreenOpen only vetoes new openings, so a disallowed f_91080_ already present during
        // restriction is handled here on every tick.
        if (restricted && mc.f_91080_ != null && !isScreenAllowed(mc.f_91080_)) {
            mc.m_91152_(null);
        }

        // A null f_91073_ counts as being out of a level; the leave work runs only on the
        // transition, so further null ticks just return.
        if (mc.f_91073_ == null) {
            if (wasInLevel) {
                wasInLevel = false;
                DeathAnimationController.get().onLevelClosed();
                VideoCacheManager.clearCacheOnLogout();
            }
            return;
        }

        // The first tick with a level after being out of one notifies the controller and prunes
        // old caches.
        if (!wasInLevel) {
            wasInLevel = true;
            DeathAnimationController.get().onLevelOpened();
            VideoCacheManager.cleanupOldCaches();
        }

        // Restrictions are reapplied every tick so held or newly pressed keys cannot resume; once
        // they lift, the next playback starts with a fresh snapshot and fresh log flags.
        if (restricted) {
            enforceInputRestrictions(mc);
        } else {
            DeathAnimationController.get().clearCameraLock();
            clearLockedViewState();
            resetCustomInputBlockLogs();
        }

        DeathAnimationController.get().tick();
    }

    /**
     * LOWEST priority runs this after other listeners, so the animation is drawn over their
     * output; it only draws when f_91080_ is null, leaving open screens to onScreenRender so
     * nothing is drawn twice.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderGuiOverlayPost(RenderGuiOverlayEvent.Post event) {
        if (Minecraft.m_91087_().f_91080_ == null) {
            DeathAnimationController.get().renderOverlay(event.getGuiGraphics());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        DeathAnimationController.get().renderOverlay(event.getGuiGraphics());
    }

    @SubscribeEvent
    public static void onScreenMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // The six screen input handlers share one rule: while restricted, input on a disallowed
        // screen is cancelled in the Pre phase before that screen can act on it.
        if (isInputRestrictedDuringPlayback() && !isScreenAllowed(event.getScreen())) {
            cancelIfPossible(event);
        }
    }

    @SubscribeEvent
    public static void onScreenMouseReleased(ScreenEvent.MouseButtonReleased.Pre event) {
        if (isInputRestrictedDuringPlayback() && !isScreenAllowed(event.getScreen())) {
            cancelIfPossible(event);
        }
    }

    @SubscribeEvent
    public static void onScreenMouseScroll(ScreenEvent.MouseScrolled.Pre event) {
        if (isInputRestrictedDuringPlayback() && !isScreenAllowed(event.getScreen())) {
            cancelIfPossible(event);
        }
    }

    @SubscribeEvent
    public static void onScreenKeyPressed(ScreenEvent.KeyPressed.Pre event) {
        if (isInputRestrictedDuringPlayback() && !isScreenAllowed(event.getScreen())) {
            cancelIfPossible(event);
        }
    }

    @SubscribeEvent
    public static void onScreenKeyReleased(ScreenEvent.KeyReleased.Pre event) {
        if (isInputRestrictedDuringPlayback() && !isScreenAllowed(event.getScreen())) {
            cancelIfPossible(event);
        }
    }

    @SubscribeEvent
    public static void onScreenCharTyped(ScreenEvent.CharacterTyped.Pre event) {
        if (isInputRestrictedDuringPlayback() && !isScreenAllowed(event.getScreen())) {
            cancelIfPossible(event);
        }
    }

    @SubscribeEvent
    public static void onInteractionInput(InputEvent.InteractionKeyMappingTriggered event) {
        // Interaction triggers are cancelled only in OFF mode; other restricted modes let them
        // through here.
        if (isInputRestrictedDuringPlayback() && ClientConfig.inputMode == ClientConfig.InputMode.OFF) {
            cancelIfPossible(event);
        }
    }

    @SubscribeEvent
    public static void onMovementInputUpdate(MovementInputUpdateEvent event) {
        // Acts only in CUSTOM mode during playback and only for the local player, as a second
        // layer on top of the key releases in enforceInputRestrictions.
        if (!DeathAnimationController.get().isPlaying() || ClientConfig.inputMode != ClientConfig.InputMode.CUSTOM) {
            return;
        }

        if (Minecraft.m_91087_().f_91074_ == null || event.getEntity() != Minecraft.m_91087_().f_91074_) {
            return;
        }

        if (!ClientConfig.isActionAllowed(ClientConfig.InputAction.JUMP)) {
            // The debug line is written only when f_108572_ was actually set, and at most once per
            // playback.
            if (event.getInput().f_108572_ && !loggedJumpBlockThisPlayback) {
                DeathAnimations.LOGGER.debug("Blocking jump input during death animation (CUSTOM)");
                loggedJumpBlockThisPlayback = true;
            }
            event.getInput().f_108572_ = false;
        }

        if (!ClientConfig.isActionAllowed(ClientConfig.InputAction.SNEAK)) {
            if (event.getInput().f_108573_ && !loggedSneakBlockThisPlayback) {
                DeathAnimations.LOGGER.debug("Blocking sneak input during death animation (CUSTOM)");
                loggedSneakBlockThisPlayback = true;
            }
            event.getInput().f_108573_ = false;
        }
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting wasInLevel here means the next level entry is detected even if no null-level
        // tick happens in between.
        wasInLevel = false;
        DeathAnimationController.get().onLevelClosed();
        VideoCacheManager.clearCacheOnLogout();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Unloads where m_5776_ is false are ignored; otherwise the same cleanup as logout runs.
        if (!event.getLevel().m_5776_()) {
            return;
        }

        wasInLevel = false;
        DeathAnimationController.get().onLevelClosed();
        VideoCacheManager.clearCacheOnLogout();
    }

    private static boolean isInputRestrictedDuringPlayback() {
        // Both conditions are needed: an active animation and a config with restrictions;
        // inputMode checks elsewhere decide which inputs stay open.
        return DeathAnimationController.get().isPlaying() && ClientConfig.hasInputRestrictions();
    }

    private static void enforceInputRestrictions(Minecraft mc) {
        // Permissions are read fresh on each call, so config changes apply from the next tick.
        boolean allowForward = ClientConfig.isActionAllowed(ClientConfig.InputAction.MOVE_FORWARD);
        boolean allowBack = ClientConfig.isActionAllowed(ClientConfig.InputAction.MOVE_BACK);
        boolean allowLeft = ClientConfig.isActionAllowed(ClientConfig.InputAction.MOVE_LEFT);
        boolean allowRight = ClientConfig.isActionAllowed(ClientConfig.InputAction.MOVE_RIGHT);
        boolean allowJump = ClientConfig.isActionAllowed(ClientConfig.InputAction.JUMP);
        boolean allowSneak = ClientConfig.isActionAllowed(ClientConfig.InputAction.SNEAK);
        boolean allowSprint = ClientConfig.isActionAllowed(ClientConfig.InputAction.SPRINT);
        boolean allowMouseLook = ClientConfig.isActionAllowed(ClientConfig.InputAction.MOUSE_LOOK);
        boolean allowInventory = ClientConfig.isActionAllowed(ClientConfig.InputAction.INVENTORY);
        boolean allowAdvancements = ClientConfig.isActionAllowed(ClientConfig.InputAction.ADVANCEMENTS);
        boolean allowSocial = ClientConfig.isActionAllowed(ClientConfig.InputAction.SOCIAL);
        boolean allowChat = ClientConfig.isActionAllowed(ClientConfig.InputAction.CHAT);
        boolean allowCommand = ClientConfig.isActionAllowed(ClientConfig.InputAction.COMMAND);
        boolean allowDrop = ClientConfig.isActionAllowed(ClientConfig.InputAction.DROP);
        boolean allowSwapOffhand = ClientConfig.isActionAllowed(ClientConfig.InputAction.SWAP_OFFHAND);
        boolean allowF5Toggle = ClientConfig.isActionAllowed(ClientConfig.InputAction.F5_CAMERA_TOGGLE);

        // Each mapping is released only when its action is blocked; allowed keys are left as they
        // are.
        releaseWhenBlocked(mc.f_91066_.f_92085_, allowForward);
        releaseWhenBlocked(mc.f_91066_.f_92087_, allowBack);
        releaseWhenBlocked(mc.f_91066_.f_92086_, allowLeft);
        releaseWhenBlocked(mc.f_91066_.f_92088_, allowRight);
        releaseWhenBlocked(mc.f_91066_.f_92089_, allowJump);
        releaseWhenBlocked(mc.f_91066_.f_92090_, allowSneak);
        releaseWhenBlocked(mc.f_91066_.f_92091_, allowSprint);

        releaseWhenBlocked(mc.f_91066_.f_92092_, allowInventory);
        releaseWhenBlocked(mc.f_91066_.f_92098_, allowChat);
        releaseWhenBlocked(mc.f_91066_.f_92100_, allowCommand);
        releaseWhenBlocked(mc.f_91066_.f_92094_, allowDrop);
        releaseWhenBlocked(mc.f_91066_.f_92093_, allowSwapOffhand);

        // These three mappings, and keyPlayerList below, have no action of their own: they are
        // blocked only when inputMode is OFF.
        boolean allowAttackUse = ClientConfig.inputMode != ClientConfig.InputMode.OFF;
        releaseWhenBlocked(mc.f_91066_.f_92096_, allowAttackUse);
        releaseWhenBlocked(mc.f_91066_.f_92095_, allowAttackUse);
        releaseWhenBlocked(mc.f_91066_.f_92097_, allowAttackUse);

        // These keys are looked up by field name through reflection; a missing field or a
        // non-KeyMapping value leaves that key unrestricted.
        releaseOptionalKey(mc.f_91066_, "keyPlayerList", allowAttackUse);
        releaseOptionalKey(mc.f_91066_, "keyAdvancements", allowAdvancements);
        releaseOptionalKey(mc.f_91066_, "keySocialInteractions", allowSocial);
        releaseOptionalKey(mc.f_91066_, "keyTogglePerspective", allowF5Toggle);

        // The first restricted tick snapshots the view settings; every later tick writes the
        // snapshot back, undoing changes made during playback.
        captureLockedViewState(mc);

        mc.f_91066_.f_92062_ = lockedHideGui;
        mc.f_91066_.f_92063_ = lockedRenderDebug;
        // With F5 blocked the camera type is forced back to the snapshot; with it allowed the
        // stored type follows the current one, so a later block holds the latest value.
        if (!allowF5Toggle) {
            mc.f_91066_.m_92157_(lockedCameraType);
        } else {
            lockedCameraType = mc.f_91066_.m_92176_();
        }

        // Blocked mouse look captures and enforces a camera lock every tick; allowed mouse look
        // clears any lock.
        if (!allowMouseLook) {
            DeathAnimationController.get().captureCameraLock();
            DeathAnimationController.get().enforceCameraLock();
        } else {
            DeathAnimationController.get().clearCameraLock();
        }

        if (mc.f_91074_ != null && mc.f_91074_.f_108618_ != null) {
            // Each flag is ANDed with its permission, so a blocked flag is forced false while an
            // allowed one keeps its value.
            mc.f_91074_.f_108618_.f_108568_ = allowForward && mc.f_91074_.f_108618_.f_108568_;
            mc.f_91074_.f_108618_.f_108569_ = allowBack && mc.f_91074_.f_108618_.f_108569_;
            mc.f_91074_.f_108618_.f_108570_ = allowLeft && mc.f_91074_.f_108618_.f_108570_;
            mc.f_91074_.f_108618_.f_108571_ = allowRight && mc.f_91074_.f_108618_.f_108571_;
            mc.f_91074_.f_108618_.f_108572_ = allowJump && mc.f_91074_.f_108618_.f_108572_;
            mc.f_91074_.f_108618_.f_108573_ = allowSneak && mc.f_91074_.f_108618_.f_108573_;

            // Positive f_108567_ is tied to allowForward and negative to allowBack; for example,
            // with back blocked -1 becomes 0 while 1 stays 1.
            float forward = mc.f_91074_.f_108618_.f_108567_;
            if (!allowForward && forward > 0f) forward = 0f;
            if (!allowBack && forward < 0f) forward = 0f;
            mc.f_91074_.f_108618_.f_108567_ = forward;

            // Positive f_108566_ is tied to allowLeft and negative to allowRight; with left
            // blocked 1 becomes 0 and -1 stays.
            float strafe = mc.f_91074_.f_108618_.f_108566_;
            if (!allowLeft && strafe > 0f) strafe = 0f;
            if (!allowRight && strafe < 0f) strafe = 0f;
            mc.f_91074_.f_108618_.f_108566_ = strafe;

            if (!allowJump) {
                mc.f_91074_.m_6862_(false);
            }
            if (!allowSneak) {
                mc.f_91074_.m_20260_(false);
            }
            if (!allowSprint) {
                mc.f_91074_.m_6858_(false);
            }

            // With all four directions blocked, both axes are zeroed and m_20334_ writes back the
            // m_20184_ vector with x and z set to 0 and f_82480_ unchanged.
            boolean canMoveHorizontally = allowForward || allowBack || allowLeft || allowRight;
            if (!canMoveHorizontally) {
                mc.f_91074_.f_108618_.f_108567_ = 0f;
                mc.f_91074_.f_108618_.f_108566_ = 0f;
                Vec3 v = mc.f_91074_.m_20184_();
                mc.f_91074_.m_20334_(0.0D, v.f_82480_, 0.0D);
                mc.f_91074_.f_20902_ = 0f;
                mc.f_91074_.f_20900_ = 0f;
            }

            // CUSTOM mode repeats the jump and sneak block directly on the mappings and flags,
            // logging one debug line each per playback.
            if (ClientConfig.inputMode == ClientConfig.InputMode.CUSTOM) {
                if (!allowJump) {
                    mc.f_91066_.f_92089_.m_7249_(false);
                    mc.f_91074_.f_108618_.f_108572_ = false;
                    if (!loggedJumpBlockThisPlayback) {
                        DeathAnimations.LOGGER.debug("Hard-blocking jump key during death animation (CUSTOM)");
                        loggedJumpBlockThisPlayback = true;
                    }
                }

                if (!allowSneak) {
                    mc.f_91066_.f_92090_.m_7249_(false);
                    mc.f_91074_.f_108618_.f_108573_ = false;
                    mc.f_91074_.m_20260_(false);
                    if (!loggedSneakBlockThisPlayback) {
                        DeathAnimations.LOGGER.debug("Hard-blocking sneak key during death animation (CUSTOM)");
                        loggedSneakBlockThisPlayback = true;
                    }
                }

                // When m_5833_ or the f_35935_ flag is true, vertical speed is clamped: upward
                // when jump is blocked, downward when sneak is blocked. For example, 0.42 with
                // jump blocked becomes 0, and the vector is rewritten only if it changed.
                if (mc.f_91074_.m_5833_() || mc.f_91074_.m_150110_().f_35935_) {
                    Vec3 v = mc.f_91074_.m_20184_();
                    double vy = v.f_82480_;
                    if (!allowJump && vy > 0.0D) vy = 0.0D;
                    if (!allowSneak && vy < 0.0D) vy = 0.0D;
                    if (vy != v.f_82480_) {
                        mc.f_91074_.m_20334_(v.f_82479_, vy, v.f_82481_);
                    }
                }
            }
        }
    }

    /**
     * Null is allowed so closing a screen is never blocked; the mod's own screens and DeathScreen
     * always pass, the listed vanilla screens follow their action, and any other screen is
     * refused.
     */
    private static boolean isScreenAllowed(Screen screen) {
        if (screen == null) {
            return true;
        }

        if (screen instanceof SetupScreen || screen instanceof DeathAnimationsConfigScreen || screen instanceof CustomInputRulesScreen) {
            return true;
        }

        if (screen instanceof DeathScreen) {
            return true;
        }

        if (screen instanceof PauseScreen) {
            return ClientConfig.isActionAllowed(ClientConfig.InputAction.PAUSE_MENU);
        }
        if (screen instanceof InventoryScreen) {
            return ClientConfig.isActionAllowed(ClientConfig.InputAction.INVENTORY);
        }
        if (screen instanceof AdvancementsScreen) {
            return ClientConfig.isActionAllowed(ClientConfig.InputAction.ADVANCEMENTS);
        }
        if (screen instanceof SocialInteractionsScreen) {
            return ClientConfig.isActionAllowed(ClientConfig.InputAction.SOCIAL);
        }
        if (screen instanceof ChatScreen) {
            // ChatScreen serves both chat and commands, so allowing either one lets it open.
            return ClientConfig.isActionAllowed(ClientConfig.InputAction.CHAT)
                    || ClientConfig.isActionAllowed(ClientConfig.InputAction.COMMAND);
        }

        return false;
    }

    private static void releaseWhenBlocked(KeyMapping key, boolean allowed) {
        if (allowed) {
            return;
        }
        key.m_7249_(false);
        // Drain any queued clicks so they don't fire later.
        while (key.m_90859_()) {
        }
    }

    /**
     * The field is looked up again on every call; any exception is swallowed and the key is left
     * alone.
     */
    private static void releaseOptionalKey(Options options, String fieldName, boolean allowed) {
        try {
            Field field = Options.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(options);
            if (value instanceof KeyMapping key) {
                releaseWhenBlocked(key, allowed);
            }
        } catch (Exception ignored) {
            // Keep compatibility if some key fields are unavailable.
        }
    }

    /**
     * Runs once per restricted stretch; clearLockedViewState re-arms it.
     */
    private static void captureLockedViewState(Minecraft mc) {
        if (lockedViewStateCaptured) {
            return;
        }
        lockedViewStateCaptured = true;
        lockedCameraType = mc.f_91066_.m_92176_();
        lockedHideGui = mc.f_91066_.f_92062_;
        lockedRenderDebug = mc.f_91066_.f_92063_;
    }

    private static void clearLockedViewState() {
        lockedViewStateCaptured = false;
    }

    private static void resetCustomInputBlockLogs() {
        loggedJumpBlockThisPlayback = false;
        loggedSneakBlockThisPlayback = false;
    }

    /**
     * Forge's setCanceled throws on events that are not cancellable, so the check comes first.
     */
    private static void cancelIfPossible(Event event) {
        if (event.isCancelable()) {
            event.setCanceled(true);
        }
    }
}
