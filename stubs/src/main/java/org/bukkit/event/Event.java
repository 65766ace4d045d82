// Stand-in for the Paper server API: something that happens on the server.
package org.bukkit.event;

public abstract class Event {}
