// Stand-in for blaze3d's RenderSystem: with no renderer, the shader colour has nothing to tint.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    public static void setShaderColor(float red, float green, float blue, float alpha) {}
}
