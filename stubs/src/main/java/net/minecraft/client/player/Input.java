// Stand-in of the host (Minecraft 1.20.1): the local player's movement input, read from the keys each tick.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class Input {
    public float f_108566_;
    public float f_108567_;
    public boolean f_108568_;
    public boolean f_108569_;
    public boolean f_108570_;
    public boolean f_108571_;
    public boolean f_108572_;
    public boolean f_108573_;

    public void tick(Options options) {
        f_108568_ = options.f_92085_.isDown();
        f_108569_ = options.f_92087_.isDown();
        f_108570_ = options.f_92086_.isDown();
        f_108571_ = options.f_92088_.isDown();
        // Each impulse is only -1, 0 or 1 here. The game's keyboard input also scales both
        // impulses down while the player sneaks, and this stub never does.
        f_108567_ = f_108568_ == f_108569_ ? 0.0F : f_108568_ ? 1.0F : -1.0F;
        f_108566_ = f_108570_ == f_108571_ ? 0.0F : f_108570_ ? 1.0F : -1.0F;
        f_108572_ = options.f_92089_.isDown();
        f_108573_ = options.f_92090_.isDown();
    }
}
