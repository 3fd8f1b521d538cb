// Stand-in for the host (Minecraft): a piece of chat/UI text, literal or translated.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class Component {
    private static Map<String, String> lang;
    /** The game's own texts that the mod shows. */
    private static final Map<String, String> GAME = Map.of("gui.back", "Back");

    private final String text;
    private final String key;
    private final Object[] args;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    /** The plain text; a translation key resolves through the mod's en_us.json when present. */
    public String getString() {
        if (key == null) return text;
        // Keys resolve only against the mod's en_us.json and the one GAME entry, not the game's
        // language files; an unknown key shows as the key itself, as in Minecraft.
        String template = lang().getOrDefault(key, key);
        if (args.length == 0) return template;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            return String.format(template, plain);
        } catch (IllegalFormatException e) {
            return template;
        }
    }

    @Override
    public String toString() {
        return getString();
    }

    private static synchronized Map<String, String> lang() {
        if (lang == null) {
            lang = new HashMap<>(GAME);
            try (InputStream in = Component.class.getClassLoader().getResourceAsStream("assets/frameback/lang/en_us.json")) {
                if (in != null) {
                    try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        Map<String, String> read = new Gson().fromJson(r, new TypeToken<Map<String, String>>() {}.getType());
                        if (read != null) lang.putAll(read);
                    }
                }
            } catch (Exception e) {
                // no translations: keys are shown as they are
            }
        }
        return lang;
    }
}
