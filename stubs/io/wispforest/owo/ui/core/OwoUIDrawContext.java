// Stand-in for owo-ui's OwoUIDrawContext.
package io.wispforest.owo.ui.core;

import net.minecraft.class_332;

public class OwoUIDrawContext extends class_332 {
}
