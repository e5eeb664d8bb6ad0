/*
 * Holds one light's parameters as plain float arrays for a GLSL struct uniform, with a dirty flag
 * per field so that send uploads only values that changed. syncLocation looks up each member as
 * parent name, a dot, and the member name, then marks everything dirty so the next send uploads
 * every member the program has. send then clears all flags. Setters store a value and raise its
 * flag only when it differs. set(GLc, Light) fills the fields by multiplying the current material
 * colors by the light's colors and by running the position and spot direction through the GL light
 * matrix.
 */
package daldador.shader.glsl;

import daldador.light.Light;
import daldador.math.Color3;
import daldador.math.Color4;
import daldador.math.Mat4x4;
import daldador.math.MathFunc;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.opengl.GLc;
import daldador.opengl.IGL;
import daldador.util.IValueCopy;

public final class LightMaterial implements ShaderStructValue, IValueCopy<LightMaterial>
{
	private final float[] ambient = new float[3];
	private final float[] diffuse = new float[4];
	private final float[] specular = new float[3];
	private float shininess = 128.0f;
	/**
	 * A w component of exactly 0 marks a direction; any other value marks a position, as
	 * isDirectional reads it.
	 */
	private final float[] positionOrDirection = new float[4];
	private final float[] spotDirection = new float[3];
	private float spotExponent = 0.0f;
	/**
	 * 180 means not a spot light; setSpotCutoff only stores values in 0..90 or exactly 180.
	 */
	private float spotCutoff = 180.0f;
	/**
	 * Constant, linear and quadratic factors, in that order.
	 */
	private final float[] attenuation = new float[3];

	private int ambientLocation;
	private int diffuseLocation;
	private int specularLocation;
	private int shininessLocation;
	private int positionLocation;
	private int spotDirectionLocation;
	private int spotExponentLocation;
	private int spotCutoffLocation;
	/**
	 * spotCosCutoff has a location but no stored value; send computes it from spotCutoff and
	 * uploads it under spotCutoffDirty.
	 */
	private int spotCosCutoffLocation;
	private int attenuationLocation;
	
	private boolean ambientDirty;
	private boolean diffuseDirty;
	private boolean specularDirty;
	private boolean shininessDirty;
	private boolean positionDirty;
	private boolean spotDirectionDirty;
	private boolean spotExponentDirty;
	private boolean spotCutoffDirty;
	private boolean attenuationDirty;

	/**
	 * Scratch objects shared by all instances, used only inside set(GLc, Light); nothing kept in
	 * them matters between calls.
	 */
	private static final Vec3 tmpVec3 = new Vec3();
	private static final Vec4 tmpVec4 = new Vec4();
	private static final Color4 tmpColor4 = new Color4();

	/**
	 * The arrays start at zero, so setDefault flags only diffuse, position, spotDirection and
	 * attenuation, the fields whose defaults differ from zero or the initializers; reset then
	 * leaves every location at -1.
	 */
	public LightMaterial() { setDefault(); reset(); }

	@Override
	public final LightMaterial clone()
	{
		LightMaterial light = new LightMaterial();
		light.set(this);
		return light;
	}
	@Override
	public final LightMaterial set(LightMaterial value)
	{
		// Copies values straight into the fields, bypassing the setters, so no dirty flag is
		// raised and this object's locations stay as they were.
		System.arraycopy(value.ambient, 0, ambient, 0, ambient.length);
		System.arraycopy(value.diffuse, 0, diffuse, 0, diffuse.length);
		System.arraycopy(value.specular, 0, specular, 0, specular.length);
		shininess = value.shininess;
		System.arraycopy(value.positionOrDirection, 0, positionOrDirection, 0, positionOrDirection.length);
		System.arraycopy(value.spotDirection, 0, spotDirection, 0, spotDirection.length);
		spotExponent = value.spotExponent;
		spotCutoff = value.spotCutoff;
		System.arraycopy(value.attenuation, 0, attenuation, 0, attenuation.length);
		return this;
	}

