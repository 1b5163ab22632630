// Stand-in for Iris (an absent mod, not served by any registry): the per-frame notifier; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.uniforms;

/** Notifies uniforms once per frame. */
public class FrameUpdateNotifier {
}
