// Placeholder for Minecraft's Frustum (intermediary class_4604), only so the library stand-ins compile; the Minecraft stand-ins replace it.
package net.minecraft;

import org.joml.Matrix4f;

public class class_4604 {
    public class_4604(Matrix4f positionMatrix, Matrix4f projectionMatrix) {
    }
}
