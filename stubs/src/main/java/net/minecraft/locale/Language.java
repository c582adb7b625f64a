// Stand-in of the host (Minecraft 1.20.1): the en_us translation table read from the lang files.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
    private static final Language INSTANCE = new Language();

    private final Map<String, String> translations = new ConcurrentHashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The translation of the key, or the key itself when there is none. */
    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }

    /** Adds assets/&lt;namespace&gt;/lang/en_us.json of each namespace; missing files are skipped. */
    public static void load(ClassLoader loader, Collection<String> namespaces) {
        for (String namespace : namespaces) {
            // Only en_us is read here, from the class path. The game reads the selected language,
            // with en_us under it, through its resource manager.
            String path = "assets/" + namespace + "/lang/en_us.json";
            try {
                Enumeration<URL> files = loader.getResources(path);
                while (files.hasMoreElements()) {
                    URL file = files.nextElement();
                    try (Reader reader = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            INSTANCE.translations.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + path, e);
            }
        }
    }
}
