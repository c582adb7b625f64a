// Stand-in of the host (Forge 47): one config file of the mod, read and saved as TOML with night-config.
package net.minecraftforge.fml.config;

import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModConfig {
    public enum Type {
        CLIENT, COMMON, SERVER
    }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;
    private CommentedFileConfig data;

    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        this.type = type;
        this.spec = spec;
        this.fileName = fileName;
    }

    public Type getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public CommentedConfig getConfigData() {
        return data;
    }

    /** Reads the file in the folder, then adds the keys it lacks with the spec's defaults and, if it added any, saves it. */
    public void load(Path folder) throws java.io.IOException {
        Files.createDirectories(folder);
        Path file = folder.resolve(fileName);
        data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder().build();
        data.load();
        if (spec.writeDefaults(data)) {
            data.save();
        }
        spec.acceptConfig(data);
    }

    public void unload() {
        spec.acceptConfig(null);
        data.close();
        data = null;
    }

    public void save() {
        data.save();
    }
}
