// Stand-in for the workmanager plugin's BackgroundWorker: resultFuture is the future of the worker's result.
package dev.fluttercommunity.workmanager;

import androidx.concurrent.futures.ResolvableFuture;

public final class BackgroundWorker {
    public final ResolvableFuture<Object> resultFuture = ResolvableFuture.create();
}
