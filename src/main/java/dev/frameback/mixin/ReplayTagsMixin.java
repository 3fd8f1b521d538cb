/*
 * At the start of each registry freeze during a replay, walks the registry's frozen tag map, binds
 * each still-unbound tag to an empty list through HolderSetNamedAccessor, and logs the count once.
 */
package dev.frameback.mixin;

import dev.frameback.FramebackClient;
import dev.frameback.replay.ReplaySession;

import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.tags.TagKey;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * During a replay, tags the clip didn't supply are bound empty before a
 * registry freezes, so the freeze doesn't fail on unbound tags.
 */
@Mixin(MappedRegistry.class)
public abstract class ReplayTagsMixin<T> {
    @Shadow
    @Final
    private Map<TagKey<T>, HolderSet.Named<T>> frozenTags;

    @Inject(method = "freeze", at = @At("HEAD"))
    private void frameback$emptyMissingTags(CallbackInfoReturnable<?> cir) {
        // Outside a replay, unbound tags are left as they are and the freeze behaves normally.
        if (!ReplaySession.active()) {
            return;
        }
        int n = 0;
        for (HolderSet.Named<T> tag : frozenTags.values()) {
            // Tags that are already bound keep their contents; only unbound ones are emptied.
            if (!tag.isBound()) {
                ((HolderSetNamedAccessor) tag).frameback$bind(List.of());
                n++;
            }
        }
        // With three unbound tags, one warning reports 3 and the registry's key; nothing is logged
        // when every tag was already bound.
        if (n > 0) {
            FramebackClient.LOGGER.warn(
                "Frameback: the clip was missing {} tags of {}; left them empty",
                n, ((MappedRegistry<?>) (Object) this).key());
        }
    }
}
