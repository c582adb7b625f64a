// Stand-in of the host (Minecraft 1.20.1): a living entity's movement intent, jumping and head and body rotation.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float f_20900_;
    public float f_20902_;

    private boolean jumping;
    private float yHeadRot;
    private float yBodyRot;

    public LivingEntity(Level level, UUID uuid) {
        super(level, uuid);
    }

    public boolean isJumping() {
        return jumping;
    }

    public void m_6862_(boolean jumping) {
        this.jumping = jumping;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }
}
