/*
 * Wraps an OpenGL GLSL program for 3D drawing. load compiles a vertex and a fragment shader, links
 * them and records the active attribute locations. It then calls the createUniforms hook, where
 * subclasses register uniform names through createUniform. Attribute locations are also copied by
 * reflection into public int fields whose names match the GLSL attributes. The setUniform
 * overloads look names up in the registered map and upload values to the program in use, so bind
 * comes first; struct overloads expand into one call per field named name.field or name[i].
 * cleanup releases the program and its shaders.
 */
package org.dornenor.simphy.gfx.canvas.scene3d;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES2;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.scene3d.model.Material;
import org.dornenor.simphy.gfx.math.Matrix4;
import org.dornenor.simphy.gfx.math.Vector2;
import org.dornenor.simphy.gfx.math.Vector3;

public abstract class ShaderProgram3D{
	/**
	 * Maps each active attribute name to its location; compileAndLink fills it after linking.
	 */
	private final HashMap<String, Integer> attributeLocations = new HashMap<String, Integer>();
	/**
	 * Maps each registered uniform name to its location; only createUniform adds entries.
	 */
	private final Map<String, Integer> uniformLocations = new HashMap<String, Integer>();
	public int programID;
	private int vertexShaderID, fragmentShaderID;
	/**
	 * Context used by every setter; each call to load or bind replaces it, so setters use the GL
	 * from the latest bind.
	 */
	private GL2 gl;
	/**
	 * Set by reflection in compileAndLink when the program has an active attribute of exactly this
	 * name; otherwise they keep their default of 0.
	 */
	public int gl_Vertex, gl_Normal, gl_MultiTexCoord0;

