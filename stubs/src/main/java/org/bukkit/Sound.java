// Stand-in for the Paper server API: the sounds that the shipped configs use.
package org.bukkit;

public enum Sound {
    BLOCK_ENDER_CHEST_OPEN, ENTITY_VILLAGER_NO, ENTITY_PLAYER_LEVELUP, UI_BUTTON_CLICK
}
