// Stand-in for the host (Fabric Loader): game/config folders under ./run and the mod list: the game and the mod of fabric.mod.json.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.SharedConstants;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final Path gameDir;
    private final Path configDir;
    /** The mod described by fabric.mod.json on the classpath, or null when there is none. */
    private final ModContainer mod;
    /** Its id and the ids it provides. */
    private final Set<String> ids = new HashSet<>();

    private FabricLoader() {
        // The tests point it elsewhere with -Dstub.gameDir.
        gameDir = Paths.get(System.getProperty("stub.gameDir", "run")).toAbsolutePath();
        configDir = gameDir.resolve("config");
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mod = readMod();
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return configDir;
    }

    /**
     * Fabric Loader also reports the game and its built-in entries as loaded; here only the mod's
     * id and provides count, so "minecraft" gives false.
     */
    public boolean isModLoaded(String id) {
        return ids.contains(id);
    }

    /** The game's own entry, with the running game version. */
    private static final ModContainer GAME = () -> new Metadata("minecraft", "Minecraft",
            new PlainVersion(SharedConstants.getCurrentVersion().name()));

    public Optional<ModContainer> getModContainer(String id) {
        if (id.equals("minecraft")) return Optional.of(GAME);
        return mod != null && ids.contains(id) ? Optional.of(mod) : Optional.empty();
    }

    public Collection<ModContainer> getAllMods() {
        return mod == null ? List.of(GAME) : List.of(GAME, mod);
    }

    private ModContainer readMod() {
        InputStream in = FabricLoader.class.getResourceAsStream("/fabric.mod.json");
        if (in == null) return null;
        JsonObject json;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            // An unreadable or malformed fabric.mod.json leaves no mod here, whereas Fabric Loader
            // would stop the launch with an error.
            return null;
        }
        // Fabric Loader requires id and version and rejects a file without them; this stub fills
        // in defaults instead.
        String id = string(json, "id", "unknown");
        String name = string(json, "name", id);
        String versionText = string(json, "version", "0.0.0");
        ids.add(id);
        if (json.has("provides") && json.get("provides").isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray("provides")) ids.add(e.getAsString());
        }
        Version version;
        try {
            version = SemanticVersion.parse(versionText);
        } catch (VersionParsingException e) {
            version = new PlainVersion(versionText);
        }
        ModMetadata metadata = new Metadata(id, name, version);
        return () -> metadata;
    }

    private static String string(JsonObject json, String key, String fallback) {
        JsonElement e = json.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }

    private record Metadata(String id, String name, Version version) implements ModMetadata {
        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Version getVersion() {
            return version;
        }
    }

    /** A version string that is not semantic; compared as text. */
    private record PlainVersion(String text) implements Version {
        @Override
        public String getFriendlyString() {
            return text;
        }

        @Override
        public int compareTo(Version other) {
            return text.compareTo(other.getFriendlyString());
        }
    }
}
