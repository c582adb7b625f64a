// Stand-in of the host (Forge 47): events around the open screen; the Pre input events cancel the input.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    @Cancelable
    public static class Opening extends ScreenEvent {
        private Screen newScreen;

        public Opening(Screen currentScreen, Screen newScreen) {
            super(currentScreen);
            this.newScreen = newScreen;
        }

        public Screen getNewScreen() {
            return newScreen;
        }

        public void setNewScreen(Screen newScreen) {
            this.newScreen = newScreen;
        }
    }

    /**
     * Carries only the screen and graphics, whereas the host's render events also carry the mouse
     * position and partial tick.
     */
    public static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;

        protected Render(Screen screen, GuiGraphics guiGraphics) {
            super(screen);
            this.guiGraphics = guiGraphics;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics guiGraphics) {
                super(screen, guiGraphics);
            }
        }
    }

    /**
     * The input events here carry only the screen, whereas the host's also carry the mouse
     * position, button, scroll amount, key codes or typed character.
     */
    public static class MouseButtonPressed extends ScreenEvent {
        protected MouseButtonPressed(Screen screen) {
            super(screen);
        }

        @Cancelable
        public static class Pre extends MouseButtonPressed {
            public Pre(Screen screen) {
                super(screen);
            }
        }
    }

    public static class MouseButtonReleased extends ScreenEvent {
        protected MouseButtonReleased(Screen screen) {
            super(screen);
        }

        @Cancelable
        public static class Pre extends MouseButtonReleased {
            public Pre(Screen screen) {
                super(screen);
            }
        }
    }

    public static class MouseScrolled extends ScreenEvent {
        protected MouseScrolled(Screen screen) {
            super(screen);
        }

        @Cancelable
        public static class Pre extends MouseScrolled {
            public Pre(Screen screen) {
                super(screen);
            }
        }
    }

    public static class KeyPressed extends ScreenEvent {
        protected KeyPressed(Screen screen) {
            super(screen);
        }

        @Cancelable
        public static class Pre extends KeyPressed {
            public Pre(Screen screen) {
                super(screen);
            }
        }
    }

    public static class KeyReleased extends ScreenEvent {
        protected KeyReleased(Screen screen) {
            super(screen);
        }

        @Cancelable
        public static class Pre extends KeyReleased {
            public Pre(Screen screen) {
                super(screen);
            }
        }
    }

    public static class CharacterTyped extends ScreenEvent {
        protected CharacterTyped(Screen screen) {
            super(screen);
        }

        @Cancelable
        public static class Pre extends CharacterTyped {
            public Pre(Screen screen) {
                super(screen);
            }
        }
    }
}
