package standin;

/** Starts the host with the settings of standin.properties and -D overrides, and runs until stopped. */
public final class Main {
    private Main() { }

    public static void main(String[] args) throws Exception {
        Host host = Host.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Stand-in host running on " + host.baseUrl() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
