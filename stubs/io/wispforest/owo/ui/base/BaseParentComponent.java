// Stand-in for owo-ui's BaseParentComponent: children, a surface, and a plain layout in which each
// child that is not absolutely positioned comes after the last by the layout's step.
package io.wispforest.owo.ui.base;

import io.wispforest.owo.ui.core.Component;
import io.wispforest.owo.ui.core.HorizontalAlignment;
import io.wispforest.owo.ui.core.OwoUIDrawContext;
import io.wispforest.owo.ui.core.ParentComponent;
import io.wispforest.owo.ui.core.Positioning;
import io.wispforest.owo.ui.core.Surface;
import io.wispforest.owo.ui.core.VerticalAlignment;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseParentComponent extends BaseComponent implements ParentComponent {
    protected final List<Component> children = new ArrayList<>();
    protected Surface surface = (context, component) -> {};
    protected HorizontalAlignment horizontalAlignment = HorizontalAlignment.LEFT;
    protected VerticalAlignment verticalAlignment = VerticalAlignment.TOP;

    /** How far the next child moves right and down after this one: nothing in a stack. */
    protected int[] step(Component child) { return new int[] {0, 0}; }

    @Override public List<Component> children() { return children; }

    @Override
    public ParentComponent surface(Surface surface) {
        this.surface = surface;
        return this;
    }

    @Override
    public ParentComponent horizontalAlignment(HorizontalAlignment alignment) {
        this.horizontalAlignment = alignment;
        return this;
    }

    @Override
    public ParentComponent verticalAlignment(VerticalAlignment alignment) {
        this.verticalAlignment = alignment;
        return this;
    }

    /**
     * Alignments are stored but not applied here; owo-ui places children by them.
     */
    @Override
    public void layout(int x, int y) {
        int nextX = x, nextY = y, right = 0, bottom = 0;
        for (Component child : children) {
            Positioning at = child.state().positioning;
            child.layout(at != null ? x + at.x : nextX, at != null ? y + at.y : nextY);
            if (at != null) continue;
            right = Math.max(right, child.x() + child.width() - x);
            bottom = Math.max(bottom, child.y() + child.height() - y);
            int[] step = step(child);
            nextX += step[0];
            nextY += step[1];
        }
        state().x = x;
        state().y = y;
        state().width = state().horizontalSizing.isContent ? right : state().horizontalSizing.value;
        state().height = state().verticalSizing.isContent ? bottom : state().verticalSizing.value;
    }

    /**
     * Only the surface is drawn here; owo-ui's parent components then draw their children too.
     */
    @Override
    public void draw(OwoUIDrawContext context) { surface.draw(context, this); }
}
