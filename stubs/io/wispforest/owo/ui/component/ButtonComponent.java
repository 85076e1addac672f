// Stand-in for owo-ui's ButtonComponent: a press handler and a renderer; unless given another, it
// draws as a plain button with its text.
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.core.OwoUIDrawContext;
import java.util.function.Consumer;
import net.minecraft.class_2561;
import net.minecraft.class_4185;

public class ButtonComponent extends class_4185 {
    protected Consumer<ButtonComponent> onPress;
    protected Renderer renderer = (context, button, delta) -> context.drawn.add("button " + button.message.getString());

    protected ButtonComponent(class_2561 message, Consumer<ButtonComponent> onPress) {
        super(message);
        this.onPress = onPress;
    }

    public ButtonComponent onPress(Consumer<ButtonComponent> onPress) {
        this.onPress = onPress;
        return this;
    }

    public ButtonComponent renderer(Renderer renderer) {
        this.renderer = renderer;
        return this;
    }

    /** The click: what a mouse press on the button does in the game. */
    public void onPress() { onPress.accept(this); }

    @Override
    public void draw(OwoUIDrawContext context) { renderer.draw(context, this, 0); }

    @FunctionalInterface
    public interface Renderer {
        void draw(OwoUIDrawContext context, ButtonComponent button, float delta);
    }
}
