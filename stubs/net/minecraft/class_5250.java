// Stand-in for Minecraft's MutableText (intermediary class_5250).
package net.minecraft;

import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String text;
    private class_2583 style;

    class_5250(String text, class_2583 style) {
        this.text = text;
        this.style = style;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override public String getString() { return text; }
    /**
     * Bold shows as asterisks here, unlike the game's debug-form toString.
     */
    @Override public String toString() { return style.bold ? "**" + text + "**" : text; }
}
