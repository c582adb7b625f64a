// Stand-in of the host (Minecraft 1.20.1): a player on the integrated server: game mode, death, connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;

    private GameType gameMode = GameType.SURVIVAL;
    private boolean dead;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) level();
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean m_143403_(GameType gameMode) {
        // The game first posts Forge's game mode change event, which can cancel the change, and
        // this stub posts none.
        if (this.gameMode == gameMode) {
            return false;
        }
        this.gameMode = gameMode;
        // The game updates more abilities for each mode and leaves this one as it was when the new
        // mode is creative. Here it turns false for every mode but spectator.
        m_150110_().f_35935_ = gameMode == GameType.SPECTATOR;
        Minecraft client = f_8906_ == null ? null : f_8906_.client();
        if (client != null) {
            client.execute(() -> client.f_91074_.gameMode = gameMode);
        }
        return true;
    }

    @Override
    public boolean m_5833_() {
        return gameMode == GameType.SPECTATOR;
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        setLevel(level);
        setPos(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    public boolean isDeadOrDying() {
        return dead;
    }

    /** Dies as Minecraft's players do: the death event, then the death screen on this player's client unless respawn is immediate. */
    public void die() {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this))) {
            return;
        }
        dead = true;
        Minecraft client = f_8906_.client();
        // With immediate respawn on, the game's client asks to respawn at once. This stub shows
        // nothing and leaves the player dead.
        if (client != null && !f_8924_.m_129900_().m_46170_(GameRules.f_46156_).get()) {
            client.execute(() -> client.m_91152_(new DeathScreen()));
        }
    }
}
