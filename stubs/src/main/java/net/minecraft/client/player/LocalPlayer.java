// Stand-in of the host (Minecraft 1.20.1): the client's own player; each tick reads its input from the keys.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends Player {
    public Input f_108618_ = new Input();
    public GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    /** Reads the keys into the input, posts MovementInputUpdateEvent, then moves as the input says; jumping (not flying) jumps. */
    public void tick(Options options) {
        f_108618_.tick(options);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
        f_20900_ = f_108618_.f_108566_;
        f_20902_ = f_108618_.f_108567_;
        m_6862_(f_108618_.f_108572_);
        if (f_108618_.f_108572_ && !m_150110_().f_35935_) {
            m_20334_(m_20184_().f_82479_, 0.42, m_20184_().f_82481_);
        }
        m_20260_(f_108618_.f_108573_);
        m_6858_(options.f_92091_.isDown() && f_108618_.f_108567_ > 0.0F);
    }
}
