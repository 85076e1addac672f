// Stand-in for owo-ui's StackLayout: children on top of one another.
package io.wispforest.owo.ui.container;

import io.wispforest.owo.ui.base.BaseParentComponent;
import io.wispforest.owo.ui.core.Component;

public class StackLayout extends BaseParentComponent {
    public StackLayout child(Component child) {
        children.add(child);
        return this;
    }

    public StackLayout clearChildren() {
        children.clear();
        return this;
    }
}
