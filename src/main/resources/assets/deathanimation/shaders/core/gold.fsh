#version 330

// Gold statue: mixes the textured surface toward a gold ramp by the coverage in vertexColor.a.
// The pipeline copies no shader defines, so the alpha cutout, overlay and lightmap are done here.

#moj_import <minecraft:fog.glsl>
#moj_import <minecraft:dynamictransforms.glsl>

uniform sampler2D Sampler0;

in float sphericalVertexDistance;
in float cylindricalVertexDistance;
in vec4 vertexColor;
in float shade;
in vec4 lightMapColor;
in vec4 overlayColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 tex = texture(Sampler0, texCoord0);
    if (tex.a < 0.1) {
        discard;
    }
    vec3 base = tex.rgb * vertexColor.rgb;
    float luma = dot(tex.rgb, vec3(0.299, 0.587, 0.114));
    vec3 gold = mix(vec3(0.55, 0.36, 0.08), vec3(1.0, 0.86, 0.42), luma);
    vec4 color = vec4(mix(base, gold, vertexColor.a) * shade, tex.a) * ColorModulator;
    color.rgb = mix(overlayColor.rgb, color.rgb, overlayColor.a);
    color.rgb *= lightMapColor.rgb;
    fragColor = apply_fog(color, sphericalVertexDistance, cylindricalVertexDistance,
            FogEnvironmentalStart, FogEnvironmentalEnd, FogRenderDistanceStart, FogRenderDistanceEnd, FogColor);
}
