// Stand-in for the host class net.minecraft.locale.Language: not rebuilt; only what the mod calls.
package net.minecraft.locale;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

// The English texts: every assets/<namespace>/lang/en_us.json on the class path.
public final class Language {
    private static Language instance;
    private final Map<String, String> texts;

    private Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public boolean has(String key) {
        return texts.containsKey(key);
    }

    // The text of the key, or the key itself when it has none.
    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        Map<String, String> texts = new HashMap<>();
        try {
            for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("assets"))) {
                URI uri = url.toURI();
                Path assets;
                if ("jar".equals(uri.getScheme())) {
                    FileSystem jar;
                    try {
                        jar = FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException e) {
                        jar = FileSystems.getFileSystem(uri);
                    }
                    assets = jar.getPath("/assets");
                } else {
                    assets = Path.of(uri);
                }
                List<Path> files;
                try (Stream<Path> namespaces = Files.list(assets)) {
                    files = namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).toList();
                }
                for (Path file : files) {
                    // Texts are stored as written; the game rewrites %d and %f placeholders to %s
                    // while loading, so MutableComponent's format leaves them untouched here.
                    JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()
                            .forEach(entry -> texts.put(entry.getKey(), entry.getValue().getAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("Could not read the language files", e);
        }
        return texts;
    }
}
