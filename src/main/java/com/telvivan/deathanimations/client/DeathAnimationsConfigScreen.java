/*
 * Builds a settings screen with one vertically scrolling panel of rows for playback, green screen,
 * optional frame generation, server rules and ffmpeg setup. A done button, a status text and an
 * ffmpeg footer sit below the panel and do not scroll. m_7856_ lays the rows out top to bottom by
 * advancing contentCursorY and records each widget and section title with its content-relative
 * position; most option callbacks write straight into the static ClientConfig and ServerConfig
 * fields. Toggles that change which rows or options exist call rebuild, which re-runs the whole
 * layout and keeps the scroll offset. applyPanelScrollLayout and the wheel and scrollbar handlers
 * share scrollY, maxScroll and the panel bounds. Frame generation runs as a CompletableFuture from
 * FrameGenerator, and its outcome reaches the status line and generate button through
 * Minecraft.m_91087_().execute.
 */
package com.telvivan.deathanimations.client;

import com.telvivan.deathanimations.DeathAnimations;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.config.ServerConfig;
import com.telvivan.deathanimations.ffmpeg.FfmpegManager;
import com.telvivan.deathanimations.ffmpeg.FrameGenerator;
import com.telvivan.deathanimations.ffmpeg.VideoCacheManager;
import com.telvivan.deathanimations.io.MediaScanner;
import com.telvivan.deathanimations.util.FileStructure;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds one scrollable panel of config rows, plus a done button, status text and ffmpeg footer
 * that are drawn outside the panel.
 */
public class DeathAnimationsConfigScreen extends Screen {
    /**
     * Vertical step between rows: a 20-pixel widget plus 2 pixels of spacing, so each row advance
     * in the builders adds 22 to contentCursorY.
     */
    private static final int ROW_HEIGHT = 22;
    /**
     * Extra space added after each section's last row; updateScrollMetrics also adds it once below
     * the lowest content so the last row does not touch the panel edge.
     */
    private static final int SECTION_GAP = 10;

    // Inserted gap before the section header text and extra space below it.
    private static final int SECTION_GAP_BEFORE = 10;
    private static final int SECTION_GAP_AFTER = 6;
    /**
     * Offset of the title text inside the band a section title reserves. With a cursor of 26 after
     * the gap before, the label is stored at y 28.
     */
    private static final int SECTION_TEXT_PAD_Y = 2;

    /**
     * Pixels scrolled per wheel unit: an amount of 1.0 moves the content 16 pixels, and 2.5 rounds
     * to 40.
     */
    private static final int SCROLL_STEP = 16;

    private static final int SCROLLBAR_WIDTH = 8;
    private static final int SCROLLBAR_GAP = 4;
    /**
     * Lower bound handed to the thumb height calculation, so the thumb stays grabbable when the
     * content is much taller than the panel.
     */
    private static final int MIN_THUMB_HEIGHT = 16;

    /**
     * Sentinel first entry in every media list. Comparisons use equalsIgnoreCase, so a media name
     * spelled none in any case is treated as this option.
     */
    private static final String NONE_OPTION = "None";

    private final Screen parent;

    /**
     * Both lists are cleared and refilled on each m_7856_ run and hold every scrolling element
     * with its unscrolled position. The done button is kept out of them, so it never scrolls.
     */
    private final List<PanelLabel> panelLabels = new ArrayList<>();
    private final List<WidgetEntry> panelWidgets = new ArrayList<>();

    /**
     * Read once per layout from FfmpegManager.isInstalled. Buttons, footer and generation checks
     * use this snapshot until the next rebuild.
     */
    private boolean ffmpegInstalled;

    /**
     * Widget references are replaced on every rebuild. The optional ones (configure, remove
     * nearby, tolerance, frames source and generate) are set to null when their row is not built,
     * and the code that uses them checks for null.
     */
    private CycleButton<Boolean> useFramesButton;
    private CycleButton<String> selectedMediaDropdown;
    private CycleButton<String> framesSourceDropdown;

    private CycleButton<Boolean> playAudioButton;

    private CycleButton<Boolean> greenScreenButton;
    private CycleButton<Boolean> removeNearbyButton;
    private EditBox greenHexBox;
    private EditBox toleranceBox;
    private CycleButton<Boolean> loopButton;

    private CycleButton<ClientConfig.InputMode> inputModeButton;
    private Button configureInputButton;
    private CycleButton<ClientConfig.ScaleMode> scaleModeDropdown;
    private CycleButton<ClientConfig.Position> positionDropdown;

    private CycleButton<Boolean> enableSpectatorButton;
    private CycleButton<Boolean> spectatorRespawnAtDeathLocationButton;
    private EditBox deathsRequiredBox;
    private CycleButton<Boolean> fastRespawnButton;
    private Button generateButton;
    private Button ffmpegButton;
    private Button doneButton;

    /**
     * Holds the last generation run. While it is not done, new starts are refused and the generate
     * label stays at loading.
     */
    private CompletableFuture<FrameGenerator.GenerationResult> generationTask;
    /**
     * Countdown in m_86600_ calls that keeps the finished label on the generate button after a
     * success. It is set to 100, and the label returns to generate when it reaches zero.
     */
    private int finishTicks;

    /**
     * Status text shown above the done button. When details are set they are appended on a new
     * line, and only the last four wrapped lines are drawn.
     */
    private Component statusMessage;
    private String statusDetails;
    private int statusColor = 0xFF5555;

    private int centerX;
    private int leftX;
    private int rightX;
    /**
     * Content-relative y used while building. Each row is created at panelTop + contentCursorY but
     * stored with contentCursorY alone, so scrolling can reposition it later.
     */
    private int contentCursorY;

    // FFMPEG footer bounds (short box at the bottom of the screen).
    private int footerX0;
    private int footerX2;
    private int footerY0;
    private int footerY2;

