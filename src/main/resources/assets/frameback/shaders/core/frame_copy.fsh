#version 330

// Copies InSampler as is. The copy target has the source's size, so each pixel reads its own texel.
uniform sampler2D InSampler;

out vec4 fragColor;

void main() {
    fragColor = texelFetch(InSampler, ivec2(gl_FragCoord.xy), 0);
}
