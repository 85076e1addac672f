// Stand-in for Minecraft's ClickableWidget (intermediary class_339). owo-lib makes every vanilla
// widget an owo-ui Component (by a mixin in the real game); this stand-in implements it directly.
package net.minecraft;

import io.wispforest.owo.ui.core.Component;

public abstract class class_339 implements Component {
    private final Component.State state = new Component.State();
    protected class_2561 message;

    protected class_339(class_2561 message) { this.message = message; }

    @Override public Component.State state() { return state; }

    /** No mouse here, so nothing is hovered. */
    public boolean method_49606() { return false; }

    public void method_25355(class_2561 message) { this.message = message; }
}
