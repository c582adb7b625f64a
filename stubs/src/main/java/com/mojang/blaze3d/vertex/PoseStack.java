// Stand-in of the host (Minecraft 1.20.1): a stack of translations applied to GUI drawing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /**
     * Entries are bare x, y, z offsets, where the real class keeps pose matrices.
     */
    private final Deque<double[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new double[3]);
    }

    /** pushPose() */
    public void m_85836_() {
        stack.push(stack.peek().clone());
    }

    /** translate(x, y, z) */
    public void m_85837_(double x, double y, double z) {
        double[] top = stack.peek();
        top[0] += x;
        top[1] += y;
        top[2] += z;
    }

    /** popPose() */
    public void m_85849_() {
        if (stack.size() == 1) {
            throw new IllegalStateException("Pose stack is empty");
        }
        stack.pop();
    }

    public double x() {
        return stack.peek()[0];
    }

    public double y() {
        return stack.peek()[1];
    }

    public double z() {
        return stack.peek()[2];
    }
}
