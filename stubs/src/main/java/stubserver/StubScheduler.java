// Stand-in for the Bukkit scheduler (KothWars stubs/): tasks run on the server's one main thread, which
// ticks 20 times a second; async tasks run on a thread pool. A task that throws is logged and the tick goes on.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StubScheduler implements BukkitScheduler {
    private final StubServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Stub Async Task");
        t.setDaemon(true);
        return t;
    });

    StubScheduler(StubServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable runnable;
        final long period;
        final boolean isAsync;
        long nextTick;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long delay, long period, boolean isAsync) {
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
            this.isAsync = isAsync;
            this.nextTick = server.getCurrentTick() + Math.max(1, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void execute() {
            try {
                runnable.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    /**
     * Tasks are queued without checking that the plugin is enabled, whereas Bukkit's scheduler
     * rejects a task from a disabled plugin with an exception.
     */
    private BukkitTask add(Plugin plugin, Runnable r, long delay, long period, boolean isAsync) {
        Task t = new Task(plugin, r, delay, period, isAsync);
        synchronized (tasks) {
            tasks.add(t);
        }
        return t;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, delay, -1, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // This task goes to the pool at once and never joins the task list, so neither cancelTask
        // nor cancelTasks reaches it and cancelling it has no effect. In Bukkit, a pending async
        // task can still be cancelled before it starts.
        Task t = new Task(plugin, task, 0, -1, true);
        async.execute(t::execute);
        return t;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (tasks) {
            for (Task t : tasks) {
                if (t.id == taskId) t.cancel();
            }
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (Task t : tasks) {
                if (t.owner == plugin) t.cancel();
            }
        }
    }

    /** Runs on the main thread once per tick: every task due by now, in order. */
    void tick(long now) {
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.nextTick <= now) due.add(t);
            }
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextTick).thenComparingInt(t -> t.id));
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) {
                t.nextTick = now + t.period;
            } else {
                t.cancelled = true;
            }
            if (t.isAsync) {
                async.execute(t::execute);
            } else {
                t.execute();
            }
        }
    }

    void shutdown() {
        synchronized (tasks) {
            tasks.clear();
        }
        async.shutdownNow();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
