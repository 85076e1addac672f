// Stand-in for owo-ui's Sizing: fixed pixels, or the size of the content (0 for a leaf here).
package io.wispforest.owo.ui.core;

public final class Sizing {
    public final boolean isContent;
    public final int value;

    private Sizing(boolean isContent, int value) {
        this.isContent = isContent;
        this.value = value;
    }

    public static Sizing fixed(int value) { return new Sizing(false, value); }
    public static Sizing content() { return new Sizing(true, 0); }
}
