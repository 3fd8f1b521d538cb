// Stand-in for the host (Minecraft): a set of registry values, such as the contents of a tag.
package net.minecraft.core;

import java.util.List;

import net.minecraft.tags.TagKey;

public interface HolderSet<T> {
    /** A tag's contents; unbound until the tag is filled. */
    class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents;

        public Named(TagKey<T> key) {
            this.key = key;
        }

        public boolean isBound() {
            return contents != null;
        }

        void bind(List<Holder<T>> contents) {
            this.contents = List.copyOf(contents);
        }
    }
}
