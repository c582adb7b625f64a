// Stand-in of the host (Minecraft 1.20.1): the type of a registry, used only in keys.
package net.minecraft.core;

public interface Registry<T> {
}
