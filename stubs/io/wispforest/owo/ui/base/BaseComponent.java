// Stand-in for owo-ui's BaseComponent.
package io.wispforest.owo.ui.base;

import io.wispforest.owo.ui.core.Component;

public abstract class BaseComponent implements Component {
    private final Component.State state = new Component.State();

    @Override public Component.State state() { return state; }
}