	/**
	 * Goes through the setters, so only fields whose value actually changes are flagged for
	 * upload.
	 */
	public final void setDefault()
	{
		setAmbient(0.0f, 0.0f, 0.0f);
		setDiffuse(0.0f, 0.0f, 0.0f, 1.0f);
		setSpecular(0.0f, 0.0f, 0.0f);
		setShininess(128.0f);

		setPositionOrDirection(0, 0, 1, 0);
		setSpotCutoff(180.0f);
		setSpotDirection(0, 0, -1);
		setSpotExponent(0);
		setAttenuation(1, 0, 0);
	}

	/**
	 * Each color channel is the product of material and light components; for example, material
	 * ambient 0.2 with light ambient 0.5 gives 0.1. The position goes through multiply as a full
	 * 4-component vector, while the spot direction goes through transform as a 3-component vector.
	 */
	public final void set(GLc gl, Light light)
	{
		Mat4x4 mat = gl.getLightMatrix();

		gl.getMaterialAmbient(tmpVec3);
		light.getAmbient(tmpColor4);
		setAmbient(tmpVec3.getX() * tmpColor4.getR(), tmpVec3.getY() * tmpColor4.getG(), tmpVec3.getZ() * tmpColor4.getB());

		gl.getMaterialDiffuse(tmpVec4);
		light.getDiffuse(tmpColor4);
		setDiffuse(tmpVec4.getX() * tmpColor4.getR(), tmpVec4.getY() * tmpColor4.getG(), tmpVec4.getZ() * tmpColor4.getB(), tmpVec4.getW() * tmpColor4.getA());

		gl.getMaterialSpecular(tmpVec3);
		light.getSpecular(tmpColor4);
		setSpecular(tmpVec3.getX() * tmpColor4.getR(), tmpVec3.getY() * tmpColor4.getG(), tmpVec3.getZ() * tmpColor4.getB());

		setShininess(gl.getMaterialShininess());

		light.getPositionOrDirection(tmpVec4);
		mat.multiply(tmpVec4, tmpVec4);
		setPositionOrDirection(tmpVec4.getX(), tmpVec4.getY(), tmpVec4.getZ(), tmpVec4.getW());

		setSpotCutoff(light.getSpotCutoff());

		light.getSpotDirection(tmpVec3);
		mat.transform(tmpVec3, tmpVec3);
		setSpotDirection(tmpVec3.getX(), tmpVec3.getY(), tmpVec3.getZ());
		
		setSpotExponent(light.getSpotExponent());

		light.getAttenuation(tmpVec3);
		setAttenuation(tmpVec3.getX(), tmpVec3.getY(), tmpVec3.getZ());
	}

	/**
	 * Forgets only the locations; values and dirty flags are kept. Until syncLocation runs again,
	 * send uploads nothing because every location is below 0.
	 */
	@Override
	public final void reset()
	{
		ambientLocation = -1;
		diffuseLocation = -1;
		specularLocation = -1;
		shininessLocation = -1;
		positionLocation = -1;
		spotDirectionLocation = -1;
		spotExponentLocation = -1;
		spotCutoffLocation = -1;
		spotCosCutoffLocation = -1;
		attenuationLocation = -1;
	}

	/**
	 * For a parent named light0 and member ambient this yields light0.ambient.
	 */
	private static String uniformMemberName(ShaderUniform<?> parent, String memberName) { return parent.getName()+"."+memberName; }
	
	@Override
	public final void syncLocation(IGL gl, ShaderUniform parent, int program)
	{
		ambientLocation = gl.glGetUniformLocation(program, uniformMemberName(parent, "ambient"));
		diffuseLocation = gl.glGetUniformLocation(program, uniformMemberName(parent, "diffuse"));
		specularLocation = gl.glGetUniformLocation(program, uniformMemberName(parent, "specular"));
		shininessLocation = gl.glGetUniformLocation(program, uniformMemberName(parent, "shininess"));
		positionLocation = gl.glGetUniformLocation(program, uniformMemberName(parent, "position"));
		spotDirectionLocation = gl.glGetUniformLocation(program, uniformMemberName(parent, "spotDirection"));
		spotExponentLocation = gl.glGetUniformLocation(program, uniformMemberName(parent, "spotExponent"));
		spotCutoffLocation = gl.glGetUniformLocation(program, uniformMemberName(parent, "spotCutoff"));
		spotCosCutoffLocation = gl.glGetUniformLocation(program, uniformMemberName(parent, "spotCosCutoff"));
		attenuationLocation = gl.glGetUniformLocation(program, uniformMemberName(parent, "attenuation"));
		// Marking everything dirty makes the first send after a lookup upload every member found,
		// even values unchanged since a previous program.
		setAllDirty(true);
	}

