// Stand-in for WorkManager's obfuscated work-spec holder: a is the work to schedule.
package w1;

public final class j_2 {
    public final Object a;

    public j_2(Object workSpec) {
        this.a = workSpec;
    }
}
