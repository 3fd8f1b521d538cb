// Stand-in for the host (Minecraft): the name of a tag.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {
}
