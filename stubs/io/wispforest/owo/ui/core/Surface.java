// Stand-in for owo-ui's Surface: what a parent component draws behind its children.
package io.wispforest.owo.ui.core;

@FunctionalInterface
public interface Surface {
    void draw(OwoUIDrawContext context, ParentComponent component);
}
