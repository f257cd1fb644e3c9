// Stand-in for WorkManager's obfuscated Schedulers: b hands the database's pending work, up to the
// configuration's limit, to every scheduler.
package p1;

import androidx.work.impl.WorkDatabase;

import java.util.List;

public final class i_2 {
    private i_2() {
    }

    public static void b(o1.b_2 configuration, WorkDatabase database, List schedulers) {
        List<Object> works = database.takePending(configuration.maxSchedulerLimit);
        for (Object scheduler : schedulers) {
            for (Object work : works) {
                ((g_2) scheduler).a(work);
            }
        }
    }
}