    /**
     * Screen-space bounds of the visible panel. panelHeight is their difference and is the
     * viewport size used for the scroll limit and the thumb.
     */
    private int panelTop;
    private int panelBottom;
    private int panelHeight;
    private int panelContentWidth;

    private int scrollbarX;
    /**
     * scrollY changes only through setScroll, which passes it through Mth.m_14045_ with 0 and
     * maxScroll. maxScroll is contentHeight minus panelHeight, or 0 when everything fits.
     */
    private int scrollY;
    private int contentHeight;
    private int maxScroll;
    /**
     * Set by a press on the thumb and cleared on release. dragOffsetY is the distance from the
     * press point to the thumb top, so the thumb does not jump under the cursor.
     */
    private boolean draggingScrollbar;
    private int dragOffsetY;
    /**
     * The footer text is recomputed each frame. The truncated flag decides whether hovering the
     * footer shows the full text as a tooltip.
     */
    private String ffmpegFooterFullText = "";
    private Component ffmpegFooterText = Component.m_237119_();
    private boolean ffmpegFooterTruncated;

    public DeathAnimationsConfigScreen(Screen parent) {
        super(Component.m_237115_("deathanimations.config.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The scroll offset is captured before the lists are cleared, so a rebuild triggered by a
        // toggle keeps the panel at the same place. It is re-applied once the new content height
        // is known.
        int previousScroll = scrollY;
        panelLabels.clear();
        panelWidgets.clear();
        m_169413_();

        // Directories are ensured and media is rescanned on every layout, so the option lists
        // below reflect the files as they are now.
        FileStructure.ensureBaseDirs();
        MediaScanner.refresh();
        ffmpegInstalled = FfmpegManager.isInstalled();
        // Without ffmpeg, video mode cannot stay selected. The config is forced to frames mode and
        // a warning status is set before any section is built.
        if (!ffmpegInstalled && !ClientConfig.modeUseFrames) {
            ClientConfig.setModeUseFrames(true);
            setStatus(Component.m_237115_("deathanimations.status.ffmpeg_missing"), 0xFFAA55);
        }

        // Two 170-wide columns with a 10-pixel gap span 350 pixels. For a width of 854, centerX is
        // 427, the left column runs from 257 to 427, the right from 437 to 607, and the scrollbar
        // starts at 611.
        centerX = this.f_96543_ / 2;
        leftX = centerX - 170;
        rightX = centerX + 10;

        panelTop = 28;

        panelContentWidth = 350;
        scrollbarX = leftX + panelContentWidth + SCROLLBAR_GAP;

        // The footer is one text line tall plus 3 pixels above and below, and sits 12 pixels off
        // the bottom. For a height of 480 and a line height of 9, it spans y 453 to 468.
        int footerInset = 12;
        int footerPadY = 3;
        int lineHeight = f_96547_.f_92710_;
        footerX0 = leftX;
        footerX2 = leftX + panelContentWidth;
        footerY0 = this.f_96544_ - footerInset - (lineHeight + footerPadY * 2);
        footerY2 = footerY0 + (lineHeight + footerPadY * 2);

        // The done button sits 6 pixels above the footer, and the panel ends 8 pixels above the
        // button. Continuing the example, doneY is 427 and panelBottom is 419.
        int doneLabelHeight = 20;
        int doneGap = 6;
        int panelGap = 8;
        int doneY = footerY0 - doneGap - doneLabelHeight;
        panelBottom = doneY - panelGap;
        // On very short windows panelBottom is held at panelTop + 8, so panelHeight never drops
        // below 8 and the scroll and thumb math keep a positive viewport.
        if (panelBottom <= panelTop + panelGap) {
            panelBottom = panelTop + panelGap;
        }
        panelHeight = panelBottom - panelTop;
        // Content starts 16 pixels below panelTop. Each builder advances contentCursorY, so the
        // section order here is the vertical order on screen.
        contentCursorY = 16;

        buildPlaybackSection();
        buildGreenScreenSection();
        // The frames section exists only in frames mode. Clearing its fields otherwise makes
        // startGeneration and updateGenerateState return early, and lets currentFrameSource pick a
        // fresh default the next time the section appears.
        if (ClientConfig.modeUseFrames) {
            buildFramesSection();
        } else {
            framesSourceDropdown = null;
            generateButton = null;
        }

        buildServerSection();

        buildFfmpegSection();

        // Added directly rather than through addPanelWidget, so scrolling never moves it.
        doneButton = m_142416_(Button.m_253074_(Component.m_237115_("deathanimations.common.done"), b -> m_7379_())
                .m_252987_(centerX - 50, doneY, 100, 20)
                .m_253136_());

        // Order matters here. The content height must be measured before setScroll bounds the
        // restored offset, and the final layout pass positions every panel widget for that offset.
        updateScrollMetrics();
        setScroll(previousScroll);
        applyPanelScrollLayout();
    }

    /**
     * Re-runs the full layout. Widget callbacks call it whenever a change alters which rows exist
     * or what options they offer.
     */
    private void rebuild() {
        m_7856_();
    }

    /**
     * Each CycleButton is created at its current screen y and registered with its content y; the
     * callbacks write straight into ClientConfig.
     */
    private void buildPlaybackSection() {
        addSectionTitle("deathanimations.config.section.playback_source");

        useFramesButton = addPanelWidget(CycleButton.m_168916_(ClientConfig.modeUseFrames)
                .m_168936_(leftX, panelTop + contentCursorY, 170, 20,
                    Component.m_237115_("deathanimations.config.use_frames"),
                    (btn, value) -> {
                        // Turning frames mode off without ffmpeg is refused. The config is set
                        // back to true, and the rebuild recreates the button from the config so it
                        // shows frames mode again.
                        if (!value && !ffmpegInstalled) {
                            ClientConfig.setModeUseFrames(true);
                            setStatus(Component.m_237115_("deathanimations.status.ffmpeg_missing"), 0xFFAA55);
                            rebuild();
                            return;
                        }
                        ClientConfig.setModeUseFrames(value);
                        // Switching to video mode starts precaching the selected video. The
                        // rebuild follows because the media dropdown must then list videos instead
                        // of frame folders.
                        if (!value) {
                            VideoCacheManager.maybePrecacheSelectedVideoAsync();
                        }
                        rebuild();
                    }), leftX, contentCursorY);

        // The options depend on the mode. currentMediaSelection resets a stored selection that is
        // not among them to None before it becomes the initial value.
        selectedMediaDropdown = addPanelWidget(CycleButton.<String>m_168894_(this::displayName)
            .m_232502_(mediaOptions())
                .m_168948_(currentMediaSelection())
                .m_168936_(rightX, panelTop + contentCursorY, 170, 20,
                    Component.m_237115_("deathanimations.config.selected_media"),
                    (btn, value) -> {
                        ClientConfig.setSelectedMedia(value);
                        // The button face shows a name cut to 26 characters, so on each change the
                        // tooltip is refreshed with the full name.
                        selectedMediaDropdown.m_257544_(Tooltip.m_257550_(mediaValueTooltip(value)));
                        if (!ClientConfig.modeUseFrames) {
                            VideoCacheManager.maybePrecacheSelectedVideoAsync();
                        }
                    }), rightX, contentCursorY);

        selectedMediaDropdown.m_257544_(Tooltip.m_257550_(mediaValueTooltip(currentMediaSelection())));

        contentCursorY += ROW_HEIGHT;

        playAudioButton = addPanelWidget(CycleButton.m_168916_(ClientConfig.playVideoAudio)
                .m_168936_(leftX, panelTop + contentCursorY, 170, 20,
                    Component.m_237115_("deathanimations.config.play_audio"),
                    (btn, value) -> ClientConfig.setPlayVideoAudio(value)), leftX, contentCursorY);

        loopButton = addPanelWidget(CycleButton.m_168916_(ClientConfig.loopAnimation)
                .m_168936_(rightX, panelTop + contentCursorY, 170, 20,
                    Component.m_237115_("deathanimations.config.loop_animation"),
                    (btn, value) -> ClientConfig.setLoopAnimation(value)), rightX, contentCursorY);

        contentCursorY += ROW_HEIGHT;

        // Changing the mode rebuilds because the custom mode adds a configure row, which shifts
        // every later row down by 22.
        inputModeButton = addPanelWidget(CycleButton.<ClientConfig.InputMode>m_168894_(this::inputModeName)
                .m_168961_(ClientConfig.InputMode.values())
                .m_168948_(ClientConfig.inputMode)
                .m_168936_(leftX, panelTop + contentCursorY, 170, 20,
                    Component.m_237115_("deathanimations.config.input_mode"),
                    (btn, value) -> {
                        ClientConfig.setInputMode(value);
                        rebuild();
                    }), leftX, contentCursorY);

        scaleModeDropdown = addPanelWidget(CycleButton.<ClientConfig.ScaleMode>m_168894_(this::scaleModeName)
                .m_168961_(ClientConfig.ScaleMode.values())
                .m_168948_(ClientConfig.scaleMode)
                .m_168936_(rightX, panelTop + contentCursorY, 170, 20,
                    Component.m_237115_("deathanimations.config.scale_mode"),
                    (btn, value) -> ClientConfig.setScaleMode(value)), rightX, contentCursorY);

        contentCursorY += ROW_HEIGHT;

        if (ClientConfig.inputMode == ClientConfig.InputMode.CUSTOM) {
            configureInputButton = Button.m_253074_(Component.m_237115_("deathanimations.config.configure"), button -> {
                        if (f_96541_ != null) {
                            f_96541_.m_91152_(new CustomInputRulesScreen(this));
                        }
                    })
                    .m_252987_(leftX, panelTop + contentCursorY, 170, 20)
                    .m_253136_();
            addPanelWidget(configureInputButton, leftX, contentCursorY);
            contentCursorY += ROW_HEIGHT;
        } else {
            configureInputButton = null;
        }

        // Full-width row: a width of 350 matches the two 170 columns plus their 10-pixel gap.
        positionDropdown = addPanelWidget(CycleButton.<ClientConfig.Position>m_168894_(this::positionName)
                .m_168961_(ClientConfig.Position.values())
                .m_168948_(ClientConfig.position)
                .m_168936_(leftX, panelTop + contentCursorY, panelContentWidth, 20,
                    Component.m_237115_("deathanimations.config.position"),
                    (btn, value) -> ClientConfig.setPosition(value)), leftX, contentCursorY);

        contentCursorY += ROW_HEIGHT + SECTION_GAP;
    }

    private void buildGreenScreenSection() {
        addSectionTitle("deathanimations.config.section.green_screen");

        greenScreenButton = addPanelWidget(CycleButton.m_168916_(ClientConfig.greenScreenEnabled)
                .m_168936_(leftX, panelTop + contentCursorY, 170, 20,
                    Component.m_237115_("deathanimations.config.enable"),
                    (btn, value) -> {
                        // Toggling rebuilds so that the hex box's state and the nearby-color row
                        // follow the new value.
                        ClientConfig.setGreenScreenEnabled(value);
                        rebuild();
                    }), leftX, contentCursorY);

        greenHexBox = new EditBox(this.f_96547_, rightX, panelTop + contentCursorY, 170, 20,
            Component.m_237115_("deathanimations.config.green_hex"));
        greenHexBox.m_94144_(ClientConfig.greenScreenHex);
        // Only a 7-character string starting with # is saved, so partial input while typing leaves
        // the stored hex unchanged.
        greenHexBox.m_94151_(str -> {
            if (str.startsWith("#") && str.length() == 7) {
                ClientConfig.setGreenScreenHex(str);
            }
        });
        greenHexBox.m_94186_(ClientConfig.greenScreenEnabled);
        greenHexBox.m_94194_(ClientConfig.greenScreenEnabled);
        addPanelWidget(greenHexBox, rightX, contentCursorY);

        contentCursorY += ROW_HEIGHT;

        // The nearby-color row exists only while green screen is on, so only then does it add its
        // 22 pixels to the layout.
        if (ClientConfig.greenScreenEnabled) {
            removeNearbyButton = addPanelWidget(CycleButton.m_168916_(ClientConfig.removeNearbyColors)
                    .m_168936_(leftX, panelTop + contentCursorY, 170, 20,
                        Component.m_237115_("deathanimations.config.remove_nearby"),
                        (btn, value) -> {
                            ClientConfig.setRemoveNearbyColors(value);
                            rebuild();
                        }), leftX, contentCursorY);

            removeNearbyButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("deathanimations.config.remove_nearby.tooltip")));

            toleranceBox = new EditBox(this.f_96547_, rightX, panelTop + contentCursorY, 170, 20,
                    Component.m_237115_("deathanimations.config.tolerance"));
            toleranceBox.m_94144_(String.valueOf(ClientConfig.nearbyTolerance));
            // Parsed input is limited to 0 to 1 before saving: 1.5 saves 1.0 and -2 saves 0.0.
            // Text that does not parse, such as an empty box, keeps the previous value.
            toleranceBox.m_94151_(str -> {
                try {
                    double v = Double.parseDouble(str);
                    ClientConfig.setNearbyTolerance(Math.max(0.0, Math.min(1.0, v)));
                } catch (NumberFormatException ignored) {
                }
            });
            toleranceBox.m_94186_(ClientConfig.removeNearbyColors);
            toleranceBox.m_94194_(ClientConfig.removeNearbyColors);
            addPanelWidget(toleranceBox, rightX, contentCursorY);
            contentCursorY += ROW_HEIGHT;
        } else {
            removeNearbyButton = null;
            toleranceBox = null;
        }

        contentCursorY += SECTION_GAP;
    }

