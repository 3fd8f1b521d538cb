// Stand-in for the host (Minecraft): a namespaced resource id, written "namespace:path".
package net.minecraft.resources;

import java.util.Objects;

public final class Identifier {
    private static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    /**
     * Unlike Minecraft, which rejects characters outside its allowed set, this stub checks only
     * for null.
     */
    private Identifier(String namespace, String path) {
        this.namespace = Objects.requireNonNull(namespace);
        this.path = Objects.requireNonNull(path);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    /** "ns:path", or just "path" for the default namespace. */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        if (colon < 0) return withDefaultNamespace(text);
        String ns = text.substring(0, colon);
        return new Identifier(ns.isEmpty() ? DEFAULT_NAMESPACE : ns, text.substring(colon + 1));
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
