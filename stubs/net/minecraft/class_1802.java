// Stand-in for Minecraft's Items (intermediary class_1802): the items the mod names.
package net.minecraft;

public final class class_1802 {
    public static final class_1792 field_8162 = item("air");
    public static final class_1792 field_8407 = item("paper");
    public static final class_1792 field_8575 = item("player_head");

    private static class_1792 item(String path) { return class_7923.field_41178.method_10223(class_2960.method_60655("minecraft", path)); }
}
