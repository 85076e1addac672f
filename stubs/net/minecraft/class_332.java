// Stand-in for Minecraft's DrawContext (intermediary class_332), in place of the renderer: it writes
// down what is drawn, as text (textures by id, flagged when the file is missing, items, text).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> drawn = new ArrayList<>();
    private final class_4587 matrices = new class_4587();

    public class_4587 method_51448() { return matrices; }

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        texture(texture, width, height);
    }

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
                             int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        texture(texture, width, height);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) { drawn.add("fill " + (x2 - x1) + "x" + (y2 - y1)); }
    public void method_51427(class_1799 stack, int x, int y) { drawn.add("item " + stack); }
    /**
     * Records the count even for a single item, and no durability bar, unlike the game, which
     * draws the count text only when it is not one.
     */
    public void method_51431(class_327 textRenderer, class_1799 stack, int x, int y) { drawn.add("count " + stack.method_7947()); }
    public void method_27534(class_327 textRenderer, class_2561 text, int x, int y, int color) { drawn.add("text " + text); }

    private void texture(class_2960 id, int width, int height) {
        boolean found = class_332.class.getResource("/assets/" + id.method_12836() + "/" + id.method_12832()) != null;
        drawn.add("texture " + id + " " + width + "x" + height + (found ? "" : " MISSING"));
    }
}
