// Stand-in for the host (Minecraft): the named samplers and uniforms a pipeline binds.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BindGroupLayout {
    private final List<String> samplers;
    private final Map<String, UniformType> uniforms;

    private BindGroupLayout(List<String> samplers, Map<String, UniformType> uniforms) {
        this.samplers = List.copyOf(samplers);
        this.uniforms = Map.copyOf(uniforms);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final List<String> samplers = new ArrayList<>();
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder withSampler(String name) {
            samplers.add(name);
            return this;
        }

        public Builder withUniform(String name, UniformType type) {
            uniforms.put(name, type);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(samplers, uniforms);
        }
    }
}
