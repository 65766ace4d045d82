// Stand-in for the Paper server API: the kind of a player's click on a block.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
