package app.core;

import android.os.Handler;

import app.util.EventQueue;

import java.util.concurrent.Executor;

public final class DelegatingExecutor implements Executor {
    public final int kind;
    public final Object target;

    public DelegatingExecutor(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void execute(Runnable runnable) {
        switch (this.kind) {
            case 0:
                ((Handler) this.target).post(runnable);
                break;
            default:
                ((EventQueue) this.target).post(runnable);
                break;
        }
    }
}
