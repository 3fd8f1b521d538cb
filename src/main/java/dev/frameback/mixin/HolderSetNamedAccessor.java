/*
 * Lets outside code call a named holder set's bind method, which sets the holders that tag
 * contains.
 */
package dev.frameback.mixin;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(HolderSet.Named.class)
public interface HolderSetNamedAccessor {
    @Invoker("bind")
    void frameback$bind(List<? extends Holder<?>> holders);
}
