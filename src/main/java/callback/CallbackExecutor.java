package callback;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the callbacks that the node's services hand back to extensions, off the threads that
 * complete the futures.
 */
@LazySingleton
public class CallbackExecutor implements Executor {

    private final ExecutorService pool = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("callback-executor-%d").setDaemon(true).build());

    @Override
    public void execute(final Runnable command) {
        pool.execute(command);
    }
}
