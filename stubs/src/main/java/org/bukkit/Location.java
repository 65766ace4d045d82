// Stand-in for the Paper server API: a place in the world.
package org.bukkit;

public record Location(double x, double y, double z) {}
