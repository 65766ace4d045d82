// Stand-in for the Paper server API: how a slot was clicked.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, MIDDLE, SHIFT_LEFT, SHIFT_RIGHT, NUMBER_KEY
}
