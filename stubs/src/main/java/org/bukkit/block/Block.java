// Stand-in for the Paper server API: a block in the world.
package org.bukkit.block;

import org.bukkit.Material;

public record Block(Material type) {

    public Material getType() { return type; }
}
