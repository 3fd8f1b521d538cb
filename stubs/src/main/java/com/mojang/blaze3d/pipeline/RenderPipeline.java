// Stand-in for the host (Minecraft): a description of how to draw: shaders, topology, bindings, output.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final PrimitiveTopology primitiveTopology;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final Optional<ColorTargetState> colorTargetState;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.primitiveTopology = b.primitiveTopology;
        this.bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        this.colorTargetState = Optional.ofNullable(b.colorTargetState);
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getVertexShader() {
        return vertexShader;
    }

    public Identifier getFragmentShader() {
        return fragmentShader;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return bindGroupLayouts;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private ColorTargetState colorTargetState;

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier id) {
            this.vertexShader = id;
            return this;
        }

        public Builder withFragmentShader(Identifier id) {
            this.fragmentShader = id;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public RenderPipeline build() {
            // Only a missing location is refused; the host's builder also throws when shaders are
            // missing.
            if (location == null) throw new IllegalStateException("render pipeline without a location");
            return new RenderPipeline(this);
        }
    }
}
