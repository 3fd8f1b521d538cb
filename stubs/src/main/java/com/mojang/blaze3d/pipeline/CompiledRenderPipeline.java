// Stand-in for the host (Minecraft): the outcome of compiling a render pipeline.
package com.mojang.blaze3d.pipeline;

public final class CompiledRenderPipeline {
    private final boolean valid;

    public CompiledRenderPipeline(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
