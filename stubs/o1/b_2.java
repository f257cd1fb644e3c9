// Stand-in for WorkManager's obfuscated Configuration: how many pending works one scheduling pass hands on.
package o1;

public final class b_2 {
    public final int maxSchedulerLimit;

    public b_2(int maxSchedulerLimit) {
        this.maxSchedulerLimit = maxSchedulerLimit;
    }
}