    private void buildFramesSection() {
        addSectionTitle("deathanimations.config.section.frames_generation");

        // The argument is evaluated before the new dropdown is assigned, so currentFrameSource
        // still reads the previous rebuild's dropdown and carries its choice over.
        framesSourceDropdown = addPanelWidget(CycleButton.<String>m_168894_(this::displayName)
                .m_232502_(framesSourceOptions())
                .m_168948_(currentFrameSource())
                .m_168936_(leftX, panelTop + contentCursorY, 170, 20,
                    Component.m_237115_("deathanimations.config.source_video"),
                    (btn, value) -> {
                        // A new source only updates the tooltip and the generate button. Nothing
                        // is written to the config until generation starts.
                        framesSourceDropdown.m_257544_(Tooltip.m_257550_(mediaValueTooltip(value)));
                        updateGenerateState();
                    }), leftX, contentCursorY);

        framesSourceDropdown.m_257544_(Tooltip.m_257550_(mediaValueTooltip(currentFrameSource())));

        generateButton = Button.m_253074_(Component.m_237115_("deathanimations.action.generate"), b -> startGeneration())
                .m_252987_(rightX, panelTop + contentCursorY, 170, 20)
                .m_253136_();
        addPanelWidget(generateButton, rightX, contentCursorY);
        updateGenerateState();

        contentCursorY += ROW_HEIGHT + SECTION_GAP;
    }

