/*
 * Compiles a vertex and fragment source pair into a GL program, then records which named
 * attributes and predefined uniforms the linked program exposes. load runs the sequence: it
 * creates and compiles both stages, links, resolves attribute locations, and validates. Then, with
 * the program in use, it resets and sends the registered uniforms, maps each Predefined name to a
 * uniform list index, and stores skinning and morph input flags as bits in activeInputs. The index
 * arrays are sized by their enum counts and use -1 for absent, and removeUniform keeps
 * uniformLocations in step with the list. loadError hands out the last info log once.
 */
package daldador.shader.glsl;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Iterator;

import daldador.io.log.Log;
import daldador.memory.BufferPool;
import daldador.memory.MemoryAllocator;
import daldador.opengl.GLApiExt;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.shader.IShader;
import daldador.shader.glsl.ShaderUniform.Predefined;
import daldador.util.FastVector;

public class GlslShader implements IShader
{
	/**
	 * Serves both as the toString text and as the ordering key for compareTo.
	 */
	private final String name;
	
	//Required state
	private String vertexCode;
	private String fragmentCode;
	
	//Compiled state
	private final FastVector<ShaderUniform<?>> uniforms;
	private int program;
	/**
	 * Holds indices into uniforms, not GL locations, with one slot per Predefined ordinal; -1
	 * means no uniform.
	 */
	private final int[] uniformLocations;
	/**
	 * Holds the GL location reported for each ShaderAttribute ordinal, or -1 when the program has
	 * no active attribute of that exact name.
	 */
	private final int[] attributeLocations;
	/**
	 * Bit mask where ShaderInput ordinal n is the bit 1 << n; rebuilt at the end of every
	 * successful load.
	 */
	private int activeInputs;
	/**
	 * Last shader or program info log written by a failed compile, link or validate step;
	 * loadError clears it.
	 */
	private String infoLog;
	
	
	public GlslShader(String name, String vertCode, String fragCode)
	{
		this.name = name;
		this.vertexCode = vertCode;
		this.fragmentCode = fragCode;
		
		uniforms = new FastVector<ShaderUniform<?>>(0);
		activeInputs = 0;
		uniformLocations = new int[Predefined.values().length];
		attributeLocations = new int[ShaderAttribute.values().length];
		program = 0;
		infoLog = null;
		
		Arrays.fill(uniformLocations, -1);
		Arrays.fill(attributeLocations, -1);
	}
	
	@Override
	public final String toString() { return name; }
	@Override
	public final int compareTo(IShader other) { return name.compareTo(other.getName()); }
	
	
	@Override
	public String getVertexCode() { return vertexCode; }
	@Override
	public String getFragmentCode() { return fragmentCode; }
	@Override
	public void setVertexCode(String code) { vertexCode = code; }
	@Override
	public void setFragmentCode(String code) { fragmentCode = code; }
	
