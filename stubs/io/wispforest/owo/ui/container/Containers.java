// Stand-in for owo-ui's Containers factory.
package io.wispforest.owo.ui.container;

import io.wispforest.owo.ui.core.Sizing;

/**
 * Only stacks and flows here; owo-ui also makes grids and scroll containers.
 */
public final class Containers {
    public static StackLayout stack(Sizing horizontalSizing, Sizing verticalSizing) {
        return sized(new StackLayout(), horizontalSizing, verticalSizing);
    }

    public static FlowLayout horizontalFlow(Sizing horizontalSizing, Sizing verticalSizing) {
        return sized(new FlowLayout(true), horizontalSizing, verticalSizing);
    }

    public static FlowLayout verticalFlow(Sizing horizontalSizing, Sizing verticalSizing) {
        return sized(new FlowLayout(false), horizontalSizing, verticalSizing);
    }

    private static <C extends io.wispforest.owo.ui.core.Component> C sized(C layout, Sizing horizontalSizing, Sizing verticalSizing) {
        layout.sizing(horizontalSizing, verticalSizing);
        return layout;
    }
}
