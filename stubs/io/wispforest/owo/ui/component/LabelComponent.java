// Stand-in for owo-ui's LabelComponent.
package io.wispforest.owo.ui.component;

import io.wispforest.owo.ui.base.BaseComponent;
import io.wispforest.owo.ui.core.OwoUIDrawContext;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Sized zero here; owo-ui fits labels to text.
 */
public class LabelComponent extends BaseComponent {
    private final class_2561 text;

    protected LabelComponent(class_2561 text) { this.text = text; }

    @Override
    public void draw(OwoUIDrawContext context) { context.method_27534(class_310.method_1551().field_1772, text, x(), y(), 0xFFFFFF); }
}