    private void buildServerSection() {
        addSectionTitle("deathanimations.config.section.server_rules");

        enableSpectatorButton = addPanelWidget(CycleButton.m_168916_(ServerConfig.enableSpectatorOnDeath)
            .m_168936_(leftX, panelTop + contentCursorY, 170, 20,
                Component.m_237115_("deathanimations.config.spectator_on_death"),
                (btn, value) -> {
                // Toggling rebuilds so that the dependent deaths box and respawn option are
                // recreated from the new value.
                ServerConfig.setEnableSpectatorOnDeath(value);
                rebuild();
                }), leftX, contentCursorY);

        deathsRequiredBox = new EditBox(this.f_96547_, rightX, panelTop + contentCursorY, 170, 20,
                Component.m_237115_("deathanimations.config.deaths_required"));
        deathsRequiredBox.m_94144_(String.valueOf(ServerConfig.deathsRequiredForSpectator));
        deathsRequiredBox.m_94186_(ServerConfig.enableSpectatorOnDeath);
        deathsRequiredBox.f_93623_ = ServerConfig.enableSpectatorOnDeath;
        // Only digit strings are parsed. Values below 1 are ignored, and digit strings too long
        // for an int are caught, leaving the stored count unchanged.
        deathsRequiredBox.m_94151_(str -> {
            if (StringUtils.isNumeric(str)) {
                try {
                    int v = Integer.parseInt(str);
                    if (v >= 1) ServerConfig.setDeathsRequiredForSpectator(v);
                } catch (NumberFormatException ignored) {
                }
            }
        });
        addPanelWidget(deathsRequiredBox, rightX, contentCursorY);

        contentCursorY += ROW_HEIGHT;

        spectatorRespawnAtDeathLocationButton = addPanelWidget(CycleButton.m_168916_(ServerConfig.spectatorRespawnAtDeathLocation)
            .m_168936_(leftX, panelTop + contentCursorY, panelContentWidth, 20,
                Component.m_237115_("deathanimations.config.spectator_respawn_at_death"),
                (btn, value) -> ServerConfig.setSpectatorRespawnAtDeathLocation(value)), leftX, contentCursorY);
        spectatorRespawnAtDeathLocationButton.f_93623_ = ServerConfig.enableSpectatorOnDeath;

        spectatorRespawnAtDeathLocationButton.m_257544_(Tooltip.m_257550_(Component.m_237115_("deathanimations.config.spectator_respawn_at_death.tooltip")));

        contentCursorY += ROW_HEIGHT;

        fastRespawnButton = addPanelWidget(CycleButton.m_168916_(ServerConfig.fastRespawn)
            .m_168936_(leftX, panelTop + contentCursorY, 170, 20,
                Component.m_237115_("deathanimations.config.fast_respawn"),
                (btn, value) -> ServerConfig.setFastRespawn(value)), leftX, contentCursorY);

        contentCursorY += ROW_HEIGHT + SECTION_GAP;
    }

