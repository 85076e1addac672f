// Stand-in for owo-ui's FlowLayout: children one after another, across or down, with a gap.
package io.wispforest.owo.ui.container;

import io.wispforest.owo.ui.base.BaseParentComponent;
import io.wispforest.owo.ui.core.Component;

public class FlowLayout extends BaseParentComponent {
    private final boolean horizontal;
    private int gap;

    protected FlowLayout(boolean horizontal) { this.horizontal = horizontal; }

    /**
     * Unlike owo, child and clearChildren here trigger no new layout of the tree.
     */
    public FlowLayout child(Component child) {
        children.add(child);
        return this;
    }

    public FlowLayout clearChildren() {
        children.clear();
        return this;
    }

    public FlowLayout gap(int gap) {
        this.gap = gap;
        return this;
    }

    @Override
    protected int[] step(Component child) {
        return horizontal ? new int[] {child.width() + gap, 0} : new int[] {0, child.height() + gap};
    }
}
