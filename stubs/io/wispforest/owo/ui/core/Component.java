// Stand-in for owo-ui's Component (owo-lib is not served by any registry here).
package io.wispforest.owo.ui.core;

import net.minecraft.class_2561;

public interface Component {
    /** What owo keeps in each component's fields: id, sizing, place, size and tooltip. */
    State state();

    default int x() { return state().x; }
    default int y() { return state().y; }
    default int width() { return state().width; }
    default int height() { return state().height; }
    default String id() { return state().id; }

    default Component id(String id) {
        state().id = id;
        return this;
    }

    default Component tooltip(class_2561 tooltip) {
        state().tooltip = tooltip;
        return this;
    }

    default Component positioning(Positioning positioning) {
        state().positioning = positioning;
        return this;
    }

    default Component sizing(Sizing horizontalSizing, Sizing verticalSizing) {
        return horizontalSizing(horizontalSizing).verticalSizing(verticalSizing);
    }

    default Component horizontalSizing(Sizing sizing) {
        state().horizontalSizing = sizing;
        return this;
    }

    default Component verticalSizing(Sizing sizing) {
        state().verticalSizing = sizing;
        return this;
    }

    /** Places the component; a fixed sizing gives its size, content sizing the size of its children. */
    default void layout(int x, int y) {
        state().x = x;
        state().y = y;
        state().width = state().horizontalSizing.value;
        state().height = state().verticalSizing.value;
    }

    /** Draws the component itself (its children draw themselves). */
    default void draw(OwoUIDrawContext context) {}

    final class State {
        public String id;
        public class_2561 tooltip;
        public Positioning positioning;
        public Sizing horizontalSizing = Sizing.content(), verticalSizing = Sizing.content();
        public int x, y, width, height;
    }
}