    private void buildFfmpegSection() {
        addSectionTitle("deathanimations.config.section.ffmpeg");

        // The button label and its action both depend on the installed snapshot. When ffmpeg is
        // installed, a reinstall request is recorded before the setup screen opens.
        Component buttonText = ffmpegInstalled
            ? Component.m_237115_("deathanimations.action.reinstall_ffmpeg")
            : Component.m_237115_("deathanimations.action.run_setup");

    ffmpegButton = Button.m_253074_(buttonText, b -> {
        if (f_96541_ != null) {
            if (ffmpegInstalled) {
                SetupState.requestReinstallOnNextBoot();
            }
            f_96541_.m_91152_(new SetupScreen(ffmpegInstalled));
        }
    })
        .m_252987_(leftX, panelTop + contentCursorY, 170, 20)
        .m_253136_();
    addPanelWidget(ffmpegButton, leftX, contentCursorY);

    // Rescans media and rebuilds, so new files appear in both media dropdowns.
    Button refreshButton = Button.m_253074_(Component.m_237115_("deathanimations.action.refresh_media"), b -> {
        MediaScanner.refresh();
        rebuild();
    })
        .m_252987_(rightX, panelTop + contentCursorY, 170, 20)
        .m_253136_();
    addPanelWidget(refreshButton, rightX, contentCursorY);

    contentCursorY += ROW_HEIGHT + SECTION_GAP;
    }

    /**
     * None comes first, followed by frame folders in frames mode or by video files otherwise.
     */
    private List<String> mediaOptions() {
        List<String> list = new ArrayList<>();
        list.add(NONE_OPTION);
        if (ClientConfig.modeUseFrames) {
            list.addAll(MediaScanner.getFrameFolders());
        } else {
            list.addAll(MediaScanner.getVideoFiles());
        }
        return list;
    }

    /**
     * Generation always takes videos, whatever the playback mode.
     */
    private List<String> framesSourceOptions() {
        List<String> list = new ArrayList<>();
        list.add(NONE_OPTION);
        list.addAll(MediaScanner.getVideoFiles());
        return list;
    }

    /**
     * A null or vanished selection is replaced by None, and None is also saved, so the config does
     * not keep a media name the dropdown cannot show.
     */
    private String currentMediaSelection() {
        String current = ClientConfig.selectedMedia == null ? NONE_OPTION : ClientConfig.selectedMedia;
        if (!mediaOptions().contains(current)) {
            current = NONE_OPTION;
            ClientConfig.setSelectedMedia(current);
        }
        return current;
    }

    /**
     * Keeps the existing dropdown's value across rebuilds. On a first build it defaults to the
     * first video (index 1, after None), or to None when there are no videos. A kept value that is
     * no longer listed falls back to the first option.
     */
    private String currentFrameSource() {
        List<String> options = framesSourceOptions();
        String current = framesSourceDropdown != null ? framesSourceDropdown.m_168883_()
                : options.size() > 1 ? options.get(1) : NONE_OPTION;
        if (!options.contains(current)) {
            current = options.isEmpty() ? NONE_OPTION : options.get(0);
        }
        return current;
    }

    /**
     * The checks run in order: frames section present, ffmpeg installed, a real source chosen, no
     * run in progress, and the video file present in the videos directory. Each failure sets a
     * status, except the running case, which returns silently.
     */
    private void startGeneration() {
        if (framesSourceDropdown == null) return;
        if (!ffmpegInstalled) {
            setStatus(Component.m_237115_("deathanimations.status.ffmpeg_missing"), 0xFFAA55);
            updateGenerateState();
            return;
        }

        String source = framesSourceDropdown.m_168883_();
        if (NONE_OPTION.equalsIgnoreCase(source)) {
            setStatus(Component.m_237115_("deathanimations.status.select_source_video"), 0xFFAA55);
            return;
        }

        if (generationTask != null && !generationTask.isDone()) {
            return;
        }

        Path video = FileStructure.videosDir().resolve(source);
        if (!Files.isRegularFile(video)) {
            setStatus(Component.m_237110_("deathanimations.status.source_video_missing", source), 0xFF5555);
            return;
        }

        // The output folder is the video name without its last extension, and the same name is
        // saved as the selected media on success.
        String folderName = stripExtension(source);
        Path output = FileStructure.framesDir(folderName);

        // The button switches to loading before the task starts, and the running check above
        // refuses further starts until the task is done.
        generateButton.m_93666_(Component.m_237115_("deathanimations.action.loading"));
        generateButton.f_93623_ = false;
        setStatus(Component.m_237115_("deathanimations.generation.state.generating_frames"), 0xB0E0B0);

        // The source identifier and config hash are computed here and passed along with the
        // current green-screen and audio settings.
        String sourceId = VideoCacheManager.buildSourceIdentifier(video);
        String configHash = VideoCacheManager.buildConfigHash();

        generationTask = FrameGenerator.generate(video, output,
            ClientConfig.greenScreenEnabled, ClientConfig.greenScreenHex, ClientConfig.removeNearbyColors, ClientConfig.nearbyTolerance, ClientConfig.playVideoAudio, sourceId, configHash);

        // The result is handled in a task passed to execute, so config, scanning and widget
        // changes are made there rather than on the thread that completes the future.
        generationTask.thenAccept(result -> Minecraft.m_91087_().execute(() -> {
            if (result.success()) {
                // On success the finished label is kept for 100 m_86600_ calls, and the rebuild
                // makes the new frames folder listed and selected.
                finishTicks = 100;
                ClientConfig.setSelectedMedia(folderName);
                MediaScanner.refresh();
                setStatus(Component.m_237115_("deathanimations.generation.success"), 0x78FF78);
                rebuild();
                // Set on the button that rebuild() leaves, so the finished label is seen.
                if (generateButton != null) {
                    generateButton.m_93666_(Component.m_237115_("deathanimations.action.finished"));
                }
            } else {
                if (generateButton != null) {
                    generateButton.m_93666_(Component.m_237115_("deathanimations.action.generate"));
                }
                // A null log becomes an empty string, so the details line is left out of the
                // status.
                String details = result.logs() == null ? "" : result.logs();
                setStatus(result.message(), details, 0xFF5555);
            }
            updateGenerateState();
        })).exceptionally(ex -> {
            Minecraft.m_91087_().execute(() -> {
                if (generateButton != null) {
                    generateButton.m_93666_(Component.m_237115_("deathanimations.action.generate"));
                }
                setStatus(Component.m_237110_("deathanimations.generation.error.failed_with_reason", ex.getMessage()), 0xFF5555);
                updateGenerateState();
            });
            DeathAnimations.LOGGER.error("Frame generation failed", ex);
            return null;
        });
    }

