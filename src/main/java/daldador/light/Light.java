/*
 * Holds the settings of one fixed-function OpenGL light in plain float arrays: colors, position or
 * direction, spot cone and attenuation. It serializes them to and from a byte stream and pushes
 * them to GL. Values change through the setters, or all at once through set. bind then turns the
 * id into a GL light number and issues one glcLight call per parameter, or disables the light. The
 * kind of light is derived rather than stored: a w of zero means directional, and only a
 * positional light with a cutoff other than 180 counts as a spot.
 */
package daldador.light;

import java.io.IOException;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.Color4;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.memory.BufferPool;
import daldador.model.Model;
import daldador.opengl.GLApiExt;
import daldador.opengl.IGL;

public class Light
{
    /**
     * Offset from GL_LIGHT0 used by bind; setId rejects negatives, while read takes the value
     * straight from the stream.
     */
    private int lightId = 0;
    private boolean enabled;
    
    /**
     * The color and vector arrays are final and are filled in place by the setters, read and set,
     * so callers' objects are never stored.
     */
    private final float[] ambient;
    private final float[] diffuse;
    private final float[] specular;
    /**
     * Homogeneous vector: w = 0 means a direction (see isDirectional), any other w means a
     * position.
     */
    private final float[] positionOrDirection;
    /**
     * A value of 180 means no spot cone; setSpotCutoff keeps the value within 0..90 or at 180.
     */
    private float spotCutoff;
    /**
     * Holds four floats, but setSpotDirection writes only the first three.
     */
    private final float[] spotDirection;
    private float spotExponent;
    /**
     * Constant, linear and quadratic factors, in that order, as bind sends them.
     */
    private float[] attenuation;
    
    
    public Light(int id)
    {
        lightId = id;
        
        enabled = true;
        /* [0.0, 0.0, 0.0, 1.0] */
        ambient = new float[]{0f, 0f, 0f, 1f};
        // Only light 0 starts with white diffuse and specular; other ids start black, so they add
        // no diffuse or specular light until colors are set.
        if(id == 0)
        {
            /* [1.0, 1.0, 1.0, 1.0] */
            diffuse = new float[]{1f, 1f, 1f, 1f};
            specular = new float[]{1f, 1f, 1f, 1f};
        }
        else
        {
            /* [0.0, 0.0, 0.0, 1.0] */
            diffuse = new float[]{0f, 0f, 0f, 1f};
            specular = new float[]{0f, 0f, 0f, 1f};
        }
        // The default points along +z with w = 0, so a new light is directional and therefore
        // never a spot, whatever its cutoff.
        positionOrDirection = new float[]{0f, 0f, 1f, 0f};
        spotCutoff = 180f;
        spotDirection = new float[]{0f, 0f, -1f, 0f};
        spotExponent = 0f;
        attenuation = new float[]{1f, 0f, 0f};
    }
    
    
    public static final Light read(ByteInputStream in) throws IOException
    {
        // Format version byte, matching the 0x00 emitted by write.
        int version = in.readByte();
        
        // Id 0 only feeds the constructor; each field it set is overwritten below, in the same
        // order write emits them.
        Light light = new Light(0);
        light.lightId = in.readInt();
        light.enabled = Model.readBoolean(in);
        in.readFloats(light.ambient, 0, light.ambient.length);
        in.readFloats(light.diffuse, 0, light.diffuse.length);
        in.readFloats(light.specular, 0, light.specular.length);
        in.readFloats(light.positionOrDirection, 0, light.positionOrDirection.length);
        light.spotCutoff = in.readFloat();
        in.readFloats(light.spotDirection, 0, light.spotDirection.length);
        light.spotExponent = in.readFloat();
        light.attenuation[0] = in.readFloat();
        light.attenuation[1] = in.readFloat();
        light.attenuation[2] = in.readFloat();
        
        return light;
    }
    
    /**
     * Emits the version, id, enabled flag, then the arrays and scalars; read must consume them in
     * exactly this order.
     */
    public final void write(ByteOutputStream out) throws IOException
    {
        byte version = 0x00;
        out.writeByte(version);
        
        out.writeInt(lightId);
        Model.writeBoolean(out, enabled);
        out.writeFloats(ambient, 0, ambient.length);
        out.writeFloats(diffuse, 0, diffuse.length);
        out.writeFloats(specular, 0, specular.length);
        out.writeFloats(positionOrDirection, 0, positionOrDirection.length);
        out.writeFloat(spotCutoff);
        out.writeFloats(spotDirection, 0, spotDirection.length);
        out.writeFloat(spotExponent);
        out.writeFloat(attenuation[0]);
        out.writeFloat(attenuation[1]);
        out.writeFloat(attenuation[2]);
    }
    
