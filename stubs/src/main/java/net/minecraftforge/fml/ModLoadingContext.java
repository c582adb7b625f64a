// Stand-in of the host (Forge 47): where the mod registers its configs and extension points.
package net.minecraftforge.fml;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    /**
     * Every caller shares one instance here, whereas Forge gives a per-thread context tied to the
     * mod being loaded.
     */
    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModLoader.get().configs().add(new ModConfig(type, spec, fileName));
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        ModLoader.get().extensions().put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getExtensionPoint(Class<T> point) {
        return Optional.ofNullable((Supplier<T>) ModLoader.get().extensions().get(point)).map(Supplier::get);
    }
}