    /**
     * Recomputes the generate button after any change to the source, the ffmpeg snapshot or the
     * run state. It does nothing while the frames section is not built.
     */
    private void updateGenerateState() {
        if (generateButton == null || framesSourceDropdown == null) {
            return;
        }

        boolean hasSource = !NONE_OPTION.equalsIgnoreCase(framesSourceDropdown.m_168883_());
        boolean running = generationTask != null && !generationTask.isDone();
        boolean active = ffmpegInstalled && hasSource && !running;

        generateButton.f_93623_ = active;
        // The label is reset to generate only when there is no source. With a source and no run it
        // is left alone, which keeps the finished label until the countdown ends.
        if (running) {
            generateButton.m_93666_(Component.m_237115_("deathanimations.action.loading"));
        } else if (!hasSource) {
            generateButton.m_93666_(Component.m_237115_("deathanimations.action.generate"));
        }

        // A missing ffmpeg replaces any other status with the warning.
        if (!ffmpegInstalled) {
            setStatus(Component.m_237115_("deathanimations.status.ffmpeg_missing"), 0xFFAA55);
        }
    }

    /**
     * Cuts at the last dot only when that dot is not the first character: clip.mp4 gives clip,
     * a.b.mp4 gives a.b, and .mp4 stays .mp4.
     */
    private String stripExtension(String name) {
        int idx = name.lastIndexOf('.');
        return idx > 0 ? name.substring(0, idx) : name;
    }

    /**
     * Both overloads replace the whole status. This one also clears any details left by a failed
     * generation.
     */
    private void setStatus(Component message, int color) {
        this.statusMessage = message;
        this.statusDetails = null;
        this.statusColor = color;
    }

    private void setStatus(Component message, String details, int color) {
        this.statusMessage = message;
        this.statusDetails = details;
        this.statusColor = color;
    }

    @Override
    public void m_86600_() {
        if (finishTicks > 0) {
            finishTicks--;
            if (finishTicks == 0 && generateButton != null) {
                generateButton.m_93666_(Component.m_237115_("deathanimations.action.generate"));
                updateGenerateState();
            }
        }
        super.m_86600_();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);

        // The layout is re-applied every frame, so widget positions and flags always match the
        // current scrollY.
        applyPanelScrollLayout();

        int panelRight = scrollbarX + SCROLLBAR_WIDTH;
        // The outer frame spans the content area and the scrollbar with a 2-pixel margin; the
        // inner fill covers only the content width.
        guiGraphics.m_280509_(leftX - 2, panelTop - 2, panelRight + 2, panelBottom + 2, 0x66000000);
        guiGraphics.m_280509_(leftX, panelTop, leftX + panelContentWidth, panelBottom, 0x33000000);

        // Widgets and labels are drawn between the m_280588_ call with the panel rectangle and
        // m_280618_. Only widgets whose f_93624_ the last layout pass set are drawn.
        guiGraphics.m_280588_(leftX, panelTop, leftX + panelContentWidth, panelBottom);
        for (WidgetEntry entry : panelWidgets) {
            if (entry.widget().f_93624_) {
                entry.widget().m_88315_(guiGraphics, mouseX, mouseY, delta);
            }
        }
        for (PanelLabel label : panelLabels) {
            int y = panelTop + (label.baseY() - scrollY);
            // A label is drawn when its text band, from y to y plus the line height, touches the
            // panel.
            if (y + this.f_96547_.f_92710_ >= panelTop && y <= panelBottom) {
                guiGraphics.m_280653_(this.f_96547_, label.text(), label.x(), y, 0xA0A0A0);
            }
        }
        guiGraphics.m_280618_();

        renderScrollbar(guiGraphics);

        // The done button is set active and visible each frame and drawn after the panel, so no
        // panel content covers it.
        if (doneButton != null) {
            doneButton.f_93623_ = true;
            doneButton.f_93624_ = true;
            doneButton.m_88315_(guiGraphics, mouseX, mouseY, delta);
        }

