// Stand-in for Minecraft's Screen (intermediary class_437).
package net.minecraft;

public abstract class class_437 {
    private class_310 client;

    /** Called by setScreen: the screen builds its widgets. */
    public void method_25423(class_310 client) {
        this.client = client;
        method_25426();
    }

    protected void method_25426() {}

    public void method_25393() {}

    public void method_25419() { client.method_1507(null); }
}
