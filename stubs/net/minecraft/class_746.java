package net.minecraft;

/** Stand-in for Minecraft's ClientPlayerEntity: a position, and messages printed as chat or action bar. */
public class class_746 {
    public double x;
    public double z;

    public double method_23317() {
        return x;
    }

    public double method_23321() {
        return z;
    }

    public void method_7353(class_2561 message, boolean actionBar) {
        System.out.println((actionBar ? "[action bar] " : "[chat] ") + message);
    }
}
