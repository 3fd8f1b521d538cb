// Stand-in for the host (Minecraft): a count of one item, named by its id.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("minecraft:air", 0);

    /** Count, then the item id when the count is above zero; an empty stack is a single 0. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            int count = buf.readVarInt();
            return count <= 0 ? EMPTY : new ItemStack(buf.readUtf(), count);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarInt(0);
            } else {
                // Writes the id as text and no components, unlike Minecraft's registry reference
                // plus component patch.
                buf.writeVarInt(stack.count);
                buf.writeUtf(stack.item);
            }
        }
    };

    private final String item;
    private final int count;

    public ItemStack(String item, int count) {
        this.item = Objects.requireNonNull(item);
        this.count = count;
    }

    public boolean isEmpty() {
        return count <= 0 || item.equals(EMPTY.item);
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    /**
     * Compares count and id; Minecraft also compares data components.
     */
    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.isEmpty() ? b.isEmpty() : !b.isEmpty() && a.count == b.count && a.item.equals(b.item);
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
