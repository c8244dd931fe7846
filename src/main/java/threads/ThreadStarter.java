package threads;

public final class ThreadStarter {
    private ThreadStarter() {
    }

    public static void start(String name, Runnable runnable) {
        new Thread(runnable, name).start();
    }
}
