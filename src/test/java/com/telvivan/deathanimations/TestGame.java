package com.telvivan.deathanimations;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModLoader;

/**
 * The mod loaded into the stand-in host once per test JVM (each test class runs in its own JVM), in a
 * fresh game folder, as the example loads it.
 */
public final class TestGame {
    public static Minecraft minecraft;
    public static Path gameDir;

    private TestGame() {
    }

    public static synchronized Minecraft start() throws Exception {
        if (minecraft == null) {
            gameDir = Files.createTempDirectory("deathanimations-game");
            minecraft = new Minecraft(new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
            ModLoader.get().loadMod(Path.of("target/classes"), gameDir);
        }
        return minecraft;
    }

    /** Joins a new world, leaving the one before if any. */
    public static MinecraftServer joinWorld() throws IOException {
        if (minecraft.f_91073_ != null) {
            minecraft.disconnect();
        }
        minecraft.joinWorld(Files.createTempDirectory(gameDir, "world"));
        return minecraft.getSingleplayerServer();
    }

    public static ServerPlayer localServerPlayer() {
        return minecraft.getSingleplayerServer().m_6846_().m_11259_(minecraft.f_91074_.m_20148_());
    }

    /** Ticks server then client, n times. */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            if (minecraft.getSingleplayerServer() != null) {
                minecraft.getSingleplayerServer().tick();
            }
            minecraft.tick();
        }
    }

    /** A frames folder of solid-colour PNGs (RGB each), named as users name them, with a meta.json fps. */
    public static Path framesFolder(String name, int width, int height, double fps, int... colours) throws IOException {
        Path folder = gameDir.resolve("deathvideo/frames").resolve(name);
        Files.createDirectories(folder);
        for (int i = 0; i < colours.length; i++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    image.setRGB(x, y, 0xFF000000 | colours[i]);
                }
            }
            ImageIO.write(image, "png", folder.resolve(String.format("frame_%06d.png", i + 1)).toFile());
        }
        Files.writeString(folder.resolve("meta.json"), "{\"fps_real\": " + fps + "}");
        return folder;
    }

    /** The colour of a gui-scaled pixel of the last rendered frame. */
    public static int pixel(int guiX, int guiY) {
        int scale = minecraft.m_91268_().guiScale();
        return minecraft.m_91268_().image().getRGB(guiX * scale, guiY * scale) & 0xFFFFFF;
    }
}
