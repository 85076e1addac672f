// Stand-in for Minecraft's Text (intermediary class_2561): plain strings, section-sign colour codes kept.
package net.minecraft;

public interface class_2561 {
    static class_5250 method_43470(String text) { return new class_5250(text, class_2583.EMPTY); }
    static class_5250 method_43473() { return method_43470(""); }
    String getString();
}
