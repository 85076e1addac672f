// Stand-in for owo-ui's Components factory.
package io.wispforest.owo.ui.component;

import java.util.function.Consumer;
import net.minecraft.class_2561;

/**
 * Only buttons and labels are made here.
 */
public final class Components {
    public static ButtonComponent button(class_2561 message, Consumer<ButtonComponent> onPress) { return new ButtonComponent(message, onPress); }

    public static LabelComponent label(class_2561 text) { return new LabelComponent(text); }
}
