// Stand-in of the host (Minecraft 1.20.1): a living entity's movement intent and jumping.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float f_20900_;
    public float f_20902_;

    private boolean jumping;

    public LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public boolean isJumping() {
        return jumping;
    }

    public void m_6862_(boolean jumping) {
        this.jumping = jumping;
    }
}
