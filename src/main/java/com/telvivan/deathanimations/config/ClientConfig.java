/*
 * Declares the client settings as a Forge config spec and mirrors every value into public static
 * fields, which the rest of the mod reads without calling into the spec. The load event stores the
 * loaded config, migrates the legacy input boolean, then calls refresh to copy all values into the
 * fields. Each setter writes one spec value, calls refresh so the fields and the derived input
 * flag match, then saves once a config has been stored. The input queries read only the cached
 * fields, so they reflect the spec as of the last refresh.
 */
package com.telvivan.deathanimations.config;

import com.telvivan.deathanimations.DeathAnimations;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Registers the static onLoad on the mod event bus for the client side only.
 */
@Mod.EventBusSubscriber(modid = "deathanimations", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientConfig {

    // ===== Enums =====

    public enum ScaleMode {
        /**
         * In RenderHelper, FIT scales so the whole texture fits inside the screen, FILL so it
         * covers the screen with the overflow past the edges, and ORIGINAL keeps scale 1.
         */
        FIT, FILL, ORIGINAL
    }

    public enum Position {
        CENTER, TOP, BOTTOM
    }

    public enum InputMode {
        ON, OFF, CUSTOM
    }

    public enum InputAction {
        MOVE_FORWARD,
        MOVE_BACK,
        MOVE_LEFT,
        MOVE_RIGHT,
        JUMP,
        SNEAK,
        SPRINT,
        MOUSE_LOOK,
        PAUSE_MENU,
        INVENTORY,
        ADVANCEMENTS,
        SOCIAL,
        CHAT,
        COMMAND,
        F5_CAMERA_TOGGLE,
        DROP,
        SWAP_OFFHAND
    }

    /**
     * Every define below appends a key to this one builder in order. SPEC is built from it after
     * the last define, so a key defined later would not be part of the spec.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    // ===== Playback =====

    private static final ForgeConfigSpec.BooleanValue MODE_USE_FRAMES = BUILDER
            .comment("If true, use pre-generated PNG frames instead of direct video playback")
            .define("modeUseFrames", true);

    private static final ForgeConfigSpec.ConfigValue<String> SELECTED_MEDIA = BUILDER
            .comment("Selected media folder (frames) or video file name depending on mode")
            .define("selectedMedia", "None");

    private static final ForgeConfigSpec.BooleanValue PLAY_VIDEO_AUDIO = BUILDER
            .comment("If true, play the audio during the death animation")
            .define("playVideoAudio", true);

    // ===== Green Screen =====

    private static final ForgeConfigSpec.BooleanValue GREEN_SCREEN_ENABLED = BUILDER
            .comment("If true, remove a green screen color from the frames")
            .define("greenScreenEnabled", false);

    private static final ForgeConfigSpec.ConfigValue<String> GREEN_SCREEN_HEX = BUILDER
            .comment("Hex color for green screen keying (#RRGGBB)")
            .define("greenScreenHex", "#00FF00");

    private static final ForgeConfigSpec.BooleanValue REMOVE_NEARBY_COLORS = BUILDER
            .comment("If true, also remove nearby colors around the green screen color using tolerance")
            .define("removeNearbyColors", false);

    private static final ForgeConfigSpec.DoubleValue NEARBY_TOLERANCE = BUILDER
            .comment("Tolerance for nearby color removal when green screen is enabled")
            .defineInRange("nearbyTolerance", 0.08, 0.0, 1.0);

    // ===== Frame Animation =====

    private static final ForgeConfigSpec.BooleanValue LOOP_ANIMATION = BUILDER
            .comment("Loop the animation while on the death screen")
            .define("loopAnimation", false);

    // Legacy key still read for migration to inputMode.
    private static final ForgeConfigSpec.BooleanValue LEGACY_ALLOW_INPUT_DURING_DEATH_ANIMATION = BUILDER
            .comment("Legacy option. Migrated automatically to inputMode.")
            .define("allowInputDuringDeathAnimation", true);

    /**
     * ON allows everything and OFF blocks everything. CUSTOM defers to the per-action keys below.
     */
    private static final ForgeConfigSpec.EnumValue<InputMode> INPUT_MODE = BUILDER
            .comment("Input mode during death animation: ON, OFF or CUSTOM")
            .defineEnum("inputMode", InputMode.ON);

    // ===== Custom Input Rules =====

    private static final ForgeConfigSpec.BooleanValue ALLOW_MOVE_FORWARD = BUILDER.define("custom.allowMoveForward", true);
    /**
     * These per-action keys sit in a "custom" section because Forge splits the path at the dot.
     * They carry no comment text and are consulted only when inputMode is CUSTOM.
     */
    private static final ForgeConfigSpec.BooleanValue ALLOW_MOVE_BACK = BUILDER.define("custom.allowMoveBack", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_MOVE_LEFT = BUILDER.define("custom.allowMoveLeft", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_MOVE_RIGHT = BUILDER.define("custom.allowMoveRight", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_JUMP = BUILDER.define("custom.allowJump", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_SNEAK = BUILDER.define("custom.allowSneak", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_SPRINT = BUILDER.define("custom.allowSprint", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_MOUSE_LOOK = BUILDER.define("custom.allowMouseLook", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_PAUSE_MENU = BUILDER.define("custom.allowPauseMenu", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_INVENTORY = BUILDER.define("custom.allowInventory", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_ADVANCEMENTS = BUILDER.define("custom.allowAdvancements", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_SOCIAL = BUILDER.define("custom.allowSocial", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_CHAT = BUILDER.define("custom.allowChat", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_COMMAND = BUILDER.define("custom.allowCommand", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_F5_CAMERA_TOGGLE = BUILDER.define("custom.allowF5CameraToggle", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_DROP = BUILDER.define("custom.allowDrop", true);
    private static final ForgeConfigSpec.BooleanValue ALLOW_SWAP_OFFHAND = BUILDER.define("custom.allowSwapOffhand", true);

    // ===== Rendering =====

    private static final ForgeConfigSpec.EnumValue<ScaleMode> SCALE_MODE = BUILDER
            .comment("Scale mode for rendering the animation")
            .defineEnum("scaleMode", ScaleMode.FIT);

    private static final ForgeConfigSpec.EnumValue<Position> POSITION = BUILDER
            .comment("Screen position for the animation when not filling the view")
            .defineEnum("position", Position.CENTER);

    /**
     * onLoad compares each event's spec against this instance by identity, so it can ignore other
     * configs.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    // ===== Cached values =====

    public static boolean modeUseFrames;
    /**
     * These fields are copies filled only by refresh. Until the first load event they hold Java
     * defaults (false, 0.0, null), and any direct write to them is overwritten at the next
     * refresh.
     */
    public static String selectedMedia;
    public static boolean playVideoAudio;

    public static boolean greenScreenEnabled;
    public static String greenScreenHex;
    public static boolean removeNearbyColors;
    public static double nearbyTolerance;

    public static boolean loopAnimation;

    /**
     * Null before the first refresh. Both input queries then fall through to the custom checks,
     * which, with every flag still false, report restricted input and disallow every action.
     */
    public static InputMode inputMode;
    public static boolean allowMoveForward;
    public static boolean allowMoveBack;
    public static boolean allowMoveLeft;
    public static boolean allowMoveRight;
    public static boolean allowJump;
    public static boolean allowSneak;
    public static boolean allowSprint;
    public static boolean allowMouseLook;
    public static boolean allowPauseMenu;
    public static boolean allowInventory;
    public static boolean allowAdvancements;
    public static boolean allowSocial;
    public static boolean allowChat;
    public static boolean allowCommand;
    public static boolean allowF5CameraToggle;
    public static boolean allowDrop;
    public static boolean allowSwapOffhand;

    // Derived from inputMode and the custom input rules.
    public static boolean allowInputDuringDeathAnimation;

    public static ScaleMode scaleMode;
    public static Position position;

    /**
     * Set by onLoad for this spec. While it is null, save does nothing and setters change only the
     * in-memory values.
     */
    private static ModConfig configRef;

    // ===== API / Refresh =====

    public static void refresh() {
        modeUseFrames = MODE_USE_FRAMES.get();
        selectedMedia = SELECTED_MEDIA.get();
        playVideoAudio = PLAY_VIDEO_AUDIO.get();

        greenScreenEnabled = GREEN_SCREEN_ENABLED.get();
        greenScreenHex = GREEN_SCREEN_HEX.get();
        removeNearbyColors = REMOVE_NEARBY_COLORS.get();
        nearbyTolerance = NEARBY_TOLERANCE.get();

        loopAnimation = LOOP_ANIMATION.get();

        inputMode = INPUT_MODE.get();
        allowMoveForward = ALLOW_MOVE_FORWARD.get();
        allowMoveBack = ALLOW_MOVE_BACK.get();
        allowMoveLeft = ALLOW_MOVE_LEFT.get();
        allowMoveRight = ALLOW_MOVE_RIGHT.get();
        allowJump = ALLOW_JUMP.get();
        allowSneak = ALLOW_SNEAK.get();
        allowSprint = ALLOW_SPRINT.get();
        allowMouseLook = ALLOW_MOUSE_LOOK.get();
        allowPauseMenu = ALLOW_PAUSE_MENU.get();
        allowInventory = ALLOW_INVENTORY.get();
        allowAdvancements = ALLOW_ADVANCEMENTS.get();
        allowSocial = ALLOW_SOCIAL.get();
        allowChat = ALLOW_CHAT.get();
        allowCommand = ALLOW_COMMAND.get();
        allowF5CameraToggle = ALLOW_F5_CAMERA_TOGGLE.get();
        allowDrop = ALLOW_DROP.get();
        allowSwapOffhand = ALLOW_SWAP_OFFHAND.get();

        // This must stay after inputMode and all seventeen allow fields are assigned, because
        // hasInputRestrictions reads the cached fields; placed earlier, it would use the previous
        // refresh's values. Example: CUSTOM with every flag true has no restrictions, so this
        // becomes true.
        allowInputDuringDeathAnimation = !hasInputRestrictions();

        scaleMode = SCALE_MODE.get();
        position = POSITION.get();
    }

    @SubscribeEvent
    static void onLoad(ModConfigEvent event) {
        // Config events for the mod's other specs arrive on this bus too, so only this SPEC is
        // handled.
        if (event.getConfig().getSpec() != SPEC) return;
        configRef = event.getConfig();
        // Migration runs before refresh so the cached inputMode and derived flag already show the
        // migrated value. It runs again on each later event, but once the legacy key is back at
        // true, the check inside returns early.
        migrateLegacyInputModeIfNeeded();
        refresh();
    }

    /**
     * ON never restricts and OFF always does. Any other value, CUSTOM or a null before the first
     * load, restricts when at least one per-action flag is false.
     */
    public static boolean hasInputRestrictions() {
        if (inputMode == InputMode.ON) return false;
        if (inputMode == InputMode.OFF) return true;

        return !allCustomActionsAllowed();
    }

    /**
     * Outside ON and OFF, the action's own cached flag decides. The switch has no default, so a
     * new InputAction constant will not compile until it gets a case here. It also needs a spec
     * key, a field, a refresh line and a term in allCustomActionsAllowed.
     */
    public static boolean isActionAllowed(InputAction action) {
        if (inputMode == InputMode.ON) return true;
        if (inputMode == InputMode.OFF) return false;

        return switch (action) {
            case MOVE_FORWARD -> allowMoveForward;
            case MOVE_BACK -> allowMoveBack;
            case MOVE_LEFT -> allowMoveLeft;
            case MOVE_RIGHT -> allowMoveRight;
            case JUMP -> allowJump;
            case SNEAK -> allowSneak;
            case SPRINT -> allowSprint;
            case MOUSE_LOOK -> allowMouseLook;
            case PAUSE_MENU -> allowPauseMenu;
            case INVENTORY -> allowInventory;
            case ADVANCEMENTS -> allowAdvancements;
            case SOCIAL -> allowSocial;
            case CHAT -> allowChat;
            case COMMAND -> allowCommand;
            case F5_CAMERA_TOGGLE -> allowF5CameraToggle;
            case DROP -> allowDrop;
            case SWAP_OFFHAND -> allowSwapOffhand;
        };
    }

    /**
     * Like every setter here, this writes the spec value, then refreshes all cached fields so
     * readers see the change at once. The file is written only after a load event has stored the
     * config.
     */
    public static void setModeUseFrames(boolean value) {
        MODE_USE_FRAMES.set(value);
        refresh();
        save();
    }

    public static void setSelectedMedia(String value) {
        SELECTED_MEDIA.set(value);
        refresh();
        save();
    }

    public static void setPlayVideoAudio(boolean value) {
        PLAY_VIDEO_AUDIO.set(value);
        refresh();
        save();
    }

    public static void setGreenScreenEnabled(boolean value) {
        GREEN_SCREEN_ENABLED.set(value);
        refresh();
        save();
    }

    public static void setGreenScreenHex(String value) {
        GREEN_SCREEN_HEX.set(value);
        refresh();
        save();
    }

    public static void setRemoveNearbyColors(boolean value) {
        REMOVE_NEARBY_COLORS.set(value);
        refresh();
        save();
    }

    public static void setNearbyTolerance(double value) {
        NEARBY_TOLERANCE.set(value);
        refresh();
        save();
    }

    public static void setLoopAnimation(boolean value) {
        LOOP_ANIMATION.set(value);
        refresh();
        save();
    }

    /**
     * Switching to CUSTOM keeps whatever per-action flags are stored, and they alone decide the
     * derived flag.
     */
    public static void setInputMode(InputMode value) {
        INPUT_MODE.set(value);
        refresh();
        save();
    }

    public static void setAllowMoveForward(boolean value) {
        ALLOW_MOVE_FORWARD.set(value);
        refresh();
        save();
    }

    public static void setAllowMoveBack(boolean value) {
        ALLOW_MOVE_BACK.set(value);
        refresh();
        save();
    }

    public static void setAllowMoveLeft(boolean value) {
        ALLOW_MOVE_LEFT.set(value);
        refresh();
        save();
    }

    public static void setAllowMoveRight(boolean value) {
        ALLOW_MOVE_RIGHT.set(value);
        refresh();
        save();
    }

    public static void setAllowJump(boolean value) {
        ALLOW_JUMP.set(value);
        refresh();
        save();
    }

    public static void setAllowSneak(boolean value) {
        ALLOW_SNEAK.set(value);
        refresh();
        save();
    }

    public static void setAllowSprint(boolean value) {
        ALLOW_SPRINT.set(value);
        refresh();
        save();
    }

    public static void setAllowMouseLook(boolean value) {
        ALLOW_MOUSE_LOOK.set(value);
        refresh();
        save();
    }

    public static void setAllowPauseMenu(boolean value) {
        ALLOW_PAUSE_MENU.set(value);
        refresh();
        save();
    }

    public static void setAllowInventory(boolean value) {
        ALLOW_INVENTORY.set(value);
        refresh();
        save();
    }

    public static void setAllowAdvancements(boolean value) {
        ALLOW_ADVANCEMENTS.set(value);
        refresh();
        save();
    }

    public static void setAllowSocial(boolean value) {
        ALLOW_SOCIAL.set(value);
        refresh();
        save();
    }

    public static void setAllowChat(boolean value) {
        ALLOW_CHAT.set(value);
        refresh();
        save();
    }

    public static void setAllowCommand(boolean value) {
        ALLOW_COMMAND.set(value);
        refresh();
        save();
    }

    public static void setAllowF5CameraToggle(boolean value) {
        ALLOW_F5_CAMERA_TOGGLE.set(value);
        refresh();
        save();
    }

    public static void setAllowDrop(boolean value) {
        ALLOW_DROP.set(value);
        refresh();
        save();
    }

    public static void setAllowSwapOffhand(boolean value) {
        ALLOW_SWAP_OFFHAND.set(value);
        refresh();
        save();
    }

    /**
     * Maps only to ON or OFF, so passing either value after CUSTOM leaves custom mode. The
     * per-action flags stay stored for a later switch back. Refresh and save happen inside
     * setInputMode.
     */
    public static void setAllowInputDuringDeathAnimation(boolean value) {
        setInputMode(value ? InputMode.ON : InputMode.OFF);
    }

    public static void setScaleMode(ScaleMode value) {
        SCALE_MODE.set(value);
        refresh();
        save();
    }

    public static void setPosition(Position value) {
        POSITION.set(value);
        refresh();
        save();
    }

    /**
     * True only when all seventeen cached per-action flags are true; a single false makes CUSTOM
     * count as restricted.
     */
    private static boolean allCustomActionsAllowed() {
        return allowMoveForward
                && allowMoveBack
                && allowMoveLeft
                && allowMoveRight
                && allowJump
                && allowSneak
                && allowSprint
                && allowMouseLook
                && allowPauseMenu
                && allowInventory
                && allowAdvancements
                && allowSocial
                && allowChat
                && allowCommand
                && allowF5CameraToggle
                && allowDrop
                && allowSwapOffhand;
    }

    /**
     * This acts only when the loaded data has no "inputMode" key, or has it at its default ON beside
     * a legacy false, as the host's spec correction leaves it before the load event. It maps the
     * legacy boolean true to ON and false to OFF, sets the legacy key back to its default so this
     * runs once, then saves.
     */
    private static void migrateLegacyInputModeIfNeeded() {
        // Nothing can be checked or saved before a config has been stored.
        if (configRef == null) return;

        try {
            boolean legacy = LEGACY_ALLOW_INPUT_DURING_DEATH_ANIMATION.get();
            // A file with inputMode=ON and the legacy key false gives false here, so input mode
            // becomes OFF. With inputMode=CUSTOM and the legacy key false, it gives true and
            // nothing changes.
            boolean migrated = configRef.getConfigData().contains("inputMode") && (legacy || INPUT_MODE.get() != InputMode.ON);
            if (migrated) return;

            // Only the stored spec values change here; the cached fields catch up at the refresh
            // that onLoad runs next.
            INPUT_MODE.set(legacy ? InputMode.ON : InputMode.OFF);
            LEGACY_ALLOW_INPUT_DURING_DEATH_ANIMATION.set(true);
            save();
        } catch (Exception e) {
            // Any failure is logged and swallowed, so loading still reaches refresh with the spec
            // values as they stand.
            DeathAnimations.LOGGER.warn("Failed to migrate legacy input mode config; using defaults.", e);
        }
    }

    private static void save() {
        // A no-op until onLoad has stored a config.
        if (configRef != null) configRef.save();
    }
}
