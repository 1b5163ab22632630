// Stand-in for Iris (an absent mod, not served by any registry): the block-aware vertex builder; does nothing useful, only lets the mod compile.
package net.irisshaders.iris.vertices;

/** A vertex builder told which block its vertices belong to. */
public interface BlockSensitiveBufferBuilder {

    void beginBlock(int block, byte renderType, byte blockEmission, int localPosX, int localPosY, int localPosZ);

    void endBlock();
}
