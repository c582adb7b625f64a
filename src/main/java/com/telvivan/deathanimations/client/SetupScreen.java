/*
 * Shows a first-run screen that prepares the mod's folders and runs FfmpegManager.ensureInstalled,
 * or FfmpegManager.forceReinstall when the screen is built with true, on a background task. While
 * the task runs, the screen draws a progress bar, state text and byte counts. Progress reports and
 * the final outcome are wrapped in f_96541_.execute, and those callbacks update the fields that
 * the render method reads. On success it records completion in SetupState and opens a TitleScreen.
 * On failure it shows the error and reveals the Retry and Continue-without-FFmpeg buttons. The
 * running flag stops a second task from starting, and the overridden m_7379_ opens TitleScreen
 * only when no task runs.
 */
package com.telvivan.deathanimations.client;

import com.telvivan.deathanimations.DeathAnimations;
import com.telvivan.deathanimations.ffmpeg.FfmpegManager;
import com.telvivan.deathanimations.util.FileStructure;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;

public class SetupScreen extends Screen {
    private static final Component TITLE = Component.m_237115_("deathanimations.setup.title");
    private static final Component SUBTITLE = Component.m_237115_("deathanimations.setup.subtitle");

    /**
     * Used only as the "already started" check in the layout method, so a repeated layout call
     * does not start a second setup.
     */
    private CompletableFuture<?> setupFuture;
    private Button retryButton;
    private Button continueButton;
    /**
     * Same starting text that startSetupTask resets to on each attempt.
     */
    private Component stateText = Component.m_237115_("deathanimations.setup.state.preparing_folders");
    private int progressPercent = 0;
    private long downloadedBytes = 0L;
    private long totalBytes = 0L;
    private Component errorText;
    /**
     * Set true when a task starts and false only inside the execute callbacks for success or
     * failure.
     */
    private boolean running;
    /**
     * Fixed for the life of the screen, so Retry repeats the same choice between forceReinstall
     * and ensureInstalled.
     */
    private final boolean forceReinstall;

    public SetupScreen() {
        this(false);
    }
    public SetupScreen(boolean forceReinstall) {
        super(TITLE);
        this.forceReinstall = forceReinstall;
    }

    /**
     * Places Retry from centerX-102 to centerX-2 and Continue from centerX+2 to centerX+142,
     * leaving a 4-unit gap, both 48 below the vertical midpoint. It starts the first task only
     * when none has started.
     */
    @Override
    protected void m_7856_() {
        int centerX = this.f_96543_ / 2;
        int buttonsY = this.f_96544_ / 2 + 48;
        this.retryButton = Button.m_253074_(Component.m_237115_("deathanimations.common.retry"), button -> startSetupTask())
                .m_252987_(centerX - 102, buttonsY, 100, 20)
                .m_253136_();
        this.continueButton = Button.m_253074_(Component.m_237115_("deathanimations.setup.continue_without_ffmpeg"), button -> continueWithoutFfmpeg())
                .m_252987_(centerX + 2, buttonsY, 140, 20)
                .m_253136_();
        // Both buttons start hidden and inactive and are only enabled after a failure, so neither
        // can be pressed while a task runs. A later call, such as on a resize, keeps them shown
        // while the failure's error text stands.
        boolean failed = this.errorText != null;
        this.retryButton.f_93624_ = failed;
        this.retryButton.f_93623_ = failed;
        this.continueButton.f_93624_ = failed;
        this.continueButton.f_93623_ = failed;
        m_142416_(this.retryButton);
        m_142416_(this.continueButton);

        if (this.setupFuture == null && !this.running) {
            startSetupTask();
        }
    }

    /**
     * Resets percent, byte counts and error and hides both buttons before launching, so a retry
     * starts at 0% with no old byte counts. A call while running returns at once, which also
     * ignores a second click.
     */
    private void startSetupTask() {
        if (this.running) {
            return;
        }
        this.running = true;
        this.errorText = null;
        this.stateText = Component.m_237115_("deathanimations.setup.state.preparing_folders");
        this.progressPercent = 0;
        this.downloadedBytes = 0L;
        this.totalBytes = 0L;
        this.retryButton.f_93624_ = false;
        this.retryButton.f_93623_ = false;
        this.continueButton.f_93624_ = false;
        this.continueButton.f_93623_ = false;

        // Runs on Util.m_183991_() rather than the calling thread. Every field write inside is
        // wrapped in f_96541_.execute and is skipped entirely when f_96541_ is null.
        this.setupFuture = CompletableFuture.runAsync(() -> {
            try {
                // Folders are created before any FFmpeg work, so a failure here is reported
                // through the same catch as an install failure.
                FileStructure.ensureBaseDirs();
                if (forceReinstall) {
                    // Each report replaces all four display values together; the two branches
                    // differ only in which FfmpegManager call they make.
                    FfmpegManager.forceReinstall(progress -> {
                        if (this.f_96541_ == null) return;
                        this.f_96541_.execute(() -> {
                            this.stateText = progress.state();
                            this.progressPercent = progress.percent();
                            this.downloadedBytes = progress.downloadedBytes();
                            this.totalBytes = progress.totalBytes();
                        });
                    });
                } else {
                    FfmpegManager.ensureInstalled(progress -> {
                        if (this.f_96541_ == null) return;
                        this.f_96541_.execute(() -> {
                            this.stateText = progress.state();
                            this.progressPercent = progress.percent();
                            this.downloadedBytes = progress.downloadedBytes();
                            this.totalBytes = progress.totalBytes();
                        });
                    });
                }
                // Clearing the session skip before writing the marker lets a finished install
                // override an earlier Continue choice. running is reset before TitleScreen opens.
                if (this.f_96541_ != null) {
                    this.f_96541_.execute(() -> {
                        SetupState.clearSessionSkip();
                        SetupState.markSetupDone();
                        this.running = false;
                        this.f_96541_.m_91152_(new TitleScreen());
                    });
                }
            } catch (Exception exception) {
                DeathAnimations.LOGGER.error("First-run setup failed", exception);
                if (this.f_96541_ != null) {
                    this.f_96541_.execute(() -> {
                        this.running = false;
                        Component details = fromMaybeTranslationKey(exception.getMessage());
                        this.errorText = Component.m_237110_("deathanimations.setup.error.failed_with_detail", details);
                        // Goes through the fields, so if the layout method rebuilt the buttons
                        // meanwhile, the new instances are the ones revealed.
                        this.retryButton.f_93624_ = true;
                        this.retryButton.f_93623_ = true;
                        this.continueButton.f_93624_ = true;
                        this.continueButton.f_93623_ = true;
                    });
                }
            }
        }, Util.m_183991_());
    }