	@Override
	public boolean load(IGL gl)
	{
		if (!gl.isSupported(GLApiExt.shaderGlsl)) return false;
		// The old program is deleted before anything can fail, so every later false return leaves
		// isLoaded false.
		deleteProgram(gl);

		if(vertexCode == null || fragmentCode == null) return false;
		
		int vertexShader, fragmentShader;
		vertexShader = gl.glCreateShader(IGL.GL_VERTEX_SHADER);
		fragmentShader = gl.glCreateShader(IGL.GL_FRAGMENT_SHADER);
		if(vertexShader == 0 || fragmentShader == 0) return false;
		
		// One pooled buffer receives every status query; only element 0 is read each time.
		IntBuffer i = BufferPool.useIntBuffer(4);

		gl.glShaderSource(vertexShader, getVertexCode());
		gl.glCompileShader(vertexShader);
		gl.glGetShader(vertexShader, IGL.GL_COMPILE_STATUS, i);
		if(i.get(0) == 0)
		{
			Log.println("Vertex shader compile failed:");
			logShaderInfo(gl, vertexShader);
			gl.glDeleteShader(vertexShader);
			gl.glDeleteShader(fragmentShader);
			return false;
		}

		gl.glShaderSource(fragmentShader, getFragmentCode());
		gl.glCompileShader(fragmentShader);
		gl.glGetShader(fragmentShader, IGL.GL_COMPILE_STATUS, i);
		if(i.get(0) == 0)
		{
			Log.println("Fragment shader compile failed:");
			logShaderInfo(gl, fragmentShader);
			gl.glDeleteShader(vertexShader);
			gl.glDeleteShader(fragmentShader);
			return false;
		}

		program = gl.glCreateProgram();
		if(program == 0)
		{
			gl.glDeleteShader(vertexShader);
			gl.glDeleteShader(fragmentShader);
			return false;
		}

		gl.glAttachShader(program, vertexShader);
		gl.glAttachShader(program, fragmentShader);
		// The shaders are deleted right after attaching; GL keeps attached shaders alive until the
		// program itself is deleted, so only the program handle needs tracking.
		gl.glDeleteShader(vertexShader);
		gl.glDeleteShader(fragmentShader);
		gl.glLinkProgram(program);
		gl.glGetProgram(program, IGL.GL_LINK_STATUS, i);
		if(i.get(0) == 0)
		{
			Log.println("Fail to link program");
			logProgramInfo(gl, program);
			gl.glDeleteProgram(program);
			program = 0;
			return false;
		}

		// bindAttributes reads the field program, so it can only run once program holds the linked
		// handle, and its resolved count drives the retry further down.
		int attributeCount = bindAttributes(gl);	//WORKAROUND: called after glLinkProgram() but before glValidateProgram()
		gl.glValidateProgram(program);
		gl.glGetProgram(program, IGL.GL_VALIDATE_STATUS, i);
		if(i.get(0) == 0)
		{
			Log.println("Fail to validate program");
			logProgramInfo(gl, program);
			gl.glDeleteProgram(program);
			program = 0;
			return false;
		}

		// The program stays current while uniforms are sent and predefined locations are looked
		// up, and is unbound again just before returning true.
		gl.glUseProgram(program);
		
		if (attributeCount == 0)	//WORKAROUND: no attribute resolved, so bind them again once the program is in use
		{
			Log.println(" Workaround: bindAttributes");
			bindAttributes(gl);
		}
		
		for(ShaderUniform<?> uniform: uniforms) uniform.reset();
		sendUniforms(gl);

		// A uniform already registered under a predefined name is kept and given the queried
		// location even when that is -1; otherwise a new one is appended only if the name is
		// active. Example: with 3 registered uniforms and skinMatrices absent from the list, a
		// location of 5 appends it at index 3 and stores 3 in its slot, while a location of -1
		// leaves the slot at -1.
		for (Predefined predefined: Predefined.values())
		{
			uniformLocations[predefined.ordinal()] = -1;
			
			int location = gl.glGetUniformLocation(program, predefined.name());
			ShaderUniform<?> uniform;
			if ((uniform = getUniform(predefined.name())) == null)
			{
				if (location < 0) continue;
				uniform = new ShaderUniform(predefined.name(), predefined.type, null);
				addUniform(uniform);
			}

			uniform.setLocation(location);
			uniformLocations[predefined.ordinal()] = uniforms.indexOf(uniform);
		}

		//Detect configuration and setup input configuration.
		final boolean skin = getActiveAttributeLocation(ShaderAttribute.skinIDs) >= 0 &&
								getActiveAttributeLocation(ShaderAttribute.skinWeights) >= 0 &&
								getActiveUniformLocation(Predefined.skinMatrices) >= 0;

		final boolean morph = getActiveUniformLocation(Predefined.targetWeight0) >= 0 ||
								getActiveUniformLocation(Predefined.targetWeight1) >= 0 ||
								getActiveUniformLocation(Predefined.targetWeight2) >= 0 ||
								getActiveUniformLocation(Predefined.targetWeight3) >= 0;

		final boolean morphTarget = getActiveAttributeLocation(ShaderAttribute.targetPos0) >= 0 ||
									getActiveAttributeLocation(ShaderAttribute.targetPos1) >= 0 ||
									getActiveAttributeLocation(ShaderAttribute.targetPos2) >= 0 ||
									getActiveAttributeLocation(ShaderAttribute.targetPos3) >= 0;

		final boolean morphN = getActiveAttributeLocation(ShaderAttribute.targetNrm0) >= 0 ||
									getActiveAttributeLocation(ShaderAttribute.targetNrm1) >= 0 ||
									getActiveAttributeLocation(ShaderAttribute.targetNrm2) >= 0 ||
									getActiveAttributeLocation(ShaderAttribute.targetNrm3) >= 0;

		final boolean morphT = getActiveAttributeLocation(ShaderAttribute.targetTan0) >= 0 ||
									getActiveAttributeLocation(ShaderAttribute.targetTan1) >= 0 ||
									getActiveAttributeLocation(ShaderAttribute.targetTan2) >= 0 ||
									getActiveAttributeLocation(ShaderAttribute.targetTan3) >= 0;

		// The target flags nest: TargetN and TargetT are set only when Target's own conditions
		// hold, so normal targets without any targetWeight uniform leave all three off.
		setInputActive(ShaderInput.Skin, skin);
		setInputActive(ShaderInput.Target, morph && morphTarget);
		setInputActive(ShaderInput.TargetN, morph && morphTarget && morphN);
		setInputActive(ShaderInput.TargetT, morph && morphTarget && morphT);

		gl.glUseProgram(0);

		return true;
	}

