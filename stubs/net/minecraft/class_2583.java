// Stand-in for Minecraft's Style (intermediary class_2583): only boldness, the one part the mod sets.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 EMPTY = new class_2583(false);
    final boolean bold;

    private class_2583(boolean bold) { this.bold = bold; }

    public class_2583 method_10982(Boolean bold) { return new class_2583(Boolean.TRUE.equals(bold)); }
}
