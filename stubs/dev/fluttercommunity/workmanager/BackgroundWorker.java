// Stand-in for the workmanager plugin's BackgroundWorker: j is the future of the worker's result.
package dev.fluttercommunity.workmanager;

public final class BackgroundWorker {
    public final o.l j = new o.l();
}