    /**
     * Sets a session-only skip, so SetupState.shouldShowSetupScreen returns false until
     * clearSessionSkip runs. Nothing is written to the marker file.
     */
    private void continueWithoutFfmpeg() {
        SetupState.skipSetupForCurrentSession();
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(new TitleScreen());
        }
    }

    /**
     * While a task runs this does nothing, leaving the task's own completion to decide the next
     * screen.
     */
    @Override
    public void m_7379_() {
        if (!this.running && this.f_96541_ != null) {
            this.f_96541_.m_91152_(new TitleScreen());
        }
    }

    @Override
    public boolean m_6913_() {
        return !this.running;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.f_96543_ / 2;
        int centerY = this.f_96544_ / 2;
        guiGraphics.m_280653_(this.f_96547_, TITLE, centerX, centerY - 56, 0xFFFFFF);
        guiGraphics.m_280653_(this.f_96547_, SUBTITLE, centerX, centerY - 40, 0xC8C8C8);

        int barWidth = 260;
        int barHeight = 14;
        int barX = centerX - barWidth / 2;
        int barY = centerY - 14;
        // Percent is clamped to 0..100 before scaling: 37 gives round(260 × 0.37) = round(96.2) =
        // 96 units of fill, 150 gives the full 260, and -5 gives none. The text label uses the
        // raw, unclamped value.
        int fillWidth = (int) Math.round(barWidth * (Math.max(0, Math.min(100, this.progressPercent)) / 100.0D));

        // Drawn in order: a one-unit dark frame, the grey track, then the green fill on top.
        guiGraphics.m_280509_(barX - 1, barY - 1, barX + barWidth + 1, barY + barHeight + 1, 0xFF222222);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF404040);
        guiGraphics.m_280509_(barX, barY, barX + fillWidth, barY + barHeight, 0xFF3AB54A);

        String progressLabel = this.progressPercent + "%";
        guiGraphics.m_280137_(this.f_96547_, progressLabel, centerX, barY + 3, 0xFFFFFF);
        guiGraphics.m_280653_(this.f_96547_, this.stateText, centerX, centerY + 8, 0xFFFFFF);

        // Byte counts appear only when both values are above zero and the percent is below 100, so
        // an unknown size or a finished download hides the line.
        if (this.totalBytes > 0L && this.downloadedBytes > 0L && this.progressPercent < 100) {
            Component bytesLabel = Component.m_237110_(
                    "deathanimations.setup.bytes_progress",
                    humanBytes(this.downloadedBytes),
                    humanBytes(this.totalBytes)
            );
            guiGraphics.m_280653_(this.f_96547_, bytesLabel, centerX, centerY + 22, 0xB0B0B0);
        }
        if (this.errorText != null) {
            guiGraphics.m_280653_(this.f_96547_, this.errorText, centerX, centerY + 34, 0xFF6060);
        }
    }

    /**
     * Null or blank gives the unknown-error key. A string starting with deathanimations. is used
     * as a key itself. Anything else, such as "Connection reset", becomes the argument of the
     * technical-detail key.
     */
    private Component fromMaybeTranslationKey(String text) {
        if (text == null || text.isBlank()) {
            return Component.m_237115_("deathanimations.common.unknown_error");
        }
        if (text.startsWith("deathanimations.")) {
            return Component.m_237115_(text);
        }
        return Component.m_237110_("deathanimations.setup.error.technical_detail", text);
    }

    /**
     * Divides by 1024 at each step and stops at the first unit below 1024. For example, 512 stays
     * in bytes, 1536 becomes "1.5" for the kb key, 5,242,880 becomes "5.0" for mb, and anything
     * from 1024 mb up uses gb with two decimals. Locale.ROOT keeps a dot as the decimal separator.
     */
    private static Component humanBytes(long bytes) {
        if (bytes < 1024L) {
            return Component.m_237110_("deathanimations.setup.bytes.b", bytes);
        }
        double value = bytes / 1024.0D;
        if (value < 1024.0D) {
            return Component.m_237110_("deathanimations.setup.bytes.kb", String.format(Locale.ROOT, "%.1f", value));
        }
        value /= 1024.0D;
        if (value < 1024.0D) {
            return Component.m_237110_("deathanimations.setup.bytes.mb", String.format(Locale.ROOT, "%.1f", value));
        }
        value /= 1024.0D;
        return Component.m_237110_("deathanimations.setup.bytes.gb", String.format(Locale.ROOT, "%.2f", value));
    }
}
