package net.minecraft;

/** Stand-in for Minecraft's MinecraftClient: the one client of this JVM; tasks run at once. */
public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    private final class_1142 musicTracker = new class_1142();
    public class_638 field_1687;
    public class_746 field_1724;
    public class_329 field_1705 = new class_329();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_1142 method_1538() {
        return musicTracker;
    }

    /**
     * Runs the task at once; the real client queues it for its own thread.
     */
    public void execute(Runnable task) {
        task.run();
    }
}
