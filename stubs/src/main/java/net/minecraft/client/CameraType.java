// Stand-in of the host (Minecraft 1.20.1): first or third person view; F5 moves to the next.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    public CameraType cycle() {
        return values()[(ordinal() + 1) % values().length];
    }
}
