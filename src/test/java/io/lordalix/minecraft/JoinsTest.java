/*
 * Runs a set of checks inside the example host's class loader, where the launcher has applied the
 * mod's mixins, so each check reaches its join through the transformed classes. The setup starts
 * the host once, registers one more Mixin config and puts back the thread's context loader. Each
 * test names a public static method of JoinsChecks, and check loads that class through the host
 * loader and invokes it reflectively, unwrapping any failure.
 */
package io.lordalix.minecraft;

import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixins;

import stubs.host.launch.Launch;

/**
 * Each join of a part that nothing called, reached from the vanilla method it hangs on: the example host's launcher
 * applies the mixins (with the refmap) to the stand-ins, and {@link JoinsChecks} runs inside its class loader.
 */
class JoinsTest {
    private static ClassLoader host;
    /**
     * The property's value before the run, or null if it was unset, so restore can put it back as
     * it was.
     */
    private static String perfLog;

    @BeforeAll
    static void launch() throws Exception {
        // Diagnostics off: on, the host's first frame would ask a GPU about itself (read when BuildInfo loads).
        perfLog = System.setProperty("lordalix.perfLog", "false");
        Thread thread = Thread.currentThread();
        // Saved because Launch.start may leave another context loader on this thread; the finally
        // puts this one back so later test classes in the JVM keep it.
        ClassLoader context = thread.getContextClassLoader();
        try {
            host = Launch.start(true);
            // Before any class is transformed, so that Mixin takes it in with the mod's configs.
            Mixins.addConfiguration("lordalix-joins-probe.mixins.json");
        } finally {
            thread.setContextClassLoader(context);
        }
    }

    @AfterAll
    static void restore() {
        // System.setProperty throws on a null value, so a property that was unset is cleared
        // instead.
        if (perfLog == null) System.clearProperty("lordalix.perfLog");
        else System.setProperty("lordalix.perfLog", perfLog);
    }

    private static void check(String name) throws Throwable {
        try {
            // Loading by name through host gives the host loader's copy of JoinsChecks, so its
            // calls see the mixed-in classes; getMethod finds only a public method with no
            // parameters, and invoke(null) needs it to be static.
            host.loadClass(JoinsChecks.class.getName()).getMethod(name).invoke(null);
        } catch (InvocationTargetException failed) {
            // Rethrows the check's own exception or assertion failure, so JUnit reports it instead
            // of the reflective wrapper.
            throw failed.getCause();
        }
    }

    @Test
    void levelSavesReachTheCubes() throws Throwable {
        check("save");
    }

    @Test
    void aNightSleptThroughReachesTheOverworld() throws Throwable {
        check("sleptThrough");
    }

    @Test
    void aClientCubeWorldClosesWhenItsLevelGoes() throws Throwable {
        check("unload");
    }

    @Test
    void aLevelsLightIsTheCubeWorlds() throws Throwable {
        check("light");
    }

    @Test
    void warmRainHighInTheCubicLevelIsRain() throws Throwable {
        check("rain");
    }

    @Test
    void aFireworkBoostIsTheJetStreamsRocket() throws Throwable {
        check("rocket");
    }

    @Test
    void theCurrentsMoveIsNotTooQuick() throws Throwable {
        check("currentTooQuick");
    }

    @Test
    void theCurrentsMoveIntoABlockIsTaken() throws Throwable {
        check("currentIntoBlock");
    }

    @Test
    void eachFrameStartsBeforeItsLevelPasses() throws Throwable {
        check("frame");
    }

    @Test
    void irisLoadingAPackReachesPhoton() throws Throwable {
        check("iris");
    }
}
