// Stand-in of the host (Minecraft 1.20.1): the game client: its screen, its world and player, its keys and
// mouse, its ticks and frames, and the integrated server of the world it plays.
package net.minecraft.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.social.SocialInteractionsScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;

public class Minecraft {
    public static final int KEY_ESCAPE = 256;

    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final Options f_91066_ = new Options();
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;

    private final GameProfile profile;
    /**
     * The window is fixed at 427 by 240 GUI pixels at scale 2, where the real client sizes it from
     * the display and the options.
     */
    private final Window window = new Window(427, 240, 2);
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final List<String> chat = new ArrayList<>();
    private final List<String> interactions = new ArrayList<>();
    private MinecraftServer server;
    private CommandDispatcher<CommandSourceStack> commands;
    private boolean pause;
    private int mouseX = -1;
    private int mouseY = -1;

    public Minecraft(GameProfile profile) {
        this.profile = profile;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    public Window m_91268_() {
        return window;
    }

    public boolean m_91104_() {
        return pause;
    }

    public MinecraftServer getSingleplayerServer() {
        return server;
    }

    /** The local player's connection to the integrated server. */
    public ServerGamePacketListenerImpl connection() {
        return server.m_6846_().m_11259_(profile.getId()).f_8906_;
    }

    /** Chat lines so far, as text. */
    public List<String> chat() {
        return chat;
    }

    /** Attack, use and pick clicks that went through, by key name. */
    public List<String> interactions() {
        return interactions;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Posts ScreenEvent.Opening and opens what it leaves; null closes the screen. */
    public void m_91152_(Screen screen) {
        // Unlike the real client, the old screen's removed() is not called, no ScreenEvent.Closing
        // is posted, and a null screen is not swapped for the title or death screen.
        ScreenEvent.Opening event = new ScreenEvent.Opening(f_91080_, screen);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return;
        }
        f_91080_ = event.getNewScreen();
        if (f_91080_ != null) {
            f_91080_.init(this, window.m_85445_(), window.m_85446_());
        }
    }

    /** Quick play: starts the world's integrated server, loads its server configs and joins it as the local player. */
    public void joinWorld(Path worldDir) {
        server = new MinecraftServer(worldDir);
        try {
            ModLoader.get().loadConfigs(ModConfig.Type.SERVER, worldDir.resolve("serverconfig"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerPlayer serverPlayer = new ServerPlayer(server, server.overworld(), profile);
        f_91073_ = new ClientLevel(Level.OVERWORLD);
        f_91074_ = new LocalPlayer(f_91073_, profile);
        server.m_6846_().placeNewPlayer(serverPlayer, this);
        commands = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(commands));
        m_91152_(null);
    }

    /** Leaves the world for the title screen, stopping its integrated server. */
    public void disconnect() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(f_91073_));
        f_91073_ = null;
        f_91074_ = null;
        server = null;
        ModLoader.get().unloadConfigs(ModConfig.Type.SERVER);
        m_91152_(new TitleScreen());
    }

    /** The server has respawned the local player: a new player, and the death screen closes. */
    public void respawned(ServerPlayer serverPlayer) {
        f_91074_ = new LocalPlayer(f_91073_, profile);
        f_91074_.gameMode = serverPlayer.gameMode();
        m_91152_(null);
    }

    /** Runs a client command line typed in chat, such as "deathanim debug"; its feedback goes to the chat. */
    public void runCommand(String line) {
        try {
            commands.execute(line, new CommandSourceStack(message -> addChat(message.getString())));
        } catch (IllegalArgumentException e) {
            addChat(e.getMessage());
        }
    }

    private void addChat(String line) {
        chat.add(line);
        System.out.println("[CHAT] " + line);
    }

    /** One client tick: queued tasks, ClientTickEvent START, the screen, the key bindings, the player, END. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // In the real client, pausing also needs an integrated server that is not opened to LAN;
        // this check leaves that condition out.
        pause = server != null && f_91080_ != null && f_91080_.m_7043_();
        if (f_91080_ != null) {
            f_91080_.m_86600_();
        }
        if (f_91074_ != null) {
            if (f_91080_ == null) {
                handleKeybinds();
            }
            if (!pause) {
                f_91074_.tick(f_91066_);
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private void handleKeybinds() {
        Options o = f_91066_;
        while (o.keyTogglePerspective.m_90859_()) {
            o.m_92157_(o.m_92176_().cycle());
        }
        while (o.f_92092_.m_90859_()) {
            m_91152_(new InventoryScreen(f_91074_));
        }
        while (o.keyAdvancements.m_90859_()) {
            m_91152_(new AdvancementsScreen());
        }
        while (o.keySocialInteractions.m_90859_()) {
            m_91152_(new SocialInteractionsScreen());
        }
        while (o.f_92098_.m_90859_()) {
            m_91152_(new ChatScreen(""));
        }
        while (o.f_92100_.m_90859_()) {
            m_91152_(new ChatScreen("/"));
        }
        for (KeyMapping key : List.of(o.f_92096_, o.f_92095_, o.f_92097_, o.f_92094_, o.f_92093_)) {
            while (key.m_90859_()) {
                boolean interaction = key == o.f_92096_ || key == o.f_92095_ || key == o.f_92097_;
                if (!interaction || !MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(key))) {
                    interactions.add(key.getName());
                }
            }
        }
    }

    /** One frame: the world (sky and ground) or black, then the screen and ScreenEvent.Render.Post, or the overlay event. */
    public void render() {
        window.clear();
        GuiGraphics graphics = new GuiGraphics(window, textureManager);
        if (f_91073_ != null) {
            // Two flat bands, sky over ground, stand in for the whole world render of the real
            // client.
            graphics.m_280509_(0, 0, window.m_85445_(), window.m_85446_() / 2, 0xFF78A7FF);
            graphics.m_280509_(0, window.m_85446_() / 2, window.m_85445_(), window.m_85446_(), 0xFF5D8C3A);
        }
        if (f_91080_ != null) {
            // The partial tick is always 0 here, while the real client passes the fraction of the
            // tick elapsed at this frame.
            f_91080_.m_88315_(graphics, mouseX, mouseY, 0.0F);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(f_91080_, graphics));
        } else {
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics));
        }
        graphics.close();
    }

    public void pressKey(KeyMapping key) {
        key.click();
    }

    public void releaseKey(KeyMapping key) {
        key.m_7249_(false);
    }

    public void mouseClicked(double x, double y, int button) {
        moveMouse(x, y);
        // Only the Pre events are posted for mouse input here; Forge also posts the matching Post
        // events after the screen has handled the input.
        if (f_91080_ != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(f_91080_))) {
            f_91080_.m_6375_(x, y, button);
        }
    }

    public void mouseReleased(double x, double y, int button) {
        moveMouse(x, y);
        if (f_91080_ != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(f_91080_))) {
            f_91080_.m_6348_(x, y, button);
        }
    }

    public void mouseDragged(double x, double y, int button, double dragX, double dragY) {
        moveMouse(x, y);
        // No ScreenEvent.MouseDragged.Pre is posted here, unlike Forge, so a drag cannot be
        // cancelled.
        if (f_91080_ != null) {
            f_91080_.m_7979_(x, y, button, dragX, dragY);
        }
    }

    public void mouseScrolled(double x, double y, double delta) {
        moveMouse(x, y);
        if (f_91080_ != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(f_91080_))) {
            f_91080_.m_6050_(x, y, delta);
        }
    }

    /** A key press goes to the open screen; Escape with no screen in a world opens the pause menu. */
    public void keyPressed(int key) {
        if (f_91080_ == null) {
            if (key == KEY_ESCAPE && f_91073_ != null) {
                m_91152_(new PauseScreen());
            }
        } else if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(f_91080_))) {
            // Scan code and modifiers are always 0 here, where the real client passes those of the
            // actual key event.
            f_91080_.keyPressed(key, 0, 0);
        }
    }

    public void keyReleased(int key) {
        if (f_91080_ != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(f_91080_))) {
            f_91080_.keyReleased(key, 0, 0);
        }
    }

    public void charTyped(char character) {
        if (f_91080_ != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.CharacterTyped.Pre(f_91080_))) {
            f_91080_.charTyped(character, 0);
        }
    }

    private void moveMouse(double x, double y) {
        mouseX = (int) x;
        mouseY = (int) y;
    }
}
