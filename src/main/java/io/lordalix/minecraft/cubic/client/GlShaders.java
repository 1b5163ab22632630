/*
 * Turns GLSL source text into a linked OpenGL program whose name the caller then owns. link
 * compiles both stages through shader, links them and returns the program. Every failure path
 * deletes the GL objects it created before throwing, so a failed call leaves no shader or program
 * behind.
 */
package io.lordalix.minecraft.cubic.client;

import org.lwjgl.opengl.GL20C;

/**
 * Compiles and links the far terrain's GLSL programs, on the render thread.
 */
final class GlShaders {

	private GlShaders() {
	}

	/**
	 * Links a program from a vertex and a fragment source. The shaders are deleted once linked.
	 *
	 * @throws IllegalStateException naming {@code name} and carrying the driver's log when a stage
	 * does not compile or the program does not link
	 */
	static int link(String vertex, String fragment, String name) {

		// The vertex stage compiles first, so if the fragment stage then fails, the vertex shader
		// already exists and must be deleted before the exception is rethrown.
		int vertexShader = shader(GL20C.GL_VERTEX_SHADER, vertex, name);
		int fragmentShader;
		try {
			fragmentShader = shader(GL20C.GL_FRAGMENT_SHADER, fragment, name);
		} catch (IllegalStateException failed) {
			GL20C.glDeleteShader(vertexShader);
			throw failed;
		}

		int linked = GL20C.glCreateProgram();
		GL20C.glAttachShader(linked, vertexShader);
		GL20C.glAttachShader(linked, fragmentShader);
		GL20C.glLinkProgram(linked);
		// The linked program keeps working once its shaders are detached and deleted.
		GL20C.glDetachShader(linked, vertexShader);
		GL20C.glDetachShader(linked, fragmentShader);
		GL20C.glDeleteShader(vertexShader);
		GL20C.glDeleteShader(fragmentShader);

		// Link status is read after the shaders are deleted, because the program keeps its own
		// link result; a failed program is deleted too, so the caller gets either a working
		// program or an exception.
		if (GL20C.glGetProgrami(linked, GL20C.GL_LINK_STATUS) == 0) {
			String log = GL20C.glGetProgramInfoLog(linked);
			GL20C.glDeleteProgram(linked);
			throw new IllegalStateException("Could not link the " + name + " shader: " + log);
		}

		return linked;
	}

	private static int shader(int type, String source, String name) {

		int shader = GL20C.glCreateShader(type);
		GL20C.glShaderSource(shader, source);
		GL20C.glCompileShader(shader);

		if (GL20C.glGetShaderi(shader, GL20C.GL_COMPILE_STATUS) == 0) {
			String log = GL20C.glGetShaderInfoLog(shader);
			GL20C.glDeleteShader(shader);
			throw new IllegalStateException("Could not compile the " + name + " shader: " + log);
		}

		return shader;
	}
}
