// Stand-in for WorkManager's obfuscated Scheduler: a schedules one work.
package p1;

public interface g_2 {
    void a(Object workSpec);
}
