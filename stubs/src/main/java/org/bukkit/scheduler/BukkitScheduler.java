// Stand-in for the Paper server API: tasks for the main thread, run on its next tick.
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /** From any thread: the task runs on the next tick of the main thread. */
    public void runTask(Plugin plugin, Runnable task) {
        tasks.add(task);
    }

    /** Stand-in: one tick of the main thread; says whether any task ran. */
    public boolean tick() {
        int count = tasks.size();
        for (int i = 0; i < count; i++) {
            try {
                tasks.poll().run();
            } catch (RuntimeException e) {
                Logger.getLogger("Server").log(Level.WARNING, "A task raised an exception", e);
            }
        }
        return count > 0;
    }
}
