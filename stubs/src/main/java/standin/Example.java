// Stand-in of the host: the example start. Starts the FFmpeg download stand-in, loads the built mod into the
// stand-in game with a game folder, opens the title screen (where first-run setup may run first), then goes
// into a world, lets the player die once, ticks client and server every 50 ms until the death animation
// has ended, and saves screenshots while it plays.
package standin;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.telvivan.deathanimations.client.DeathAnimationController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.fml.ModLoader;

public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: Example <game dir> <mod jar>");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        System.setProperty("os.arch", "amd64"); // the mod offers its Linux downloads for x64 only
        Path gameDir = Path.of(args[0]).toAbsolutePath();
        DownloadServer.start(gameDir.resolve(".standin"));
        Minecraft minecraft = new Minecraft(new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
        ModLoader.get().loadMod(Path.of(args[1]), gameDir);
        minecraft.m_91152_(new TitleScreen());
        for (int tick = 0; tick < 20 * 60 && !(minecraft.f_91080_ instanceof TitleScreen); tick++) {
            minecraft.tick();
            Thread.sleep(50);
        }
        minecraft.joinWorld(gameDir.resolve("saves/Example"));

        DeathAnimationController controller = DeathAnimationController.get();
        boolean played = false;
        int shots = 0;
        for (int tick = 0; tick < 20 * 120; tick++) {
            long start = System.nanoTime();
            if (tick == 20) {
                System.out.println("The player dies on the server.");
                minecraft.getSingleplayerServer().m_6846_().getPlayers().get(0).die();
            }
            minecraft.getSingleplayerServer().tick();
            minecraft.tick();
            minecraft.render();
            played |= controller.isPlaying();
            if (controller.isPlaying() && tick % 10 == 0) {
                Path shot = gameDir.resolve("screenshots").resolve(String.format("death_%03d.png", ++shots));
                minecraft.m_91268_().saveScreenshot(shot);
                System.out.println("Saved " + shot);
            }
            if (tick > 20 && played && !controller.isPlaying() || tick > 20 * 10 && !played) {
                break;
            }
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        System.out.println(played ? "The death animation played and ended." : "No death animation played (see the log).");
        System.exit(0);
    }
}
