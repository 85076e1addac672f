// Stand-in for owo-ui's ParentComponent.
package io.wispforest.owo.ui.core;

import java.util.List;

public interface ParentComponent extends Component {
    List<Component> children();

    ParentComponent surface(Surface surface);

    ParentComponent horizontalAlignment(HorizontalAlignment alignment);

    ParentComponent verticalAlignment(VerticalAlignment alignment);

    /** The first component below this one with the id, or null; one of another class is an error. */
    default <T extends Component> T childById(Class<T> expectedClass, String id) {
        for (Component child : children()) {
            Component found = id.equals(child.id()) ? child
                    : child instanceof ParentComponent parent ? parent.childById(Component.class, id) : null;
            if (found != null) return expectedClass.cast(found);
        }
        return null;
    }
}