	/**
	 * Clears the previous attribute state and matches each active attribute to a ShaderAttribute
	 * by exact name. The return value counts attributes whose location is not -1, matched or not;
	 * names with no matching enum constant are only logged.
	 */
	private final int bindAttributes(IGL gl)
	{
		IntBuffer i = BufferPool.useIntBuffer(4);

		activeInputs = 0;
		Arrays.fill(attributeLocations, -1);

		IntBuffer one = BufferPool.useIntBuffer(1);
		gl.glGetProgram(program, IGL.GL_ACTIVE_ATTRIBUTE_MAX_LENGTH, i);
		int length = i.get(0);
		// A negative length is treated as no attribute information, leaving every location at -1
		// and returning 0.
		if (length < 0)
		{
			return 0;
		}

		// Gives the name buffer one byte more than the reported maximum name length.
		length++;

		ByteBuffer nameBuffer = BufferPool.useByteBuffer(length);

		gl.glGetProgram(program, IGL.GL_ACTIVE_ATTRIBUTES, i);
		int numAttribs = i.get(0);

		Log.println("Number of attributes: "+numAttribs);

		// print the list of attributes
		int attributesResolved = 0;
		for (int nAttr = 0; nAttr < numAttribs; ++nAttr) 
		{
			// i receives the written name length used to cut the buffer; one receives both the
			// size and the type, which are discarded.
			gl.glGetActiveAttrib(program, nAttr, length, i, one, one, nameBuffer);
			String attrName = MemoryAllocator.toString(nameBuffer, 0, i.get(0));
			int attrId = gl.glGetAttribLocation(program, attrName);

			Log.println(" Attribute ("+nAttr+") "+attrName+" at "+attrId);

			if (attrId != -1) {
				attributesResolved++;
			}

			for (ShaderAttribute attr : ShaderAttribute.values()) 
			{
				if (attr.name().equals(attrName)) 
				{
					attributeLocations[attr.ordinal()] = attrId;
					break;
				}
			}
		}

		return attributesResolved;
	}

	private final void logShaderInfo(IGL gl, int obj)
	{
		infoLog = gl.glGetShaderInfoLog(obj);
		if (infoLog != null) Log.println(infoLog);
	}

	private final void logProgramInfo(IGL gl, int obj)
	{
		infoLog = gl.glGetProgramInfoLog(obj);
		if (infoLog != null) Log.println(infoLog);
	}