	@Override
	public final void send(IGL gl)
	{
		if (ambientDirty && ambientLocation >= 0) gl.glUniform(ambientLocation, ambient[0], ambient[1], ambient[2]);
		if (diffuseDirty && diffuseLocation >= 0) gl.glUniform(diffuseLocation, diffuse[0], diffuse[1], diffuse[2], diffuse[3]);
		if (specularDirty && specularLocation >= 0) gl.glUniform(specularLocation, specular[0], specular[1], specular[2]);
		if (shininessDirty && shininessLocation >= 0) gl.glUniform(shininessLocation, shininess);
		if (positionDirty && positionLocation >= 0) gl.glUniform(positionLocation, positionOrDirection[0], positionOrDirection[1], positionOrDirection[2], positionOrDirection[3]);
		if (spotDirectionDirty && spotDirectionLocation >= 0) gl.glUniform(spotDirectionLocation, spotDirection[0], spotDirection[1], spotDirection[2]);
		if (spotExponentDirty && spotExponentLocation >= 0) gl.glUniform(spotExponentLocation, spotExponent);
		if (spotCutoffDirty && spotCutoffLocation >= 0) gl.glUniform(spotCutoffLocation, spotCutoff);
		// The cosine is recomputed on each upload; a cutoff of 180 gives -1, and 45 gives about
		// 0.7071.
		if (spotCutoffDirty && spotCosCutoffLocation >= 0) gl.glUniform(spotCosCutoffLocation, getSpotCosCutoff());
		if (attenuationDirty && attenuationLocation >= 0) gl.glUniform(attenuationLocation, attenuation[0], attenuation[1], attenuation[2]);
		// Flags are cleared even for members whose location is -1, so a value changed while absent
		// is not uploaded later unless it is set again or syncLocation runs.
		setAllDirty(false);
	}
	
	private final void setAllDirty(boolean value)
	{
		ambientDirty = value;
		diffuseDirty = value;
		specularDirty = value;
		shininessDirty = value;
		positionDirty = value;
		spotDirectionDirty = value;
		spotExponentDirty = value;
		spotCutoffDirty = value;
		attenuationDirty = value;
	}

	/**
	 * Uses an exact float comparison of w against 0.
	 */
	public final boolean isDirectional() { return (positionOrDirection[3] == 0); }
	public final boolean isPositional() { return (!isDirectional()); }
	/**
	 * A spot light must be positional and have a cutoff other than 180.
	 */
	public final boolean isSpot() { return (isPositional() && spotCutoff != 180); }

	public final float getSpotCosCutoff() { return MathFunc.cos(MathFunc.toRadians(spotCutoff)); }
	
	public final float getSpotCutoff() { return spotCutoff; }
	/**
	 * Values from 0 to 90 are kept and anything else becomes 180; for example, 45 stays 45 while
	 * 120 and -5 both become 180.
	 */
	public final void setSpotCutoff(float cutoff)
	{
		if(cutoff < 0 || cutoff > 90)
			if(cutoff != 180.0f) cutoff = 180;
		if(spotCutoff != cutoff) { spotCutoff = cutoff; spotCutoffDirty = true; }
	}

	public final float getSpotExponent() { return spotExponent; }
	/**
	 * The exponent passes through MathFunc.clamp with bounds 0 and 128, and the flag rises only if
	 * the clamped result differs from the stored one.
	 */
	public final void setSpotExponent(float spotExp)
	{
		float val = MathFunc.clamp(spotExp, 0, 128);
		if (spotExponent != val) { spotExponent = val; spotExponentDirty = true; }
	}

