package dev.frameback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * A translation key or a mixin left out of the resources fails silently in game (a raw key on
 * screen, a hook that never runs), so both are checked against the sources here.
 */
class ResourcesTest {
    private static final Path JAVA = Path.of("src/main/java");
    private static final Path RESOURCES = Path.of("src/main/resources");

    /** String and char literals (kept) and comments (dropped). */
    private static final Pattern COMMENT_OR_STRING = Pattern.compile(
            "\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])+'|//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);
    /** A file's t(key, ...) helper and the prefix it puts before the key. */
    private static final Pattern HELPER =
            Pattern.compile("\\bt\\([^)]*\\)\\s*\\{[^}]*?translatable\\(\"([^\"]+)\"\\s*\\+");
    private static final Pattern CALL = Pattern.compile("(\\bComponent\\.translatable|(?<![\\w.])t)\\(");
    private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*");

    /**
     * Every literal key passed to Component.translatable, or to a screen's t() helper with its
     * prefix, is in en_us.json. A literal joined to something with + is part of a key built at run
     * time and is skipped; so are the game's own keys such as gui.cancel.
     */
    @Test
    void everyLiteralKeyIsInEnUs() throws IOException {
        Set<String> lang = JsonParser.parseString(
                Files.readString(RESOURCES.resolve("assets/frameback/lang/en_us.json")))
                .getAsJsonObject().keySet();
        List<String> missing = new ArrayList<>();
        int checked = 0;
        for (Path file : javaFiles(JAVA)) {
            String src = COMMENT_OR_STRING.matcher(Files.readString(file))
                    .replaceAll(m -> m.group().startsWith("/") ? " " : Matcher.quoteReplacement(m.group()));
            Matcher helper = HELPER.matcher(src);
            String helperPrefix = helper.find() ? helper.group(1) : null;
            Matcher call = CALL.matcher(src);
            while (call.find()) {
                String prefix = call.group(1).equals("t") ? helperPrefix : "";
                if (prefix == null) continue;
                for (String literal : keyLiterals(src, call.end())) {
                    String key = prefix + literal;
                    if (!key.startsWith("frameback.") && !key.startsWith("key.frameback.")) continue;
                    checked++;
                    if (!lang.contains(key)) missing.add(key + " (" + JAVA.relativize(file) + ")");
                }
            }
        }
        assertTrue(checked > 0, "no keys found in " + JAVA.toAbsolutePath());
        assertEquals(List.of(), missing, "keys missing from en_us.json");
    }

    /** The mixin config lists exactly the classes of the mixin package. */
    @Test
    void mixinConfigListsEveryMixin() throws IOException {
        Set<String> listed = new TreeSet<>();
        for (JsonElement e : JsonParser.parseString(Files.readString(RESOURCES.resolve("frameback.mixins.json")))
                .getAsJsonObject().getAsJsonArray("client")) {
            listed.add(e.getAsString());
        }
        Set<String> classes;
        try (Stream<Path> files = Files.list(JAVA.resolve("dev/frameback/mixin"))) {
            classes = files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".java"))
                    .map(n -> n.substring(0, n.length() - 5)).collect(Collectors.toCollection(TreeSet::new));
        }
        assertTrue(!classes.isEmpty(), "no mixin classes found");
        assertEquals(classes, listed, "the client list of frameback.mixins.json");
    }

    private static List<Path> javaFiles(Path root) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(p -> p.toString().endsWith(".java")).sorted().toList();
        }
    }

    /**
     * The whole-key string literals of the first argument of the call whose "(" ends at
     * {@code from}: literals next to a + and literals that are not dotted names are left out.
     */
    private static List<String> keyLiterals(String src, int from) {
        List<String> keys = new ArrayList<>();
        int depth = 0;
        for (int i = from; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '"') {
                int end = i + 1;
                while (src.charAt(end) != '"') end += src.charAt(end) == '\\' ? 2 : 1;
                String literal = src.substring(i + 1, end);
                int before = i - 1, after = end + 1;
                while (Character.isWhitespace(src.charAt(before))) before--;
                while (after < src.length() && Character.isWhitespace(src.charAt(after))) after++;
                boolean joined = src.charAt(before) == '+' || after < src.length() && src.charAt(after) == '+';
                if (!joined && KEY.matcher(literal).matches()) keys.add(literal);
                i = end;
            } else if (c == '\'') {
                i = src.indexOf('\'', i + (src.charAt(i + 1) == '\\' ? 3 : 2));
            } else if (c == '(' || c == '[' || c == '{') {
                depth++;
            } else if (c == ')' || c == ']' || c == '}') {
                if (depth-- == 0) break;
            } else if (c == ',' && depth == 0) {
                break;
            }
        }
        return keys;
    }
}
