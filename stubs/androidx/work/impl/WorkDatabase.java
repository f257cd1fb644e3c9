// Stand-in for WorkManager's WorkDatabase: an in-memory queue of works waiting to be scheduled.
package androidx.work.impl;

import java.util.ArrayList;
import java.util.List;

public final class WorkDatabase {
    private final List<Object> pending = new ArrayList<>();

    public synchronized void enqueue(Object workSpec) {
        pending.add(workSpec);
    }

    public synchronized List<Object> takePending(int limit) {
        List<Object> taken = new ArrayList<>(pending.subList(0, Math.min(limit, pending.size())));
        pending.subList(0, taken.size()).clear();
        return taken;
    }
}
