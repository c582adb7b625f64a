/*
 * Checks that a server-side death starts the selected frames on the client over the death screen,
 * that the animation ends on its own after its length, and which triggers are ignored. It also
 * checks the placement arithmetic of RenderHelper.calculateArea against worked sizes.
 */
package com.telvivan.deathanimations.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.telvivan.deathanimations.TestGame;
import com.telvivan.deathanimations.client.render.RenderHelper;
import com.telvivan.deathanimations.client.render.RenderHelper.RenderArea;
import com.telvivan.deathanimations.config.ClientConfig;
import com.telvivan.deathanimations.config.ClientConfig.Position;
import com.telvivan.deathanimations.config.ClientConfig.ScaleMode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.screens.DeathScreen;

class DeathAnimationTest {
    private final DeathAnimationController controller = DeathAnimationController.get();

    @BeforeAll
    static void start() throws Exception {
        TestGame.start();
        // Three 40x40 frames at 10 fps give a 0.3 s animation.
        TestGame.framesFolder("red", 40, 40, 10, 0xFF0000, 0xFF0000, 0xFF0000);
        TestGame.joinWorld();
    }

    @Test
    void deathOnTheServerPlaysTheSelectedFramesOverTheScreen() throws Exception {
        // Sleeping longer than the 750 ms drop window makes sure this trigger is not ignored.
        Thread.sleep(760);
        ClientConfig.setSelectedMedia("red");
        TestGame.localServerPlayer().die();
        TestGame.tick(1);
        assertEquals(DeathAnimationController.State.PLAYING, controller.getState());

        TestGame.minecraft.render();
        int width = TestGame.minecraft.m_91268_().m_85445_();
        int height = TestGame.minecraft.m_91268_().m_85446_();
        // The expected rectangle comes from the same helper with the current settings; red must
        // fill it up to its last pixel and stop one pixel to its left.
        RenderArea area = RenderHelper.calculateArea(width, height, 40, 40, ClientConfig.scaleMode, ClientConfig.position);
        assertEquals(0xFF0000, TestGame.pixel(area.x() + 1, area.y() + 1));
        assertEquals(0xFF0000, TestGame.pixel(area.x() + area.width() - 1, area.y() + area.height() - 1));
        assertNotEquals(0xFF0000, TestGame.pixel(area.x() - 1, area.y() + 1));
        // The overlay draws on top of the vanilla death screen rather than taking its place.
        assertEquals(DeathScreen.class, TestGame.minecraft.f_91080_.getClass());

        // 350 ms exceeds the 0.3 s length, so the next tick returns the controller to IDLE.
        Thread.sleep(350);
        TestGame.tick(1);
        assertEquals(DeathAnimationController.State.IDLE, controller.getState());
    }

    @Test
    void nothingPlaysWithoutMediaAndASecondTriggerWithin750MsIsDropped() throws Exception {
        Thread.sleep(760);
        ClientConfig.setSelectedMedia("None");
        controller.triggerFromServer();
        assertEquals(DeathAnimationController.State.IDLE, controller.getState());

        Thread.sleep(760);
        ClientConfig.setSelectedMedia("gone");
        controller.triggerFromServer();
        assertEquals(DeathAnimationController.State.IDLE, controller.getState());

        Thread.sleep(760);
        ClientConfig.setSelectedMedia("red");
        controller.triggerFromServer();
        assertEquals(DeathAnimationController.State.PLAYING, controller.getState());
        // Stopping does not reset the 750 ms window, so a trigger straight after it is still
        // dropped.
        controller.stop("test");
        controller.triggerFromServer();
        assertEquals(DeathAnimationController.State.IDLE, controller.getState());
    }

    @Test
    void renderHelperPlacesTheFrameByScaleModeAndPosition() {
        // FIT scales by min(1920/1000, 1080/1000) = 1.08 to 1080x1080, centred at x (1920-1080)/2
        // = 420; FILL scales by 1.92 to 1920x1920, giving y (1080-1920)/2 = -420.
        assertEquals(new RenderArea(420, 0, 1080, 1080), RenderHelper.calculateArea(1920, 1080, 1000, 1000, ScaleMode.FIT, Position.CENTER));
        assertEquals(new RenderArea(0, -420, 1920, 1920), RenderHelper.calculateArea(1920, 1080, 1000, 1000, ScaleMode.FILL, Position.CENTER));
        // ORIGINAL keeps 1000x1000 centred at (460, 40); TOP and BOTTOM keep a 10 px margin, y 10
        // and y 1080-1000-10 = 70.
        assertEquals(new RenderArea(460, 40, 1000, 1000), RenderHelper.calculateArea(1920, 1080, 1000, 1000, ScaleMode.ORIGINAL, Position.CENTER));
        assertEquals(new RenderArea(460, 10, 1000, 1000), RenderHelper.calculateArea(1920, 1080, 1000, 1000, ScaleMode.ORIGINAL, Position.TOP));
        assertEquals(new RenderArea(460, 70, 1000, 1000), RenderHelper.calculateArea(1920, 1080, 1000, 1000, ScaleMode.ORIGINAL, Position.BOTTOM));
    }
}