    /**
     * Copies every setting except lightId, element by element into this light's own arrays, so the
     * two lights stay independent afterwards.
     */
    public final void set(Light light)
    {
        enabled = light.enabled;
        
        System.arraycopy(light.ambient, 0, ambient, 0, ambient.length);
        System.arraycopy(light.diffuse, 0, diffuse, 0, diffuse.length);
        System.arraycopy(light.specular, 0, specular, 0, specular.length);
        System.arraycopy(light.positionOrDirection, 0, positionOrDirection, 0, positionOrDirection.length);
        spotCutoff = light.spotCutoff;
        System.arraycopy(light.spotDirection, 0, spotDirection, 0, spotDirection.length);
        spotExponent = light.spotExponent;
        System.arraycopy(light.attenuation, 0, attenuation, 0, attenuation.length);
    }

    public final void bind(IGL gl)
    {
        // Without the fixed pipeline there is no GL light state to set, so the call returns
        // without touching GL.
        if(!gl.isSupported(GLApiExt.fixedPipeline)) return;
        // Example: lightId 2 targets GL_LIGHT0 + 2.
        final int LIGHTi = IGL.GL_LIGHT0 + lightId;

        if(enabled)
        {
            gl.glEnable(LIGHTi);
            /* GL_AMBIENT */
            gl.glcLight(LIGHTi, IGL.GL_AMBIENT, BufferPool.wrap(ambient));
            /* GL_DIFFUSE */
            gl.glcLight(LIGHTi, IGL.GL_DIFFUSE, BufferPool.wrap(diffuse));
            /* GL_SPECULAR */
            gl.glcLight(LIGHTi, IGL.GL_SPECULAR, BufferPool.wrap(specular));
            /* GL_POSITION */
            gl.glcLight(LIGHTi, 4611, BufferPool.wrap(positionOrDirection));
            /* GL_CONSTANT_ATTENUATION, GL_LINEAR_ATTENUATION, GL_QUADRATIC_ATTENUATION */
            gl.glcLight(LIGHTi, 4615, attenuation[0]);
            gl.glcLight(LIGHTi, 4616, attenuation[1]);
            gl.glcLight(LIGHTi, 4617, attenuation[2]);
            // The non-spot branch still writes a cutoff of 180, so a cone left in GL by an earlier
            // bind of a spot on the same light number does not persist.
            if(isSpot())
            {
                /* GL_SPOT_CUTOFF, GL_SPOT_DIRECTION, GL_SPOT_EXPONENT */
                gl.glcLight(LIGHTi, 4614, spotCutoff);
                gl.glcLight(LIGHTi, 4612, BufferPool.wrap(spotDirection));
                gl.glcLight(LIGHTi, 4613, spotExponent);
            }
            else
            {
                /* GL_SPOT_CUTOFF */
                gl.glcLight(LIGHTi, 4614, 180f);
            }
        }
        else
        {
            // A disabled light only switches the GL light off; its stored parameters are not sent.
            gl.glDisable(LIGHTi);
        }
    }
    
    public final boolean isDirectional()
    {
        // Exact comparison against 0: any nonzero w, however small, makes the light positional.
        if(positionOrDirection[3] == 0f)
        {
            return true;
        }
        return false;
    }
    
    public final boolean isPositional()
    {
        if(!isDirectional())
        {
            return true;
        }
        return false;
    }
    
    public final boolean isSpot()
    {
        // Example: position (0,5,0,1) with cutoff 30 is a spot; the same cutoff with w = 0 is not.
        if(isPositional() && spotCutoff != 180f)
        {
            return true;
        }
        return false;
    }
    
    
    public final int getId(){return lightId;}
    public final void setId(int id)
    {
        if(id < 0) throw new IllegalArgumentException();
        lightId = id;
    }
    
    public final boolean isEnabled(){return enabled;}
    public final void setEnabled(boolean isEnabled){enabled = isEnabled;}
    
