// Stand-in for Minecraft's client.MinecraftClient (class_310) so the mod can run without the game; not the real class.
package net.minecraft;

/**
 * The client. {@code new class_310()} makes the singleton that {@link #method_1551()} returns; the host
 * sets its public fields (level, player, screen, network handler...).
 */
public class class_310 {
    private static class_310 instance;

    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public class_636 field_1761;
    public class_315 field_1690 = new class_315();
    public class_327 field_1772 = new class_327();
    public class_312 field_1729 = new class_312();
    public class_757 field_1773 = new class_757();
    /** worldRenderer */
    public final class_761 field_1769 = new class_761();
    public class_702 field_1713 = new class_702();
    /** The connection to the server (its player list); the host may set null for no connection. */
    public class_634 networkHandler = new class_634();
    /** Whether the game runs its own server (only then can a screen pause it). */
    public boolean singleplayer;

    private final Thread thread = Thread.currentThread();
    private final class_1041 window = new class_1041();
    private final class_9779 tickCounter = new class_9779();
    private final class_1071 skinProvider = new class_1071();
    private final class_7497 apiServices = new class_7497(new class_7497.ProfileResolver());
    private final class_10442 itemModelManager = new class_10442();
    // Made when first asked for: their constructors may ask for the client
    private class_898 entityRenderDispatcher;
    private class_776 blockRenderManager;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Whether the caller runs on the thread that made the client. */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** Closes the open screen (its removed() runs) and opens the new one at the window's size. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        // A null screen stays null here; the game opens the title screen without a level, and the
        // death screen for a dead player that shows one.
        field_1755 = screen;
        // The cursor lock is left as the host set it, while the game unlocks it for a screen and
        // locks it for none.
        if (screen != null) screen.method_25423(window.method_4486(), window.method_4502());
    }

    public boolean method_1493() {
        return singleplayer && field_1755 != null && field_1755.method_25421();
    }

    /**
     * handleInputEvents (the host calls it each tick while no screen is open, as the game's tick does): each
     * click of the attack mapping attacks, then block breaking goes on while the attack key is held.
     */
    public void method_1508() {
        boolean attacked = false;
        while (field_1690.field_1886.method_1436()) attacked |= method_1536();
        method_1590(field_1755 == null && !attacked && field_1690.field_1886.isPressed() && field_1729.method_1613());
    }

    /** doAttack: the stand-in has no crosshair target, so an attack swings the main hand; true when it broke a block */
    private boolean method_1536() {
        if (field_1724 == null) return false;
        field_1724.method_6104(class_1268.field_5808);
        return false;
    }

    /** handleBlockBreaking: the stand-in's player breaks no blocks */
    private void method_1590(boolean breaking) {
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_9779 method_61966() {
        return tickCounter;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_1071 method_1582() {
        return skinProvider;
    }

    public class_7497 method_73361() {
        return apiServices;
    }

    public class_10442 method_65386() {
        return itemModelManager;
    }

    public class_898 method_1561() {
        if (entityRenderDispatcher == null) entityRenderDispatcher = new class_898();
        return entityRenderDispatcher;
    }

    public class_776 method_1541() {
        if (blockRenderManager == null) blockRenderManager = new class_776();
        return blockRenderManager;
    }
}
