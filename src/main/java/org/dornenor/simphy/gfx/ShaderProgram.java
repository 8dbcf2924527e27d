/*
 * Compiles a vertex shader and a fragment shader from source, links them into a GL program, then
 * writes the location of each active attribute and uniform into the public int field of the
 * subclass that has the same name. A subclass implements load(GL2) by passing its sources to the
 * protected load, binds the program with useShader, which also uploads the static PMVTransform to
 * vpmvMatrix, and unbinds it with dontUseShader. Compile and link problems are recorded in error
 * and on stderr; load returns false only when an exception escapes.
 */
package org.dornenor.simphy.gfx;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

public abstract class ShaderProgram {
	/**
	 * GL object names, zero until the matching create call succeeds.
	 */
	public int programId, vertexShaderId, fragmentShaderId;
	/**
	 * Name-to-location maps filled after linking and read by loadLocations.
	 */
	protected HashMap<String, Integer> attribs, uniforms;

	/**
	 * Null until a failure; then holds a shader info log or a link error message.
	 */
	public String error = null;

	/**
	 * Column-major 4x4 matrix, identity by default, shared by all programs and uploaded by
	 * useShader.
	 */
	public static float[] PMVTransform = { 1, 0, 0, 0,
			0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	/**
	 * Set by loadLocations only when the shader declares a uniform with the same name; otherwise
	 * vpmvMatrix stays -1 and dpiFactor stays 0.
	 */
	public int vpmvMatrix = -1, dpiFactor;

	public abstract boolean load(GL2 gl);

	protected boolean load(GL2 gl, String vertShader, String fragShader) {
		// glShaderSource takes an array of source strings, so each source goes in a one-element
		// array.
		String[] vs = { vertShader };
		String[] fs = { fragShader };
		try {
			attachShaders(gl, vs, fs);
			return true;

		} catch (Exception e) {
			error = "cant load shader: " + e.getMessage();
			e.printStackTrace();
			return false;
		}
	}

	private void attachShaders(GL2 gl, String[] vertString, String[] fragString)
			throws Exception {
		// Order is compile vertex, compile fragment, link, validate, then query names; each failed
		// compile stops before the later steps.
		vertexShaderId = gl.glCreateShader(GL2.GL_VERTEX_SHADER);
		gl.glShaderSource(vertexShaderId, 1, vertString, null, 0);
		gl.glCompileShader(vertexShaderId);
		int[] compiled = new int[1];
		gl.glGetShaderiv(vertexShaderId, GL2.GL_COMPILE_STATUS, compiled, 0);
		// On failure the shader is deleted and no program is created, so programId keeps its
		// previous value.
		if (compiled[0] != 1) {
			error = glGetShaderInfoLog(gl, vertexShaderId);
			gl.glDeleteShader(vertexShaderId);
			System.err.println("Error create VS = " + this.getClass() + "\n"
					+ error);
			return;
		}
		fragmentShaderId = gl.glCreateShader(GL2.GL_FRAGMENT_SHADER);
		gl.glShaderSource(fragmentShaderId, 1, fragString, null, 0);
		gl.glCompileShader(fragmentShaderId);
		gl.glGetShaderiv(fragmentShaderId, GL2.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] != 1) {
			error = glGetShaderInfoLog(gl, fragmentShaderId);
			gl.glDeleteShader(fragmentShaderId);
			gl.glDeleteShader(vertexShaderId);
			System.err.println("Error create FS = " + this.getClass() + "\n"
					+ error);
			return;
		}

		programId = gl.glCreateProgram();
		gl.glAttachShader(programId, vertexShaderId); // Attach its vertex-shader
		gl.glAttachShader(programId, fragmentShaderId); // Attach its fragment-shader

		gl.glLinkProgram(programId);
		gl.glValidateProgram(programId);
		IntBuffer intBuffer = IntBuffer.allocate(1);
		gl.glGetProgramiv(programId, GL2.GL_LINK_STATUS, intBuffer);
		if (intBuffer.get(0) != 1) {
			// The link log is appended to error one byte at a time, as 8-bit characters.
			gl.glGetProgramiv(programId, GL2.GL_INFO_LOG_LENGTH, intBuffer);
			int size = intBuffer.get(0);
			System.err.println("Program link error: ");
			error = "Program link error: ";
			if (size > 0) {
				ByteBuffer byteBuffer = ByteBuffer.allocate(size);
				gl.glGetProgramInfoLog(programId, size, intBuffer, byteBuffer);
				for (byte b : byteBuffer.array()) {
					error += (char) b;
				}
			} else {
				error += "Unknown";
			}
			System.err.println(error);
		} else {
			System.err.println("Created Shader successfully err= " + error);
		}

		int[] attribs_size = new int[1];
		gl.glGetProgramiv(programId, GL2.GL_ACTIVE_ATTRIBUTES, attribs_size, 0);
		attribs = new HashMap<String, Integer>();
		byte[] attrName = new byte[256];
		int[] size = new int[1];
		int[] type = new int[1];
		int[] length = new int[1];
		// Names are read into a 256-byte buffer, and length[0] gives the real length of each name.
		for (int i = 0; i < attribs_size[0]; i++) {
			gl.glGetActiveAttrib(programId, i, 256, length, 0, size, 0, type, 0,
					attrName, 0);
			String name = new String(attrName, 0, length[0]);
			int _Location = gl.glGetAttribLocation(programId, name);
			attribs.put(name, _Location);
			System.out.println("Attribute name: " + name + " loc:" + _Location);
		}

		int[] uniforms_size = new int[1];
		gl.glGetProgramiv(programId, GL2.GL_ACTIVE_UNIFORMS, uniforms_size, 0);
		uniforms = new HashMap<String, Integer>();
		for (int i = 0; i < uniforms_size[0]; i++) {
			gl.glGetActiveUniform(programId, i, 256, length, 0, size, 0, type, 0,
					attrName, 0);
			// GL reports array uniforms with a "[0]" suffix, which no Java field can match, so
			// they are only logged.
			String name = new String(attrName, 0, length[0]);
			int _Location = gl.glGetUniformLocation(programId, name);
			uniforms.put(name, _Location);
			System.out.println("Uniform name: " + name + " loc:" + _Location);
		}

		loadLocations();
	}