    public final float getSpotCutoff(){return spotCutoff;}
    public final void setSpotCutoff(float spotCutoff)
    {
        // Out-of-range cutoffs are not rejected but mapped to 180, which turns the cone off: 120
        // becomes 180, while 45 is kept.
        if((spotCutoff < 0f || spotCutoff > 90f)
            && (spotCutoff != 180f))
        {
            this.spotCutoff = 180f;
        }
        else
        {
            this.spotCutoff = spotCutoff;
        }
    }
    
    public final float getSpotExponent(){return spotExponent;}
    public final void setSpotExponent(float spotExponent)
    {
        // Unlike the cutoff, an exponent outside 0..128 throws IllegalArgumentException and keeps
        // the old value.
        if(!(spotExponent < 0f) && !(spotExponent > 128f))
        {
            this.spotExponent = spotExponent;
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }
    
    public final void setAttenuation(Vec3 attenuation)
    {
        // x, y and z map to the constant, linear and quadratic factors.
        setAttenuation(attenuation.getX(), attenuation.getY(), attenuation.getZ());
    }
    public final void setAttenuation(float a, float b, float c)
    {
        this.attenuation[0] = a;
        this.attenuation[1] = b;
        this.attenuation[2] = c;
    }
    
    /**
     * Fills and returns the caller's vector rather than allocating one; the color and vector
     * getters below follow the same pattern.
     */
    public final Vec3 getAttenuation(Vec3 attenuation)
    {
        attenuation.set(this.attenuation[0], this.attenuation[1], this.attenuation[2]);
        return attenuation;
    }
    public final float getConstantAttenuation(){return attenuation[0];}
    public final void setConstantAttenuation(float a){this.attenuation[0] = a;}
    public final float getLinearAttenuation(){return attenuation[1];}
    public final void setLinearAttenuation(float b){this.attenuation[1] = b;}
    public final float getQuadracticAttenuation(){return attenuation[2];}
    public final void setQuadracticAttenuation(float c){this.attenuation[2] = c;}
    
    public final Color4 getAmbient(Color4 ambientLight)
    {
        ambientLight.set(ambient[0], ambient[1], ambient[2], ambient[3]);
        return ambientLight;
    }
    public final void setAmbient(Color4 ambientLight)
    {
        ambient[0] = ambientLight.getR();
        ambient[1] = ambientLight.getG();
        ambient[2] = ambientLight.getB();
        ambient[3] = ambientLight.getA();
    }
    
    public final Color4 getDiffuse(Color4 diffuseLight)
    {
        diffuseLight.set(diffuse[0], diffuse[1], diffuse[2], diffuse[3]);
        return diffuseLight;
    }
    public final void setDiffuse(Color4 diffuseLight)
    {
        diffuse[0] = diffuseLight.getR();
        diffuse[1] = diffuseLight.getG();
        diffuse[2] = diffuseLight.getB();
        diffuse[3] = diffuseLight.getA();
    }
    
    public final Color4 getSpecular(Color4 specularLight)
    {
        specularLight.set(specular[0], specular[1], specular[2], specular[3]);
        return specularLight;
    }
    public final void setSpecular(Color4 specularLight)
    {
        specular[0] = specularLight.getR();
        specular[1] = specularLight.getG();
        specular[2] = specularLight.getB();
        specular[3] = specularLight.getA();
    }
    
    public final Vec4 getPositionOrDirection(Vec4 positionOrDiection)
    {
        positionOrDiection.set(positionOrDirection[0], positionOrDirection[1], positionOrDirection[2], positionOrDirection[3]);
        return positionOrDiection;
    }
    public final void setPositionOrDirection(Vec4 positionOrDiection)
    {
        // Setting w here decides whether the light is directional or positional, and so whether it
        // can be a spot.
        positionOrDirection[0] = positionOrDiection.getX();
        positionOrDirection[1] = positionOrDiection.getY();
        positionOrDirection[2] = positionOrDiection.getZ();
        positionOrDirection[3] = positionOrDiection.getW();
    }
    
    public final Vec3 getSpotDirection(Vec3 direction)
    {
        direction.set(spotDirection[0], spotDirection[1], spotDirection[2]);
        return direction;
    }
    public final void setSpotDirection(Vec3 direction)
    {
        // Only x, y and z are written; the fourth element keeps its current value.
        spotDirection[0] = direction.getX();
        spotDirection[1] = direction.getY();
        spotDirection[2] = direction.getZ();
    }
}
