// Stand-in for the host (Fabric Loader): a version of numeric parts "x.y.z" (an optional "-pre" and "+build" are kept aside).
package net.fabricmc.loader.api;

import java.util.Arrays;

public interface SemanticVersion extends Version {
    static SemanticVersion parse(String text) throws VersionParsingException {
        if (text == null || text.isEmpty()) throw new VersionParsingException("empty version");
        String core = text;
        int plus = core.indexOf('+');
        if (plus >= 0) core = core.substring(0, plus);
        String pre = null;
        int dash = core.indexOf('-');
        if (dash >= 0) {
            pre = core.substring(dash + 1);
            core = core.substring(0, dash);
        }
        String[] parts = core.split("\\.", -1);
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty() || !parts[i].chars().allMatch(Character::isDigit))
                throw new VersionParsingException("not a semantic version: " + text);
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new VersionParsingException("number too large in " + text);
            }
        }
        return new Parsed(text, numbers, pre);
    }

    /** A parsed version: numeric parts compared in order (missing parts count as 0), a pre-release sorts first. */
    record Parsed(String text, int[] numbers, String pre) implements SemanticVersion {
        @Override
        public String getFriendlyString() {
            return text;
        }

        @Override
        public int compareTo(Version other) {
            if (!(other instanceof Parsed o)) return text.compareTo(other.getFriendlyString());
            int n = Math.max(numbers.length, o.numbers.length);
            for (int i = 0; i < n; i++) {
                int a = i < numbers.length ? numbers[i] : 0;
                int b = i < o.numbers.length ? o.numbers[i] : 0;
                if (a != b) return Integer.compare(a, b);
            }
            if (pre == null) return o.pre == null ? 0 : 1;
            // Fabric Loader compares pre-release tags part by part, with numeric parts as numbers;
            // this stub compares the whole tag as text, so "alpha.10" sorts before "alpha.2".
            return o.pre == null ? -1 : pre.compareTo(o.pre);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Parsed o && Arrays.equals(numbers, o.numbers) && java.util.Objects.equals(pre, o.pre);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(numbers) * 31 + java.util.Objects.hashCode(pre);
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
