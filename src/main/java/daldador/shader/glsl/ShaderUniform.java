/*
 * Wraps one shader uniform as a name, a ShaderType and a value object, plus a cached location and
 * two dirty flags so that only what changed is sent. Setting the name or type calls reset, which
 * raises both flags. The next update then asks IGL for the location, which raises the value flag
 * again, and finally passes the uniform to its type's send. Changing the value through setValue or
 * updateValue raises only the value flag. The nested Predefined enum lists built-in uniforms with
 * their type, precision string, default value and array length.
 */
package daldador.shader.glsl;

import daldador.io.ParserUtils;
import daldador.math.Int;
import daldador.math.Mat4x4;
import daldador.math.Percent;
import daldador.math.Vec2;
import daldador.math.Vec3;
import daldador.math.Vec4;
import daldador.opengl.IGL;
import daldador.util.IValueCopy;

/**
 * T must be an IValueCopy so the held object can be overwritten in place with set; the value
 * reference itself is final, so every change copies into it.
 */
public final class ShaderUniform<T extends IValueCopy<T>> implements Cloneable
{
    /** Uniform's name */
    private String name;
    /** Uniform's type */
    private ShaderType type;
    /** Uniform's value */
    private final T value;
    
    /* Cache data */
    
    private int location;
    /**
     * Raised by reset and cleared only by setLocation; while it is true, update queries the
     * location again.
     */
    private boolean locationDirty;
    /**
     * Raised by reset, setLocation and updateValue; update clears it just before sending, so each
     * change leads to one send.
     */
    private boolean valueDirty;
    
    /**
     * Constructs a new {@link ShaderUniform}. Value will be initialized with the default value of the 
     * {@code type} if {@code value} is {@code null}.
     */
    public ShaderUniform(String name, ShaderType type, T value)
    {
        // A null value is replaced by a fresh default object chosen by type. Types without a case
        // here throw IllegalArgumentException.
        if(value == null)
        {
            switch(type)
            {
            case Int:
                value = (T)new Int();
                break;
            case Float:
                value = (T)new Percent();
                break;
            case vec2:
                value = (T)new Vec2();
                break;
            case vec3:
                value = (T)new Vec3();
                break;
            case vec4:
                value = (T)new Vec4();
                break;
            case mat3:
                value = (T)new Mat4x4();
                break;
            case mat4:
                value = (T)new Mat4x4();
                break;
            case LightMaterial:
                value = (T)new LightMaterial();
                break;
            // Sampler uniforms hold an Int, the same default object as an Int uniform.
            case sampler2D: case samplerCube:
                value = (T)new Int();
                break;
            default:
                throw new IllegalArgumentException();
            }
        }
        this.name = name;
        this.type = type;
        this.value = value;
        // After reset, location reads -2 and both flags are raised, so the first update looks up
        // the location and sends the value.
        this.reset();
    }
    
    @Override
    public final String toString()
    {
        return this.getName();
    }
    
    public final String getName()
    {
        return name;
    }
    public final void setName(String name)
    {
        this.name = name;
        this.reset();
    }
    
    public final ShaderType getType()
    {
        return type;
    }
    public final void setType(ShaderType type)
    {
        this.type = type;
        this.reset();
    }
    
    public final T getValue()
    {
        return this.value;
    }
    public final void setValue(T value)
    {
        // The equality check keeps the uniform clean when the incoming value matches the held one,
        // so no needless send follows.
        if(!ParserUtils.isObjectEquals(this.value, value)) updateValue(value);
    }
    public final void updateValue(T value)
    {
        // When the caller passes the held object itself, nothing is copied but the flag is still
        // raised, so a value changed in place through getValue is resent by calling
        // updateValue(getValue()).
        if(this.value != value) this.value.set(value);
        this.valueDirty = true;
    }
    
    protected final void reset()
    {
        this.locationDirty = true;
        this.valueDirty = true;
        // -2 is what getLocation reports between a reset and the next update.
        this.location = -2;
        if(this.value instanceof ShaderStructValue) ((ShaderStructValue)this.value).reset();            
    }
    protected final void update(IGL gl, int shaderId)
    {
        if(this.locationDirty)
        {
            // setLocation also raises valueDirty, so a fresh location is always followed by a send
            // within this same call.
            setLocation(gl.glGetUniformLocation(shaderId, this.getName()));
            
            /** Must come after {@link #setLocation(int)}*/
            if(this.value instanceof ShaderStructValue) ((ShaderStructValue)this.value).syncLocation(gl, this, shaderId);
        }
        if(this.valueDirty && this.value != null)
        {
            this.valueDirty = false;
            updateValue(gl);
        }
    }
    protected final void updateValue(IGL gl)
    {
        this.type.send(gl, this);
    }
    
    protected final void setLocation(int location)
    {
        this.location = location;
        this.locationDirty = false;
        this.valueDirty = true;
    }
    protected final int getLocation()
    {
        return this.location;
    }
    
    
    public enum Predefined
    {
        modelViewMatrix(ShaderType.mat4, "HIGHP", null, -1),
        modelViewProjMatrix(ShaderType.mat4, "HIGHP", null, -1),
        normalMatrix(ShaderType.mat3, "LOWP", null, -1),
        mixMode(ShaderType.Int, "", null, -1),
        lightingTwoSided(ShaderType.Int, "", null, -1),
        t(ShaderType.Float, "MEDIUMP", null, -1),
        /**
         * arrayLength is -1 for every single-value entry; skinMatrices is the only array, with 32
         * mat4 elements.
         */
        skinMatrices(ShaderType.mat4, "HIGHP", null, 32),
        tbnOrientation(ShaderType.Int, "", null, -1),
        alphaMapUnit(ShaderType.sampler2D, "", null, -1),
        targetWeight0(ShaderType.Float, "MEDIUMP", null, -1),
        targetWeight1(ShaderType.Float, "MEDIUMP", null, -1),
        targetWeight2(ShaderType.Float, "MEDIUMP", null, -1),
        targetWeight3(ShaderType.Float, "MEDIUMP", null, -1),
        /**
         * Only uniformColor and globalAmbient carry a default value; every other entry passes
         * null.
         */
        uniformColor(ShaderType.vec4, "LOWP", new Vec4(1f, 1f, 1f, 1f), -1),
        globalAmbient(ShaderType.vec4, "LOWP", new Vec4(0f, 0f, 0f, 1f), -1),
        lightMaterial0(ShaderType.LightMaterial, "", null, -1),
        lightMaterial1(ShaderType.LightMaterial, "", null, -1),
        lightMaterial2(ShaderType.LightMaterial, "", null, -1),
        lightMaterial3(ShaderType.LightMaterial, "", null, -1),
        ;
        
        public final ShaderType type;
        public final String precision;
        public final int arrayLength;
        public final IValueCopy defaultValue;
        private Predefined(ShaderType type, String precision, IValueCopy defaultValue, int arrayLength)
        {
            this.type = type;
            this.precision = precision;
            this.defaultValue = defaultValue;
            this.arrayLength = arrayLength;
        }
        public static final Predefined lightMaterial(int lightNumber)
        {
            // Maps a light index to its material uniform; only 0 to 3 are accepted, and any other
            // number throws IllegalArgumentException.
            switch(lightNumber)
            {
                case 0: return lightMaterial0;
                case 1: return lightMaterial1;
                case 2: return lightMaterial2;
                case 3: return lightMaterial3;
                default: throw new IllegalArgumentException();
            }
        }
    }
}