        if (statusMessage != null && !statusMessage.getString().isBlank()) {
            Component fullStatus = statusMessage;
            if (statusDetails != null && !statusDetails.isBlank()) {
                fullStatus = Component.m_237119_().m_7220_(statusMessage).m_7220_(Component.m_237113_(System.lineSeparator() + statusDetails));
            }

            List<FormattedCharSequence> lines = this.f_96547_.m_92923_(fullStatus, this.f_96543_ - 30);
            int maxLines = 4;
            int start = Math.max(0, lines.size() - maxLines);
            int y = doneButton.m_252907_() - 24 - (Math.min(maxLines, lines.size()) + 1) * 10;
            for (int i = start; i < lines.size(); i++) {
                guiGraphics.m_280649_(this.f_96547_, lines.get(i), 16, y, statusColor, false);
                y += 10;
            }
        }

        renderFfmpegFooter(guiGraphics, mouseX, mouseY);
    }

    @Override
    public void m_7379_() {
        VideoCacheManager.onConfigCommitted();
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        if (isWithinPanel(mouseX, mouseY) || isOverScrollbar(mouseX, mouseY)) {
            int delta = (int) Math.round(amount * SCROLL_STEP);
            setScroll(scrollY - delta);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, amount);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0 && maxScroll > 0 && isOverScrollbar(mouseX, mouseY)) {
            int thumbHeight = getThumbHeight();
            int thumbY = getThumbY(thumbHeight);
            if (mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
                draggingScrollbar = true;
                dragOffsetY = (int) mouseY - thumbY;
            } else {
                int page = Math.max(ROW_HEIGHT, panelHeight - ROW_HEIGHT);
                if (mouseY < thumbY) {
                    setScroll(scrollY - page);
                } else {
                    setScroll(scrollY + page);
                }
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar && button == 0 && maxScroll > 0) {
            int thumbHeight = getThumbHeight();
            // Travel is at least 1, so the division stays defined when the thumb fills the track.
            int travel = Math.max(1, panelHeight - thumbHeight);
            float t = (float) ((mouseY - panelTop - dragOffsetY) / travel);
            t = Mth.m_14036_(t, 0.0F, 1.0F);
            setScroll((int) (t * maxScroll));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing the left button ends a drag and consumes the event; other releases go to
        // super.
        if (button == 0 && draggingScrollbar) {
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void addPanelLabel(Component text, int x, int baseY) {
        panelLabels.add(new PanelLabel(text, x, baseY));
    }

    /**
     * Reserves space for a title. With the cursor at 16 and a line height of 9, the cursor becomes
     * 26, the label is stored at 28, and the cursor ends at 41.
     */
    private void addSectionTitle(String titleKey) {
        contentCursorY += SECTION_GAP_BEFORE;
        int titleY = contentCursorY + SECTION_TEXT_PAD_Y;
        addPanelLabel(Component.m_237115_(titleKey), centerX, titleY);
        contentCursorY += this.f_96547_.f_92710_ + SECTION_GAP_AFTER;
    }

    /**
     * The three name methods build translation keys from the lower-cased enum constant name, using
     * Locale.ROOT so the key does not change with the system locale.
     */
    private Component inputModeName(ClientConfig.InputMode mode) {
        return Component.m_237115_("deathanimations.config.input_mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    private Component scaleModeName(ClientConfig.ScaleMode mode) {
        return Component.m_237115_("deathanimations.config.scale_mode." + mode.name().toLowerCase(Locale.ROOT));
    }

    private Component positionName(ClientConfig.Position position) {
        return Component.m_237115_("deathanimations.config.position." + position.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Stores the widget with its content-relative position for scrolling, registers it through
     * m_142416_, and returns that result so builders can assign the widget in one expression.
     */
    private <T extends AbstractWidget> T addPanelWidget(T widget, int baseX, int baseY) {
        panelWidgets.add(new WidgetEntry(widget, baseX, baseY));
        return m_142416_(widget);
    }

    /**
     * Content height is the lowest widget or label bottom plus one section gap, and maxScroll is
     * how far that exceeds the panel, or 0. For content ending at 420 and a 200-pixel panel,
     * contentHeight is 430 and maxScroll is 230.
     */
    private void updateScrollMetrics() {
        int bottom = 0;
        for (WidgetEntry entry : panelWidgets) {
            bottom = Math.max(bottom, entry.baseY() + entry.widget().m_93694_());
        }
        for (PanelLabel label : panelLabels) {
            bottom = Math.max(bottom, label.baseY() + this.f_96547_.f_92710_);
        }
        contentHeight = bottom + SECTION_GAP;
        maxScroll = Math.max(0, contentHeight - panelHeight);
    }

    /**
     * Every scroll change goes through here, so the offset is passed through Mth.m_14045_ with 0
     * and maxScroll and the widgets are moved at once.
     */
    private void setScroll(int value) {
        scrollY = Mth.m_14045_(value, 0, maxScroll);
        applyPanelScrollLayout();
    }

    /**
     * Maps each stored content y to a screen y as panelTop + baseY - scrollY; for example,
     * panelTop 28, baseY 60 and scrollY 40 give 48. f_93624_ is set when any part of the widget
     * overlaps the panel, and f_93623_ only when the widget fits completely. m_7522_ is called
     * with null when a widget that is not fully inside is the one m_7222_ returns.
     */
    private void applyPanelScrollLayout() {
        for (WidgetEntry entry : panelWidgets) {
            AbstractWidget widget = entry.widget();
            int y = panelTop + (entry.baseY() - scrollY);
            widget.m_252865_(entry.baseX());
            widget.m_253211_(y);
            boolean intersects = y + widget.m_93694_() >= panelTop && y <= panelBottom;
            boolean fullyInside = y >= panelTop && y + widget.m_93694_() <= panelBottom;
            widget.f_93624_ = intersects;
            widget.f_93623_ = fullyInside;
            if (!fullyInside && m_7222_() == widget) {
                m_7522_(null);
            }
        }
    }

    /**
     * Without a scroll range the whole track is filled in the lighter shade. Otherwise only the
     * thumb is drawn, brighter while it is being dragged.
     */
    private void renderScrollbar(GuiGraphics guiGraphics) {
        int trackLeft = scrollbarX;
        int trackRight = scrollbarX + SCROLLBAR_WIDTH;
        guiGraphics.m_280509_(trackLeft, panelTop, trackRight, panelBottom, 0xFF2A2A2A);

        if (maxScroll <= 0) {
            guiGraphics.m_280509_(trackLeft + 1, panelTop + 1, trackRight - 1, panelBottom - 1, 0xFF4A4A4A);
            return;
        }

        int thumbHeight = getThumbHeight();
        int thumbY = getThumbY(thumbHeight);
        int color = draggingScrollbar ? 0xFFE0E0E0 : 0xFFA0A0A0;
        guiGraphics.m_280509_(trackLeft + 1, thumbY, trackRight - 1, thumbY + thumbHeight, color);
    }

    /**
     * Thumb height is the panel's share of the content applied to the panel height: a 200 panel
     * over 400 content gives 100, and over 4000 gives 10, before Mth.m_14045_ applies the bounds
     * 16 and panelHeight.
     */
    private int getThumbHeight() {
        if (contentHeight <= 0 || maxScroll <= 0) {
            return panelHeight;
        }
        int height = (int) ((float) panelHeight * panelHeight / contentHeight);
        return Mth.m_14045_(height, MIN_THUMB_HEIGHT, panelHeight);
    }

    /**
     * The thumb top moves linearly with scrollY over the track left below the thumb. A scrollY of
     * 100 out of maxScroll 200, with a 100-pixel thumb in a 200 panel, gives panelTop + 50.
     */
    private int getThumbY(int thumbHeight) {
        if (maxScroll <= 0) {
            return panelTop;
        }
        int travel = panelHeight - thumbHeight;
        return panelTop + (int) ((float) scrollY / maxScroll * travel);
    }

    /**
     * The bounds are inclusive and stop before the 4-pixel gap that precedes the scrollbar.
     */
    private boolean isWithinPanel(double mouseX, double mouseY) {
        return mouseX >= leftX && mouseX <= leftX + panelContentWidth && mouseY >= panelTop && mouseY <= panelBottom;
    }

    private boolean isOverScrollbar(double mouseX, double mouseY) {
        return mouseX >= scrollbarX && mouseX <= scrollbarX + SCROLLBAR_WIDTH && mouseY >= panelTop && mouseY <= panelBottom;
    }

    /**
     * The footer text is rebuilt every frame from the installed snapshot and cut to the box width
     * minus 4 pixels of padding on each side. Hovering the box while the text is cut shows the
     * full text as a tooltip.
     */
    private void renderFfmpegFooter(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        ffmpegFooterText = ffmpegInstalled
            ? Component.m_237110_("deathanimations.status.ffmpeg_installed_path", FileStructure.ffmpegDir())
            : Component.m_237115_("deathanimations.status.ffmpeg_missing");
        ffmpegFooterFullText = ffmpegFooterText.getString();

        int color = ffmpegInstalled ? 0x00FF00 : 0xFF5555;
        int maxTextWidth = Math.max(0, footerX2 - footerX0 - 8);
        String shown = truncateToWidth(ffmpegFooterFullText, maxTextWidth);
        ffmpegFooterTruncated = !shown.equals(ffmpegFooterFullText);

        guiGraphics.m_280509_(footerX0, footerY0, footerX2, footerY2, 0x66000000);
        guiGraphics.m_280588_(footerX0, footerY0, footerX2, footerY2);
        guiGraphics.m_280056_(this.f_96547_, shown, footerX0 + 4, footerY0 + 3, color, false);
        guiGraphics.m_280618_();

        if (ffmpegFooterTruncated && mouseX >= footerX0 && mouseX <= footerX2 && mouseY >= footerY0 && mouseY <= footerY2) {
            guiGraphics.m_280557_(this.f_96547_, ffmpegFooterText, mouseX, mouseY);
        }
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it keeps the prefix m_92834_ returns for
     * the width left after the ellipsis, or only the ellipsis when even that width is not
     * available.
     */
    private String truncateToWidth(String text, int maxWidth) {
        if (this.f_96547_.m_92895_(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int ellipsisWidth = this.f_96547_.m_92895_(ellipsis);
        if (maxWidth <= ellipsisWidth) {
            return ellipsis;
        }
        return this.f_96547_.m_92834_(text, maxWidth - ellipsisWidth) + ellipsis;
    }

    /**
     * Label for the button face: None maps to the translated none text, and other names are cut to
     * 26 characters.
     */
    private Component displayName(String raw) {
        String value = raw == null ? NONE_OPTION : raw;
        if (NONE_OPTION.equalsIgnoreCase(value)) {
            return Component.m_237115_("deathanimations.common.none");
        }
        return Component.m_237113_(truncate(value, 26));
    }

    /**
     * Tooltip counterpart of displayName that keeps the full name.
     */
    private Component mediaValueTooltip(String raw) {
        String value = raw == null ? NONE_OPTION : raw;
        if (NONE_OPTION.equalsIgnoreCase(value)) {
            return Component.m_237115_("deathanimations.common.none");
        }
        return Component.m_237113_(value);
    }

    /**
     * Counts characters, not pixels: a 30-character name with max 26 keeps 23 characters plus
     * three dots, 26 in all.
     */
    private String truncate(String value, int max) {
        if (value.length() <= max) {
            return value;
        }
        return value.substring(0, Math.max(0, max - 3)) + "...";
    }

    /**
     * Section title with its unscrolled content y; its x stays fixed because the panel only
     * scrolls vertically.
     */
    private record PanelLabel(Component text, int x, int baseY) {
    }

    /**
     * Pairs a panel widget with its unscrolled position, so applyPanelScrollLayout can place it
     * for any scrollY.
     */
    private record WidgetEntry(AbstractWidget widget, int baseX, int baseY) {
    }
}