	/**
	 * Creates shader
	 * 
	 * @param gl
	 * @param vertexSource
	 * @param fragmentSource
	 */
	public void load(GL2 gl, String vertexSource, String fragmentSource){
		// gl must be set before createUniforms runs, because createUniform queries locations
		// through this field.
		this.gl = gl;
		try{
			// compileAndLink prints compile and link errors instead of throwing, so createUniforms
			// runs after either outcome; only thrown exceptions reach the catch.
			compileAndLink(gl, new String[]{vertexSource}, new String[]{fragmentSource});
			createUniforms();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Empty hook called after linking; subclasses override it to register every uniform they later
	 * set.
	 */
	protected void createUniforms(){
		
	}
	
	/**
	 * Only names with a location of 0 or more are stored. Setting a name that is not registered
	 * (for example a uniform the GLSL compiler removed as unused) does nothing.
	 */
	protected void createUniform(String uniform){
		int uniformLocation = gl.glGetUniformLocation(programID, uniform);
		if(uniformLocation < 0){
			System.err.println("Could not find uniform: " + uniform);
			return;
		}
		uniformLocations.put(uniform, uniformLocation);
	}
	
	/**
	 * The location of a registered uniform, or -1, which glUniform calls ignore.
	 */
	private int location(String uniformName) {
		Integer location = uniformLocations.get(uniformName);
		return location == null ? -1 : location;
	}

	public void setUniform(String uniformName, int value) {
        gl.glUniform1i(location(uniformName), value);
    }
	
	public void setUniform(String uniformName, float value) {
        gl.glUniform1f(location(uniformName), value);
    }
	/**
	 * Targets one element of a GLSL array: for example, name lights and index 2 give lights[2],
	 * which must have been registered under that exact string.
	 */
	public void setUniform(String uniformName, float value, int index) {
		setUniform(uniformName+"["+index+"]", value);
    }
	
	public void setUniform(String uniformName, Vector2 value) {
        gl.glUniform2f(location(uniformName), value.x, value.y);
    }
	
	public void setUniform(String uniformName, Color value) {
        gl.glUniform3f(location(uniformName), value.r, value.g, value.b);
    }
	
	public void setUniform(String uniformName, Vector3 value) {
		// This setter also skips a null value.
		if(value != null && gl != null && uniformLocations != null && uniformName!= null && uniformLocations.get(uniformName) != null)
			gl.glUniform3f(uniformLocations.get(uniformName), value.x, value.y, value.z);
		
    }
	
	public void setUniform(String uniformName, float value0, float value1, float value2, float value3) {
        gl.glUniform4f(location(uniformName), value0, value1, value2, value3);
    }
	
	public void setUniform(String uniformName, Matrix4 value) {
		gl.glUniformMatrix4fv(location(uniformName), 1, false, value.toGLArray(),0);
    }
	
	public void setUniform(String uniformName, Matrix4[] value) {
		// A null array counts as empty: the buffer holds 0 floats and a count of 0 is uploaded.
		final int length = value != null ? value.length : 0;
		FloatBuffer buffer = Buffers.newDirectFloatBuffer(16 * length);
		for(int i=0; i<length; i++){
			float[] arr = value[i].toGLArray();
			for(int j=0; j<16; j++){
				// Absolute put: matrix i fills floats 16*i to 16*i+15 in the order toGLArray
				// returns, so element 5 of matrix 2 goes to index 37.
				buffer.put(16 * i + j, arr[j]);
			}
		}
		// Resets the position to 0 so GL reads from the first matrix.
		buffer.rewind();
		gl.glUniformMatrix4fv(location(uniformName), length, false, buffer);
    }
	
	public void setUniform(
        String uniformName, Fog fog) {
        String uniformKey = uniformName;
        // Booleans are sent as ints, 1 for true and 0 for false; each field becomes a uniform
        // named uniformName.field, which must be registered to take effect.
        this.setUniform(uniformKey + ".isactive", fog.isActive() ? 1 : 0);
        this.setUniform(uniformKey + ".color", fog.getColor());
        this.setUniform(uniformKey + ".density", fog.getDensity());
    }
	
	public void setUniform(
        String uniformName, Material material) {
        String uniformKey = uniformName;
        this.setUniform(uniformKey + ".lightingMode", material.getLightingType());
        this.setUniform(uniformKey + ".diffuse", material.getDiffuse());
        // The shininess value is uploaded under the field name reflectance.
        this.setUniform(uniformKey + ".reflectance", material.getShininess());
        this.setUniform(uniformKey + ".ambient", material.getAmbient());
        this.setUniform(uniformKey + ".opacity", material.getOpacity());
        this.setUniform(uniformKey + ".specular", material.getSpecular());
        this.setUniform(uniformKey + ".hasTexture", material.hasTexture() ? 1 : 0);
        this.setUniform(uniformKey + ".hasNormalMap", material.hasNormalMap() ? 1 : 0);
    }
	
	public void setUniform(
			String uniformName, SunLight sunLight) {
		String uniformKey = uniformName;
	    this.setUniform(uniformKey + ".skyColor", sunLight.getColor());
		this.setUniform(uniformKey + ".groundColor", sunLight.getGroundColor());
	    this.setUniform(uniformKey + ".direction", sunLight.getDirection());
	    this.setUniform(uniformKey + ".intensity", sunLight.getIntensity());
	}
	
	public void setUniform(
        String uniformName, Light pointLight) {
        String uniformKey = uniformName;
        this.setUniform(uniformKey + ".type", pointLight.getLightType());
        this.setUniform(uniformKey + ".color", pointLight.getColor());
        this.setUniform(uniformKey + ".position", pointLight.getPosition());
        this.setUniform(uniformKey + ".intensity", pointLight.getIntensity());
        float[] attenuation = pointLight.getAttenuation();
        // The attenuation array must hold at least three values; they are sent as three separate
        // array elements.
        this.setUniform(uniformKey + ".attenuation[0]", attenuation[0]);
        this.setUniform(uniformKey + ".attenuation[1]", attenuation[1]);
        this.setUniform(uniformKey + ".attenuation[2]", attenuation[2]);
        
        // Only types above 1 send a direction and cutoff; for other types those uniforms keep
        // whatever value was last written to them.
        if(pointLight.getLightType() > 1){
	        this.setUniform(uniformKey + ".direction", pointLight.getDirection());
	        // The cutoff angle is read in degrees and sent as its cosine, so 60 degrees gives 0.5.
	        this.setUniform(uniformKey + ".cutoff", (float) Math.cos(Math.toRadians(pointLight.getSpotCutoff())));
        }
    }
	public void setUniform(String uniformName, Light[] lights) {
		final int length = lights != null ? lights.length : 0;
		for(int i=0;i<length;i++){
			// Light i goes to the struct prefix uniformName[i]; a null array sends nothing.
			setUniform(uniformName, lights[i], i);
		}
    }
	
	public void setUniform(String uniformName, Light light, int index) {
		setUniform(uniformName + "[" + index+"]", light);
    }
	
	/**
	 * Compile and link shader
	 * 
	 * @param gl2
	 * @param vertex
	 * @param fragment
	 * @throws Exception
	 */
	private void compileAndLink(final GL2 gl2, final String[] vertex, final String[] fragment) throws Exception {
		gl=gl2;
		String err = "";
		// Compile vertex and fragment shaders
		vertexShaderID = gl2.glCreateShader(GL2ES2.GL_VERTEX_SHADER);
		gl2.glShaderSource(vertexShaderID, 1, vertex, null, 0);
		gl2.glCompileShader(vertexShaderID);

		int[] shaderCompileStatus = new int[1];
		gl2.glGetShaderiv(vertexShaderID, GL2ES2.GL_COMPILE_STATUS, shaderCompileStatus, 0);
		// On a failed vertex compile the shader is deleted and the method returns before any
		// program is created, leaving programID as it was.
		if(shaderCompileStatus[0] != GL.GL_TRUE){
			err = getShaderInfoLog(gl, vertexShaderID);
			gl2.glDeleteShader(vertexShaderID);
			System.err.println("Error create VS = " + getClass() + "\n" + err);
			return;
		}

		fragmentShaderID = gl2.glCreateShader(GL2ES2.GL_FRAGMENT_SHADER);
		gl2.glShaderSource(fragmentShaderID, 1, fragment, null, 0);
		gl2.glCompileShader(fragmentShaderID);
		
		int[] fragShaderCompileStatus = new int[1];
		gl2.glGetShaderiv(fragmentShaderID, GL2ES2.GL_COMPILE_STATUS, fragShaderCompileStatus, 0);
		if(fragShaderCompileStatus[0] != GL.GL_TRUE){
			err = getShaderInfoLog(gl, fragmentShaderID);
			gl2.glDeleteShader(fragmentShaderID);
			// The vertex shader compiled earlier is deleted too, because no program will hold it.
			gl2.glDeleteShader(vertexShaderID);
			System.err.println("Error create FS = " + getClass() + "\n" + err);
			return;
		}

		// Attach both shaders and link
		programID = gl2.glCreateProgram();
		gl2.glAttachShader(programID, vertexShaderID);
		gl2.glAttachShader(programID, fragmentShaderID);
		gl2.glLinkProgram(programID);
		// The validation result is never read here; only the link status below decides the
		// message.
		gl2.glValidateProgram(programID);
		
		// Check link status
		final IntBuffer ib = IntBuffer.allocate(1);
		gl2.glGetProgramiv(programID, GL2ES2.GL_LINK_STATUS, ib);
		if (ib.get(0) != GL2ES2.GL_TRUE) {
			// Reuses ib to fetch the info log length, which overwrites the link status already
			// checked.
			gl2.glGetProgramiv(programID, GL2ES2.GL_INFO_LOG_LENGTH, ib);
			final int numBytes = ib.get(0);

			System.err.println("Program link error: ");
			String msg = "Program link error: ";

			if(numBytes > 0) {
				ByteBuffer buf = ByteBuffer.allocate(numBytes);
				gl2.glGetProgramInfoLog(programID, numBytes, ib, buf);
				byte[] bytes = buf.array();
				for(byte b : bytes){
					// Each byte becomes one char, so the log is read as single-byte text.
					msg += (char)b;
				}
			}else {
				msg += "Unknown";
			}
			System.err.println(msg);
		} else {
			System.err.println("Created Shader successfully err= " + err);
		}
		
		
		int shaderProgramID = programID;
		int[] activeAttributes = new int[1];
		gl2.glGetProgramiv(shaderProgramID, GL2ES2.GL_ACTIVE_ATTRIBUTES, activeAttributes, 0);
		byte b[] = new byte[256];
	    int length[] = new int[1];
	    int size[] = new int[1];
	    int type[] = new int[1];
	    int attributesLocation = 0;
	    // Runs whether or not linking succeeded; the 256-byte buffer caps the length of each name
	    // read.
	    for (int i = 0; i < activeAttributes[0]; i++) {
	      gl2.glGetActiveAttrib(shaderProgramID, i, 256, length, 0, size, 0,
	          type, 0, b, 0);
	      String attribName = new String(b, 0, length[0]);
	      attributesLocation = gl2.glGetAttribLocation(shaderProgramID, attribName);
	      attributeLocations.put(attribName, attributesLocation);
	      System.out.println("Attribute name: "+ attribName + " loc:"+attributesLocation);
	    }
	    
	    // Copy each attribute location into the public int field of the same name
	    for(Entry<String,Integer> attributeLocation: attributeLocations.entrySet()){
	    	try {
	    		// getField finds only public fields, inherited ones included, so a subclass can
	    		// receive a location by declaring a public int field named after the attribute.
	    		Field f = getClass().getField(attributeLocation.getKey());
				if(f.getType() != int.class){
					System.out.println("field for attribute "+attributeLocation.getKey()+" must have type int; ");
					continue;
				}
				try{
					// A failure while setting the value is ignored and leaves the field unchanged.
					f.set(this, attributeLocation.getValue());
				}catch(Exception e){
					
				}
			} catch (NoSuchFieldException e) {
				System.out.println("field for attribute "+attributeLocation.getKey()+" not found; ");
			} catch (SecurityException e) {
				System.out.println("field for attribute "+attributeLocation.getKey()+" is not public; ");
			}
	    }
	}
	/**
	 * Return shader log info
	 * 
	 * @param gl2
	 * @param shaderID
	 * @return the info log, or null if it is empty
	 */
	private static String getShaderInfoLog(final GL2 gl2, final int shaderID) {
		final IntBuffer ib = IntBuffer.allocate(1);
		String log = null;
		gl2.glGetShaderiv(shaderID, GL2ES2.GL_INFO_LOG_LENGTH, ib);
		final int numBytes = ib.get(0);
		// An empty log gives null, which the vertex and fragment error messages then print as
		// null.
		if (numBytes > 0) {
	        // The native call writes into a direct buffer, which is then copied into a heap byte
	        // array to build the string.
	        ByteBuffer bbuf = Buffers.newDirectByteBuffer(numBytes);
			gl2.glGetShaderInfoLog(shaderID, bbuf.limit(), ib, bbuf);
			byte[] bytes = new byte[numBytes];
			bbuf.get(bytes);
			log = new String(bytes);
		}
		return log;
	}
	
	public void bind(GL2 gl2){
		this.gl = gl2;
		// The setters act on the program in use, so bind must precede them.
		gl2.glUseProgram(programID);
	}
	public void unbind(GL2 gl2){
		gl2.glUseProgram(0);
	}
	
	public void cleanup(GL2 gl2) {
        unbind(gl2);
        // A programID of 0 means no program was created. Shaders are detached and deleted here,
        // and the program itself is deleted.
        if (programID != 0){
            // The zero checks skip shaders that were never created.
            if (vertexShaderID != 0)
            	gl2.glDetachShader(programID, vertexShaderID);
            if (fragmentShaderID != 0)
            	gl2.glDetachShader(programID, fragmentShaderID);
            gl2.glDeleteProgram(programID);
            if (vertexShaderID != 0)
            	gl2.glDeleteShader(vertexShaderID);
            if (fragmentShaderID != 0)
            	gl2.glDeleteShader(fragmentShaderID);
        }
    }

}
