// Stand-in for owo-ui's Positioning (absolute only: offsets from the parent's corner).
package io.wispforest.owo.ui.core;

public final class Positioning {
    public final int x, y;

    private Positioning(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static Positioning absolute(int x, int y) { return new Positioning(x, y); }
}
