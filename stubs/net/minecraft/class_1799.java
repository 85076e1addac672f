// Stand-in for Minecraft's ItemStack (intermediary class_1799).
package net.minecraft;

/**
 * Stacks here cannot change count; Minecraft's can.
 */
public final class class_1799 {
    private final class_1792 item;
    private final int count;

    public class_1799(class_1792 item) { this(item, 1); }

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1799 method_7972() { return new class_1799(item, count); }
    public int method_7947() { return count; }
    public class_1792 method_7909() { return item; }

    @Override public String toString() { return item + " x" + count; }
}
