// Stand-in for Minecraft's Registry (intermediary class_2378).
package net.minecraft;

public interface class_2378<T> {
    /** The entry with this id, or null when there is none (a defaulted registry answers its default). */
    T method_10223(class_2960 id);
}
