// Stand-in for Minecraft's ButtonWidget (intermediary class_4185).
package net.minecraft;

public abstract class class_4185 extends class_339 {
    protected class_4185(class_2561 message) { super(message); }
}