	/**
	 * getField finds only public fields, inherited ones included, so a uniform named vpmvMatrix or
	 * dpiFactor fills the field declared here; names with no matching field are only logged.
	 */
	private void loadLocations() {
		for (Map.Entry<String, Integer> entry : attribs.entrySet()) {
			try {
				Field field = this.getClass().getField(entry.getKey());
				if (field.getType() != int.class) {
					System.out
							.println("field for attribute " + entry.getKey()
									+ " must have type int; ");
					continue;
				}
				try {
					field.set(this, entry.getValue());
				} catch (Exception e) {
					// type was checked above; failure is ignored
				}
			} catch (NoSuchFieldException e) {
				System.out.println("field for attribute " + entry.getKey()
						+ " not found; ");
			} catch (SecurityException e) {
				System.out.println("field for attribute " + entry.getKey()
						+ " is not public; ");
			}
		}
		for (Map.Entry<String, Integer> entry : uniforms.entrySet()) {
			try {
				Field field = this.getClass().getField(entry.getKey());
				if (field.getType() != int.class) {
					System.out
							.println("field for uniform " + entry.getKey()
									+ " must have type int; ");
					continue;
				}
				try {
					field.set(this, entry.getValue());
				} catch (Exception e) {
					// type was checked above; failure is ignored
				}
			} catch (NoSuchFieldException e) {
				System.out.println("field for uniform " + entry.getKey()
						+ " not found; ");
			} catch (SecurityException e) {
				System.out.println("field for uniform " + entry.getKey()
						+ " is not public; ");
			}
		}
	}

	public int useShader(GL2 gl) {

		gl.glUseProgram(programId);

		// When vpmvMatrix is -1, GL ignores the upload, so shaders without that uniform still
		// bind.
		gl.glUniformMatrix4fv(vpmvMatrix, 1, false, PMVTransform, 0);
		return programId;
	}

	public void dontUseShader(GL2 gl) {
		gl.glUseProgram(0);
	}

	public void delete(GL2 gl) {
		// Deleting the program and both shaders together frees every GL object that attachShaders
		// created.
		gl.glDeleteProgram(programId);
		gl.glDeleteShader(vertexShaderId);
		gl.glDeleteShader(fragmentShaderId);
	}

	private static String glGetShaderInfoLog(GL2 gl, int obj) {
		IntBuffer length = IntBuffer.allocate(1);
		gl.glGetShaderiv(obj, GL2.GL_INFO_LOG_LENGTH, length);
		int infologLength = length.get(0);

		if (infologLength > 0) {
			// The buffer size is the length GL reports for the log, which includes the terminating
			// null byte.
			ByteBuffer infoLog = Buffers.newDirectByteBuffer(infologLength);
			gl.glGetShaderInfoLog(obj, infoLog.limit(), length, infoLog);
			byte[] infoBytes = new byte[infologLength];
			infoLog.get(infoBytes);
			return new String(infoBytes);
		}
		// Returns "Unknown" when the shader has no info log.
		return "Unknown";
	}

}
