// Stand-in for owo-ui's HorizontalAlignment (kept, not applied by the stand-in layout).
package io.wispforest.owo.ui.core;

public enum HorizontalAlignment { LEFT, CENTER, RIGHT }
