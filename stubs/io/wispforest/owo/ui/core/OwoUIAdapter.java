// Stand-in for owo-ui's OwoUIAdapter: holds the screen's root component.
package io.wispforest.owo.ui.core;

public class OwoUIAdapter<R extends ParentComponent> {
    public final R rootComponent;

    public OwoUIAdapter(R rootComponent) { this.rootComponent = rootComponent; }
}
