package net.minecraft;

/** Stand-in for Minecraft's MusicTracker: counts how often vanilla music was stopped. */
public class class_1142 {
    public int stops;

    public void method_4859() {
        stops++;
    }
}
