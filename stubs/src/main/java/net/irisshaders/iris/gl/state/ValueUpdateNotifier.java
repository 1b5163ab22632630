// Stand-in for Iris (an absent mod, not served by any registry): a change notifier; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.gl.state;

/** Tells a listener that a value changed. */
public interface ValueUpdateNotifier {
}