	public final Vec3 getAttenuation(Vec3 out)
	{
		out.set(attenuation[0], attenuation[1], attenuation[2]);
		return out;
	}
	public final void setAttenuation(float constant, float linear, float quadratic)
	{
		// Setting the same three factors again is a no-op, with no flag raised.
		if(attenuation[0] != constant || attenuation[1] != linear || attenuation[2] != quadratic)
		{
			attenuation[0] = constant; attenuation[1] = linear; attenuation[2] = quadratic;
			attenuationDirty = true;
		}
	}
	
	public final Color3 getAmbient(Color3 out)
	{
		out.set(ambient[0], ambient[1], ambient[2]);
		return out;
	}
	public final void setAmbient(Color3 value) { setAmbient(value.getR(), value.getG(), value.getB()); }
	public final void setAmbient(float r, float g, float b)
	{
		if(ambient[0] != r || ambient[1] != g || ambient[2] != b)
		{
			ambient[0] = r; ambient[1] = g; ambient[2] = b;
			ambientDirty = true;
		}
	}
	
	public final Color4 getDiffuse(Color4 out)
	{
		out.set(diffuse[0], diffuse[1], diffuse[2], diffuse[3]);
		return out;
	}
	public final void setDiffuse(Color4 value) { setDiffuse(value.getR(), value.getG(), value.getB(), value.getA()); }
	public final void setDiffuse(float r, float g, float b, float a)
	{
		if (diffuse[0] != r || diffuse[1] != g || diffuse[2] != b || diffuse[3] != a)
		{
			diffuse[0] = r; diffuse[1] = g; diffuse[2] = b; diffuse[3] = a;
			diffuseDirty = true;
		}
	}
	
	public final Color3 getSpecular(Color3 out)
	{
		out.set(specular[0], specular[1], specular[2]);
		return out;
	}
	public final void setSpecular(Color3 value) { setSpecular(value.getR(), value.getG(), value.getB()); }
	public final void setSpecular(float r, float g, float b)
	{
		if(specular[0] != r || specular[1] != g || specular[2] != b)
		{
			specular[0] = r; specular[1] = g; specular[2] = b;
			specularDirty = true;
		}
	}
	
	public final Vec4 getPositionOrDirection(Vec4 out)
	{
		out.set(positionOrDirection[0], positionOrDirection[1], positionOrDirection[2], positionOrDirection[3]);
		return out;
	}
	public final void setPositionOrDirection(Vec4 value) { setPositionOrDirection(value.getX(), value.getY(), value.getZ(), value.getW()); }
	public final void setPositionOrDirection(float x, float y, float z, float w)
	{
		if(positionOrDirection[0] != x || positionOrDirection[1] != y || positionOrDirection[2] != z || positionOrDirection[3] != w)
		{
			positionOrDirection[0] = x; positionOrDirection[1] = y; positionOrDirection[2] = z; positionOrDirection[3] = w;
			positionDirty = true;
		}
	}
	
	public final Vec3 getSpotDirection(Vec3 out)
	{
		out.set(spotDirection[0], spotDirection[1], spotDirection[2]);
		return out;
	}
	public final void setSpotDirection(Vec3 value) { setSpotDirection(value.getX(), value.getY(), value.getZ()); }
	public final void setSpotDirection(float x, float y, float z)
	{
		if (spotDirection[0] != x || spotDirection[1] != y || spotDirection[2] != z)
		{
			spotDirection[0] = x; spotDirection[1] = y; spotDirection[2] = z;
			spotDirectionDirty = true;
		}
	}
	
	public final void setShininess(float shininess)
	{
		// The flag is combined with |=, so an earlier change that has not been sent stays flagged
		// even when this call repeats the stored value.
		shininess = MathFunc.clamp(shininess, 0, 128);
		shininessDirty |= this.shininess != shininess;
		this.shininess = shininess;
	}
	public final float getShininess() { return shininess; }

}
