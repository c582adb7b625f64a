// Stand-in of the host (Minecraft 1.20.1): the registry of textures by resource location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public TextureManager() {
    }

    /** register(name, texture): "minecraft:dynamic/<name>_<n>", n counting from 1 per name. */
    public ResourceLocation m_118490_(String name, DynamicTexture texture) {
        int counter = counters.merge(name, 1, Integer::sum);
        ResourceLocation location = new ResourceLocation("minecraft", "dynamic/" + name + "_" + counter);
        textures.put(location, texture);
        return location;
    }

    /** release(location) */
    public void m_118513_(ResourceLocation location) {
        textures.remove(location);
    }

    public DynamicTexture getTexture(ResourceLocation location) {
        return textures.get(location);
    }
}
