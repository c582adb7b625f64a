// Stand-in of the host (Forge 47): loads the mod as FML does: constructs it, registers its subscribers,
// loads its configs and runs its setup events.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModLoader {
    private static final ModLoader INSTANCE = new ModLoader();

    private final IEventBus modBus = new EventBus();
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();

    public static ModLoader get() {
        return INSTANCE;
    }

    public IEventBus modBus() {
        return modBus;
    }

    public List<ModConfig> configs() {
        return configs;
    }

    public Map<Class<?>, Supplier<?>> extensions() {
        return extensions;
    }

    /** Loads the mod from its jar or classes folder into a game whose folder is gameDir. */
    public void loadMod(Path mod, Path gameDir) throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        ClassLoader loader = new URLClassLoader(new URL[]{mod.toUri().toURL()}, ModLoader.class.getClassLoader());
        List<Class<?>> modClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : classNames(mod)) {
            Class<?> type = Class.forName(name, false, loader);
            if (type.isAnnotationPresent(Mod.class)) {
                modClasses.add(type);
            }
            if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                subscribers.add(type);
            }
        }
        // Requires exactly one @Mod class, whereas FML reads a jar's mods from its mods.toml and
        // can load several.
        if (modClasses.size() != 1) {
            throw new IllegalStateException("Expected one @Mod class in " + mod + ", found " + modClasses);
        }
        modClasses.get(0).getConstructor().newInstance();
        for (Class<?> subscriber : subscribers) {
            Mod.EventBusSubscriber info = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            if (Arrays.asList(info.value()).contains(FMLEnvironment.dist)) {
                (info.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
            }
        }
        Language.load(loader, List.of("minecraft", modClasses.get(0).getAnnotation(Mod.class).value()));
        // Loads only CLIENT configs here, whereas FML also loads COMMON configs at start.
        loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        // Posts both setup events on every side, one after the other, and runs each one's enqueued
        // work right after it, whereas FML posts client setup only on the client, dispatches to
        // mods in parallel and runs enqueued work afterwards on the main thread.
        for (ParallelDispatchEvent event : List.of(new FMLCommonSetupEvent(), new FMLClientSetupEvent())) {
            modBus.post(event);
            event.runEnqueuedWork();
        }
    }

    /** Loads the configs of one type from a folder, as Forge does for CLIENT at start and SERVER per world. */
    public void loadConfigs(ModConfig.Type type, Path folder) throws IOException {
        for (ModConfig config : configs) {
            if (config.getType() == type) {
                config.load(folder);
                modBus.post(new ModConfigEvent.Loading(config));
            }
        }
    }

    public void unloadConfigs(ModConfig.Type type) {
        configs.stream().filter(config -> config.getType() == type && config.getConfigData() != null).forEach(config -> {
            config.unload();
            modBus.post(new ModConfigEvent.Unloading(config));
        });
    }

    /** What the mods list's Config button opens: the mod's config screen over the current one, or null. */
    public Screen configScreen() {
        Minecraft minecraft = Minecraft.m_91087_();
        return ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
                .map(factory -> factory.screenFunction().apply(minecraft, minecraft.f_91080_))
                .orElse(null);
    }

    private static List<String> classNames(Path mod) throws IOException {
        FileSystem jar = Files.isDirectory(mod) ? null : FileSystems.newFileSystem(mod);
        Path root = jar == null ? mod : jar.getPath("/");
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(path -> root.relativize(path).toString())
                    .filter(name -> name.endsWith(".class") && !name.contains("module-info"))
                    .map(name -> name.substring(0, name.length() - 6).replace('/', '.'))
                    .sorted()
                    .toList();
        } catch (UncheckedIOException e) {
            throw e.getCause();
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
    }
}
