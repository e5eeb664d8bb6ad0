/*
 * Keeps a fixed number of light slots, where empty slots are null, plus a global ambient color.
 * read and write use a sparse format: the slot count, the ambient color, the number of filled
 * slots, then an index and a Light record for each filled slot, so slot positions survive a round
 * trip. bind sets the light matrix, and only when the fixed pipeline exists and lighting is
 * requested does it upload the ambient color and bind each filled light.
 */
package daldador.light;

import java.io.IOException;

import daldador.io.ByteInputStream;
import daldador.io.ByteOutputStream;
import daldador.math.Color4;
import daldador.memory.BufferPool;
import daldador.opengl.GLApiExt;
import daldador.opengl.GLc;
import daldador.opengl.IGL;

public class LightManager
{
    private final float[] ambientGlobal;
    private Light[] lights;
    
    public LightManager(int nbMaxLights)
    {
        lights = new Light[nbMaxLights];
        ambientGlobal = new float[]{0f, 0f, 0f, 1f};
    }
    
    public static final LightManager read(ByteInputStream in) throws IOException
    {
        int version = in.readByte();
        
        int nbMaxLights = in.readInt();
        // A negative count would fail when the array is allocated, so it is reported as an
        // IOException instead.
        if(nbMaxLights < 0)
        {
            throw new IOException("Invalid number of lights: " + nbMaxLights);
        }
        LightManager manager = new LightManager(nbMaxLights);
        
        in.readFloats(manager.ambientGlobal, 0, manager.ambientGlobal.length);
        int nbNonNullLights = in.readInt();
        // The filled-slot count cannot exceed the slot count, and each index below is checked
        // against 0..nbMaxLights-1; a repeated index replaces the earlier light in that slot.
        if(nbNonNullLights < 0 || nbNonNullLights > nbMaxLights)
        {
            throw new IOException("Invalid number of lights: " + nbNonNullLights);
        }
        for(int i = 0; i < nbNonNullLights; i++)
        {
            int index = in.readInt();
            if(index < 0 || index >= nbMaxLights)
            {
                throw new IOException("Invalid light index: " + index);
            }
            Light light = Light.read(in);
            manager.lights[index] = light;
        }
        
        return manager;
    }
    
    public final void write(ByteOutputStream out) throws IOException
    {
        byte version = 0x00;
        out.writeByte(version);
        
        out.writeInt(lights.length);
        out.writeFloats(ambientGlobal, 0, ambientGlobal.length);
        // Written before the loop and must equal the number of records the loop emits; both walk
        // the same array, so they agree.
        int nbNonNullLights = getNumLights();
        out.writeInt(nbNonNullLights);
        for(int i = 0; i < lights.length; i++)
        {
            Light light = lights[i];
            if(light != null) 
            {
                out.writeInt(i);
                light.write(out);
            }
        }
    }

    public final void set(LightManager lightsMng)
    {
        ambientGlobal[0] = lightsMng.ambientGlobal[0];
        ambientGlobal[1] = lightsMng.ambientGlobal[1];
        ambientGlobal[2] = lightsMng.ambientGlobal[2];
        ambientGlobal[3] = lightsMng.ambientGlobal[3];
        // Ambient is copied by value, but the lights array is shared. Later setLight calls on
        // either manager are seen by both, and the Light objects themselves are shared too.
        lights = lightsMng.lights;
    }

    public final void bind(IGL gl, boolean enabled)
    {
        GLc glc = gl.getGLc();
        // Lighting counts as off when the fixed pipeline is missing, even if enabled is true.
        final boolean enable = gl.isSupported(GLApiExt.fixedPipeline) && enabled;

        // Called in both cases, with the flag saying whether lighting is on.
        glc.setLightMatrix(gl, enable);
        if(enable)
        {
            /* GL_LIGHT_MODEL_AMBIENT */
            gl.glcLightModel(2899, BufferPool.wrap(ambientGlobal));
            for(Light light : lights)
            {
                // Null slots are skipped; each light's own enabled flag still decides whether
                // Light.bind switches it on or off.
                if(light != null) light.bind(gl);
            }
        }
    }

    public final Color4 getAmbientGlobal(Color4 ambientLight)
    {
        ambientLight.set(ambientGlobal[0], ambientGlobal[1], ambientGlobal[2], ambientGlobal[3]);
        return ambientLight;
    }
    public final void setAmbientGlobal(Color4 ambientLight)
    {
        ambientGlobal[0] = ambientLight.getR();
        ambientGlobal[1] = ambientLight.getG();
        ambientGlobal[2] = ambientLight.getB();
        ambientGlobal[3] = ambientLight.getA();
    }
    
    /**
     * @param index between 0 and lights.length
     * @param light may be null
     */
    public final void setLight(int index, Light light){lights[index] = light;}
    /**
     * @param index between 0 and lights.length
     * @return light
     */
    public final Light getLight(int index){return lights[index];}
    
    /**
     * Counts non-null slots, not capacity: slots [L, null, L] give 2.
     */
    public final int getNumLights()
    {
        int nbLights = 0;
        for(Light light : lights)
        {
            if(light != null) nbLights++;
        }
        return nbLights;
    }

    public final int getNumMaxLights(){return lights.length;}
}
