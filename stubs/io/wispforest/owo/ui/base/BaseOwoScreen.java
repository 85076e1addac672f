// Stand-in for owo-ui's BaseOwoScreen: builds its component tree when the screen is opened.
package io.wispforest.owo.ui.base;

import io.wispforest.owo.ui.core.OwoUIAdapter;
import io.wispforest.owo.ui.core.ParentComponent;
import net.minecraft.class_437;

public abstract class BaseOwoScreen<R extends ParentComponent> extends class_437 {
    /** Protected in owo; public here so that the console host can walk the tree it prints. */
    public OwoUIAdapter<R> uiAdapter = null;

    protected abstract OwoUIAdapter<R> createAdapter();

    protected abstract void build(R rootComponent);

    @Override
    protected void method_25426() {
        uiAdapter = createAdapter();
        build(uiAdapter.rootComponent);
    }
}