	/**
	 * Returns the stored log once; later calls return null until another step fails.
	 */
	@Override
	public String loadError()
	{
		String error = infoLog;
		infoLog = null;
		return error;
	}

	@Override
	public void unload(IGL gl)
	{
		if (!gl.isSupported(GLApiExt.shaderGlsl)) return;
		deleteProgram(gl);
	}
	/**
	 * Unbinds any current program before deleting, and leaves program at IGL.GL_FALSE, which
	 * isLoaded reads as not loaded.
	 */
	private void deleteProgram(IGL gl)
	{
		gl.glUseProgram(IGL.GL_FALSE);
		if (program != IGL.GL_FALSE) gl.glDeleteProgram(program);
		program = IGL.GL_FALSE;
	}
	/**
	 * Forgets the handle without any GL call, so isLoaded turns false and the next load skips
	 * deleting it.
	 */
	@Override
	public void onContextLost() { program = 0; }

	
	public void bind(IGL gl) { gl.glUseProgram(program); }
	public void unbind(IGL gl) { gl.glUseProgram(0); }

	/**
	 * Calls update on each registered uniform in list order, passing the current program handle.
	 */
	public final void sendUniforms(IGL gl)
	{
		for (int i = 0; i < uniforms.size(); i++)
			uniforms.get(i).update(gl, program);
	}
	@Override
	public boolean isLoaded() { return (program != IGL.GL_FALSE); }

	
	public final int getNumUniforms() { return uniforms.size(); }
	public final ShaderUniform<?> getUniform(int idx) { return uniforms.get(idx); }
	public final ShaderUniform<?> getUniform(String name)
	{
		for (ShaderUniform<?> uniform: uniforms)
			if (name.equals(uniform.getName())) return uniform;
		return null;
	}
	public final boolean addUniform(ShaderUniform<?> uniform)
	{
		// Names are unique in the list: a duplicate name returns false and nothing is added or
		// reset.
		if (getUniform(uniform.getName()) != null) return false;
		boolean result = uniforms.add(uniform);
		if (result) uniform.reset();
		return result;
	}
	public final boolean removeUniform(ShaderUniform<?> uniform)
	{
		// Matches by identity; predefined entries that pointed at slot i are cleared and those
		// above it shift down by one.
		for (int i = 0; i < uniforms.size(); i++)
			if (uniforms.get(i) == uniform)
			{
				boolean result = uniforms.remove(uniform);
				if (result)
					for (int j = 0; j < uniformLocations.length; j++)
						if (uniformLocations[j] == i) uniformLocations[j] = -1;
						else if (uniformLocations[j] > i) uniformLocations[j]--;
				return result;
			}
		return false;
	}
	
	
	/**
	 * Tests the single bit for the input's ordinal in activeInputs.
	 */
	public boolean isActive(ShaderInput input) { return ((activeInputs & (1 << input.ordinal())) != 0); }
	private void setInputActive(ShaderInput input, boolean active)
	{
		int inputVal = 1 << input.ordinal();
		if (active) 
			activeInputs |= inputVal;
		else 
			activeInputs &= ~inputVal;
	}
	/**
	 * Returns null when load found no uniform for this name or removeUniform cleared its slot.
	 */
	public final ShaderUniform<?> getActiveUniform(Predefined predefined)
	{
		final int idx = uniformLocations[predefined.ordinal()];
		if (idx != -1) return uniforms.get(idx);
		return null;
	}
	/**
	 * Can still return -1 for a uniform registered under a predefined name that the program does
	 * not use, because load stores the queried location as is.
	 */
	public final int getActiveUniformLocation(Predefined predefined)
	{
		final int idx = uniformLocations[predefined.ordinal()];
		if (idx != -1) return uniforms.get(idx).getLocation();
		return -1;
	}
	public final int getActiveAttributeLocation(ShaderAttribute attribute) { return attributeLocations[attribute.ordinal()]; }

	
	@Override
	public String getName() { return name; }
	
	public int getProgram() { return program; }
}
