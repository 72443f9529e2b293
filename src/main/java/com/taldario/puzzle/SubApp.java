package com.taldario.puzzle;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/**
 * Application object: the executors for server calls and the shared OkHttp client.
 */
public class SubApp extends Application {

    /**
     * networkIO runs blocking calls off the main thread; mainThread posts on the main looper.
     */
    public static class AppExecutors {
        private final Executor networkIO = Executors.newFixedThreadPool(3);
        private final Executor mainThread = new Executor() {
            private final Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };

        public Executor networkIO() {
            return networkIO;
        }

        public Executor mainThread() {
            return mainThread;
        }
    }

    private final AppExecutors executors = new AppExecutors();

    public AppExecutors getExecutors() {
        return executors;
    }

    public OkHttpClient getClient() {
        return _AppSingleTone.getInstance().client;
    }
}
