// Stand-in for owo-ui's VerticalAlignment (kept, not applied by the stand-in layout).
package io.wispforest.owo.ui.core;

public enum VerticalAlignment { TOP, CENTER, BOTTOM }
