/*
 * Shows a scrollable two-column panel of on/off toggles, each of which passes its new value to a
 * ClientConfig setter as soon as it changes. Every toggle is stored with its unscrolled offset
 * from the panel top. applyPanelScrollLayout turns those offsets plus scrollY into screen
 * positions, visibility and input state. The wheel, track clicks and thumb drags all end in
 * setScroll, which clamps against maxScroll, so updateScrollMetrics must run after the widgets are
 * added and before any scroll is applied. The panel is clipped while drawing, and a fixed back
 * button sits below it.
 */
package com.telvivan.deathanimations.client;

import com.telvivan.deathanimations.config.ClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class CustomInputRulesScreen extends Screen {
    private static final int ROW_HEIGHT = 22;
    /**
     * 16 pixels per wheel unit, six less than a row.
     */
    private static final int SCROLL_STEP = ROW_HEIGHT - 6;
    private static final int SCROLLBAR_WIDTH = 8;
    private static final int SCROLLBAR_GAP = 4;
    /**
     * Lower bound on the thumb height in getThumbHeight, applied however tall the content gets.
     */
    private static final int MIN_THUMB_HEIGHT = 16;
    private final Screen parent;
    /**
     * Holds only widgets added through addPanelWidget, in insertion order; the back button is not
     * here, so it never scrolls or gets clipped.
     */
    private final List<WidgetEntry> panelWidgets = new ArrayList<>();

    private Button backButton;
    private int panelTop;
    private int panelBottom;
    private int panelHeight;
    private int panelContentWidth;
    private int leftX;
    private int rightX;
    private int scrollbarX;
    /**
     * Current scroll offset in pixels, kept within 0..maxScroll by setScroll; 0 puts every toggle
     * at panelTop plus its base offset.
     */
    private int scrollY;
    private int contentHeight;
    /**
     * contentHeight minus panelHeight, floored at 0; zero means everything fits, which disables
     * thumb dragging and track paging.
     */
    private int maxScroll;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb's top to the point where it was grabbed, subtracted while dragging
     * so the thumb does not jump to put its top under the cursor.
     */
    private int dragOffsetY;

    public CustomInputRulesScreen(Screen parent) {
        super(Component.m_237115_("deathanimations.custom_input.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Saved before the widget list is rebuilt so a re-layout keeps the old scroll position,
        // clamped later to the new range.
        int previousScroll = this.scrollY;
        // panelWidgets is emptied alongside the m_169413_ call so repeated runs do not keep
        // entries for discarded toggles.
        this.panelWidgets.clear();
        this.m_169413_();
        int centerX = this.f_96543_ / 2;

        int margin = 12;
        int doneHeight = 20;
        // The back button sits 12 pixels above the bottom edge; with f_96544_ at 240 it lands at y
        // 208, giving panelBottom 198 and panelHeight 164.
        int doneY = this.f_96544_ - margin - doneHeight;

        this.panelTop = 34;
        this.panelBottom = doneY - 10;
        // Keeps the panel at least 8 pixels tall on very short screens so panelHeight never
        // reaches zero or goes negative.
        if (this.panelBottom <= this.panelTop + 8) {
            this.panelBottom = this.panelTop + 8;
        }
        this.panelHeight = this.panelBottom - this.panelTop;

        // The left column starts 170 left of centre and the right one 10 right of it; with
        // 170-wide toggles that leaves a 10-pixel gap, and 350 covers both columns exactly, since
        // leftX + 350 equals centerX + 180.
        this.leftX = centerX - 170;
        this.rightX = centerX + 10;
        this.panelContentWidth = 350;
        // The scrollbar track sits 4 pixels right of the content area, outside the clipped region.
        this.scrollbarX = this.leftX + this.panelContentWidth + SCROLLBAR_GAP;

        // Row y values are offsets from panelTop, not screen coordinates.
        int y = 8;
        this.addToggle(this.leftX, y, Component.m_237110_("deathanimations.input.allow_forward", Component.m_237117_("key.forward")), ClientConfig.allowMoveForward, ClientConfig::setAllowMoveForward);
        this.addToggle(this.rightX, y, Component.m_237110_("deathanimations.input.allow_back", Component.m_237117_("key.back")), ClientConfig.allowMoveBack, ClientConfig::setAllowMoveBack);
        y += ROW_HEIGHT;

        this.addToggle(this.leftX, y, Component.m_237110_("deathanimations.input.allow_left", Component.m_237117_("key.left")), ClientConfig.allowMoveLeft, ClientConfig::setAllowMoveLeft);
        this.addToggle(this.rightX, y, Component.m_237110_("deathanimations.input.allow_right", Component.m_237117_("key.right")), ClientConfig.allowMoveRight, ClientConfig::setAllowMoveRight);
        y += ROW_HEIGHT;

        this.addToggle(this.leftX, y, Component.m_237110_("deathanimations.input.allow_jump", Component.m_237117_("key.jump")), ClientConfig.allowJump, ClientConfig::setAllowJump);
        this.addToggle(this.rightX, y, Component.m_237110_("deathanimations.input.allow_sneak", Component.m_237117_("key.sneak")), ClientConfig.allowSneak, ClientConfig::setAllowSneak);
        y += ROW_HEIGHT;

        this.addToggle(this.leftX, y, Component.m_237110_("deathanimations.input.allow_sprint", Component.m_237117_("key.sprint")), ClientConfig.allowSprint, ClientConfig::setAllowSprint);
        this.addToggle(this.rightX, y, Component.m_237115_("deathanimations.input.allow_mouse_look"), ClientConfig.allowMouseLook, ClientConfig::setAllowMouseLook);
        y += ROW_HEIGHT;

        this.addToggle(this.leftX, y, Component.m_237115_("deathanimations.input.allow_pause_menu"), ClientConfig.allowPauseMenu, ClientConfig::setAllowPauseMenu);
        this.addToggle(this.rightX, y, Component.m_237110_("deathanimations.input.allow_inventory", Component.m_237117_("key.inventory")), ClientConfig.allowInventory, ClientConfig::setAllowInventory);
        y += ROW_HEIGHT;

        this.addToggle(this.leftX, y, Component.m_237110_("deathanimations.input.allow_advancements", Component.m_237117_("key.advancements")), ClientConfig.allowAdvancements, ClientConfig::setAllowAdvancements);
        this.addToggle(this.rightX, y, Component.m_237110_("deathanimations.input.allow_social", Component.m_237117_("key.socialInteractions")), ClientConfig.allowSocial, ClientConfig::setAllowSocial);
        y += ROW_HEIGHT;

        this.addToggle(this.leftX, y, Component.m_237110_("deathanimations.input.allow_chat", Component.m_237117_("key.chat")), ClientConfig.allowChat, ClientConfig::setAllowChat);
        this.addToggle(this.rightX, y, Component.m_237110_("deathanimations.input.allow_command", Component.m_237117_("key.command")), ClientConfig.allowCommand, ClientConfig::setAllowCommand);
        y += ROW_HEIGHT;

        this.addToggle(this.leftX, y, Component.m_237110_("deathanimations.input.allow_f5_toggle", Component.m_237117_("key.togglePerspective")), ClientConfig.allowF5CameraToggle, ClientConfig::setAllowF5CameraToggle);
        this.addToggle(this.rightX, y, Component.m_237110_("deathanimations.input.allow_drop", Component.m_237117_("key.drop")), ClientConfig.allowDrop, ClientConfig::setAllowDrop);
        y += ROW_HEIGHT;

        // The last row has only a left-hand toggle; its baseY of 184 plus its 20-pixel height is
        // the 204 that updateScrollMetrics finds as the content bottom.
        this.addToggle(this.leftX, y, Component.m_237110_("deathanimations.input.allow_offhand_swap", Component.m_237117_("key.swapOffhand")), ClientConfig.allowSwapOffhand, ClientConfig::setAllowSwapOffhand);

        // The back button is registered with the screen but not with panelWidgets, and its action
        // runs m_7379_, the same path as that override.
        this.backButton = this.m_142416_(Button.m_253074_(Component.m_237115_("deathanimations.common.back"), b -> m_7379_())
            .m_252987_(centerX - 50, doneY, 100, doneHeight)
            .m_253136_());

        // Order matters: the metrics need the new widgets and panelHeight, setScroll clamps
        // against the fresh maxScroll, and the layout pass then places every toggle.
        updateScrollMetrics();
        setScroll(previousScroll);
        applyPanelScrollLayout();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);

        // Layout is reapplied every frame, so positions, visibility and focus follow scrollY even
        // if something else moved the widgets.
        applyPanelScrollLayout();
        int panelRight = this.scrollbarX + SCROLLBAR_WIDTH;

        // The outer frame spans content and scrollbar with a 2-pixel border; the second fill
        // darkens only the content area.
        guiGraphics.m_280509_(this.leftX - 2, this.panelTop - 2, panelRight + 2, this.panelBottom + 2, 0x66000000);
        guiGraphics.m_280509_(this.leftX, this.panelTop, this.leftX + this.panelContentWidth, this.panelBottom, 0x33000000);
        // Drawing between this call and m_280618_ is limited to the content rectangle, so partly
        // visible toggles are cut at the panel edges; only widgets the layout pass marked visible
        // are drawn.
        guiGraphics.m_280588_(this.leftX, this.panelTop, this.leftX + this.panelContentWidth, this.panelBottom);
        for (WidgetEntry entry : this.panelWidgets) {
            if (entry.widget().f_93624_) {
                entry.widget().m_88315_(guiGraphics, mouseX, mouseY, partialTick);
            }
        }
        guiGraphics.m_280618_();
        renderScrollbar(guiGraphics);

        // Drawn after the clip is released and forced visible and active each frame, so the back
        // button never inherits panel state.
        if (this.backButton != null) {
            this.backButton.f_93624_ = true;
            this.backButton.f_93623_ = true;
            this.backButton.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        }

        // Title and subtitle are drawn last, centred at y 10 and 20, above the panel, which starts
        // at 34.
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);
        guiGraphics.m_280653_(
            this.f_96547_,
            Component.m_237115_("deathanimations.custom_input.subtitle"),
            this.f_96543_ / 2,
            20,
            0xB0B0B0
        );
    }

    @Override
    public void m_7379_() {
        // Hands the parent screen given to the constructor to f_96541_'s m_91152_; the back button
        // reaches this too.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollAmount) {
        // Wheel input is taken over the content area or the scrollbar track; the 4-pixel gap
        // between them matches neither and falls through to the superclass.
        if (isWithinPanel(mouseX, mouseY) || isOverScrollbar(mouseX, mouseY)) {
            // A scroll amount of 1.0 gives a delta of 16 and lowers scrollY by 16; fractional
            // amounts are rounded, so 0.4 gives 6.
            int delta = (int) Math.round(scrollAmount * SCROLL_STEP);
            setScroll(this.scrollY - delta);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollAmount);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button is handled here, and only when there is something to scroll;
        // otherwise the click falls through to the superclass.
        if (button == 0 && this.maxScroll > 0 && isOverScrollbar(mouseX, mouseY)) {
            int thumbHeight = getThumbHeight();
            int thumbY = getThumbY(thumbHeight);
            // An inclusive hit on the thumb's current span starts a drag instead of paging.
            if (mouseY >= thumbY && mouseY <= thumbY + thumbHeight) {
                this.draggingScrollbar = true;
                this.dragOffsetY = (int) mouseY - thumbY;
            } else {
                // Clicking the track outside the thumb pages up or down
                int page = Math.max(ROW_HEIGHT, this.panelHeight - ROW_HEIGHT);
                if (mouseY < thumbY) {
                    setScroll(this.scrollY - page);
                } else {
                    setScroll(this.scrollY + page);
                }
            }
            // Any left click on the track is consumed, even one that does not change scrollY
            // because it is already at an end of the range.
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags count only after a press that hit the thumb has set draggingScrollbar.
        if (this.draggingScrollbar && button == 0 && this.maxScroll > 0) {
            int thumbHeight = getThumbHeight();
            // travel is how far the thumb's top can move; the floor of 1 avoids dividing by zero
            // when the thumb fills the track.
            int travel = Math.max(1, this.panelHeight - thumbHeight);
            // Maps the thumb's top onto 0..1, then onto 0..maxScroll: with maxScroll 26,
            // panelHeight 200 and thumbHeight 176, travel is 24, and a thumb top 12 pixels down
            // gives ratio 0.5 and scrollY 13.
            float ratio = (float) ((mouseY - this.panelTop - this.dragOffsetY) / travel);
            ratio = Mth.m_14036_(ratio, 0.0f, 1.0f);
            setScroll((int) (ratio * this.maxScroll));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing the left button ends a drag and consumes the release; other releases pass on.
        if (button == 0 && this.draggingScrollbar) {
            this.draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void addToggle(int x, int baseY, Component label, boolean value, Consumer<Boolean> setter) {
        // Builds a 170-by-20 on/off cycle button that starts at the given value and passes each
        // new value to setter as soon as it changes; the initial y ignores scrolling and is
        // overwritten by applyPanelScrollLayout.
        CycleButton<Boolean> button = CycleButton.m_168916_(value)
            .m_168936_(x, this.panelTop + baseY, 170, 20, label, (cycleButton, selected) -> setter.accept(selected));
        this.addPanelWidget(button, x, baseY);
    }

    private <T extends AbstractWidget> T addPanelWidget(T widget, int baseX, int baseY) {
        // Records the widget with its unscrolled offsets and also registers it with the screen
        // through m_142416_, returning the same widget.
        this.panelWidgets.add(new WidgetEntry(widget, baseX, baseY));
        return this.m_142416_(widget);
    }

    private void updateScrollMetrics() {
        // Content height is the lowest widget bottom plus one row of padding: 204 + 22 = 226 for
        // the toggles above, so a 164-pixel panel gets maxScroll 62; with no widgets it is just
        // 22.
        int bottom = 0;
        for (WidgetEntry entry : this.panelWidgets) {
            bottom = Math.max(bottom, entry.baseY() + entry.widget().m_93694_());
        }
        this.contentHeight = bottom + ROW_HEIGHT;
        this.maxScroll = Math.max(0, this.contentHeight - this.panelHeight);
    }

    private void setScroll(int value) {
        // Every scroll change goes through here, clamped to 0..maxScroll, and the widgets are
        // repositioned at once so hit tests never see old positions.
        this.scrollY = Mth.m_14045_(value, 0, this.maxScroll);
        applyPanelScrollLayout();
    }

    private void applyPanelScrollLayout() {
        for (WidgetEntry entry : this.panelWidgets) {
            AbstractWidget widget = entry.widget();
            // Screen y is panelTop plus the base offset minus scrollY; a toggle at baseY 30 with
            // scrollY 40 lands 10 pixels above panelTop.
            int y = this.panelTop + (entry.baseY() - this.scrollY);
            widget.m_252865_(entry.baseX());
            widget.m_253211_(y);

            // Partly visible widgets are drawn but only fully visible ones accept input
            boolean intersects = (y + widget.m_93694_()) >= this.panelTop && y <= this.panelBottom;
            // In that example the toggle spans panelTop - 10 to panelTop + 10, so it is drawn but
            // inactive; both comparisons count the edges as inside.
            boolean fullyInside = y >= this.panelTop && (y + widget.m_93694_()) <= this.panelBottom;
            widget.f_93624_ = intersects;
            widget.f_93623_ = fullyInside;
            // When m_7222_ reports this widget and it is no longer fully inside, m_7522_ is called
            // with null, so it does not stay selected while it cannot take clicks.
            if (!fullyInside && this.m_7222_() == widget) {
                this.m_7522_(null);
            }
        }
    }

    private void renderScrollbar(GuiGraphics guiGraphics) {
        int trackLeft = this.scrollbarX;
        int trackRight = this.scrollbarX + SCROLLBAR_WIDTH;
        guiGraphics.m_280509_(trackLeft, this.panelTop, trackRight, this.panelBottom, 0xFF2A2A2A);

        // With nothing to scroll, the track is filled with a lighter grey inset by one pixel
        // instead of a thumb.
        if (this.maxScroll <= 0) {
            guiGraphics.m_280509_(trackLeft + 1, this.panelTop + 1, trackRight - 1, this.panelBottom - 1, 0xFF4A4A4A);
            return;
        }

        int thumbHeight = getThumbHeight();
        int thumbY = getThumbY(thumbHeight);
        // The thumb brightens while it is being dragged.
        int color = this.draggingScrollbar ? 0xFFE0E0E0 : 0xFFA0A0A0;
        guiGraphics.m_280509_(trackLeft + 1, thumbY, trackRight - 1, thumbY + thumbHeight, color);
    }

    private int getThumbHeight() {
        // Falls back to a full-height thumb when there is nothing to scroll, which also keeps the
        // division below from running with a zero content height.
        if (this.contentHeight <= 0 || this.maxScroll <= 0) {
            return this.panelHeight;
        }
        // The thumb is panelHeight times the visible fraction: 164 * 164 / 226 gives 119, which is
        // then kept between 16 and panelHeight.
        int height = (int) ((float) this.panelHeight * this.panelHeight / this.contentHeight);
        return Mth.m_14045_(height, MIN_THUMB_HEIGHT, this.panelHeight);
    }

    private int getThumbY(int thumbHeight) {
        if (this.maxScroll <= 0) {
            return this.panelTop;
        }
        // The thumb top moves in proportion to scrollY over the spare track: scrollY 31 of 62 with
        // a 119-pixel thumb in a 164-pixel panel gives panelTop + 22.
        int travel = this.panelHeight - thumbHeight;
        return this.panelTop + (int) (((float) this.scrollY / this.maxScroll) * travel);
    }

    private boolean isWithinPanel(double mouseX, double mouseY) {
        // Inclusive bounds over the content area only, not the scrollbar.
        return mouseX >= this.leftX
            && mouseX <= this.leftX + this.panelContentWidth
            && mouseY >= this.panelTop
            && mouseY <= this.panelBottom;
    }

    private boolean isOverScrollbar(double mouseX, double mouseY) {
        return mouseX >= this.scrollbarX
            && mouseX <= this.scrollbarX + SCROLLBAR_WIDTH
            && mouseY >= this.panelTop
            && mouseY <= this.panelBottom;
    }

    /**
     * Pairs a panel widget with its base x and its y offset from panelTop before scrolling, which
     * the layout pass applies each time.
     */
    private record WidgetEntry(AbstractWidget widget, int baseX, int baseY) {
    }
}
