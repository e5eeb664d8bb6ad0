/*
 * Data structures for assembling GLSL shader source. ShaderBlock subclasses hold lists of source
 * lines. The declaration classes turn one variable or define into one GLSL line through toString.
 * ShaderNode trees point at a function block, a unit block and guarded children, and copy the
 * blocks' declaration lines into a target list through collect or collectAll. reset clears the
 * resolution and use flags across a tree before another pass. getMask reduces the nodes behind the
 * used dependencies to a hex bit string.
 */
package app.render;

import daldador.shader.glsl.ShaderType;
import daldador.util.FastVector;
import daldador.util.IValueCopy;

/**
 * Source description of a GLSL shader, built from blocks, declarations and nodes.
 */
public final class ShaderSource
{
    /**
     * Dependencies whose nodes' order values make up getMask's result.
     */
    public final FastVector<Builtins.Dependency> blocks = new FastVector<>(0);

    /**
     * Builds a hex bit mask from the slot indices of the used blocks.<br/>
     * Index 0 sets no bit, index n sets bit n - 1.
     */
    public final String getMask()
    {
        // Example: nodes with orders 1 and 3 set bits 0 and 2, giving 5 and the string "5"; if no
        // blocks are used the result is "0".
        long mask = 0;
        for (int i = 0, req; i < this.blocks.size(); i++)
            if ((req = this.blocks.get(i).getNode().order) != 0)
                mask |= (1L << (req - 1));
        return Long.toHexString(mask);
    }

    // ------------------ abstract shader major blocks

    /**
     * Named group of shader source lines, split into declaration lists.
     */
    static abstract class ShaderBlock
    {
        /* aggregated sub-elements */
        public final FastVector<String> defines;
        public final FastVector<String> prologue;
        public final FastVector<String> varyings;
        public final FastVector<Builtins.Dependency> usedBlocks;
        public final FastVector<Builtins.Dependency> requiredBlocks;
        public final FastVector<String> structs;
        public final FastVector<String> functions;
        public final FastVector<String> uniformDecls;
        public final FastVector<String> attributeDecls;
        /**
         * declarations is the only list that addBaseDeclarations copies; the other declaration
         * lists are added only by addDeclarations.
         */
        public final FastVector<String> declarations;

        /** resolution flag, cleared by ShaderNode.reset */
        public volatile boolean resolved;

        String name;

        public ShaderBlock(final String name)
        {
            this.name             = name;

            this.      defines        = new FastVector<String                   >();
            this.      prologue       = new FastVector<String                   >();
            
            this.      varyings       = new FastVector<String                   >(0);
            this.      usedBlocks     = new FastVector<Builtins.Dependency      >(0);
            this.      requiredBlocks = new FastVector<Builtins.Dependency      >(0);
            this.      structs        = new FastVector<String                   >(0);
            this.      functions      = new FastVector<String                   >(0);
            this.      uniformDecls   = new FastVector<String                   >(0);
            this.      attributeDecls = new FastVector<String                   >(0);
            this.      declarations   = new FastVector<String                   >(0);

            this.resolved = false;
        }

        /**
         * Appends in a fixed order: plain declarations, then attributes, uniforms and varyings.
         */
        protected final void addDeclarations(final FastVector<String> target)
        {
            target.addAll(this.declarations);
            target.addAll(this.attributeDecls);
            target.addAll(this.uniformDecls);
            target.addAll(this.varyings);
        }
        protected final void addBaseDeclarations(final FastVector<String> target)
        {
            target.addAll(this.declarations);
        }
    }

    /** GLSL declaration lines */
    public static final class ShaderDeclarations
    {
        /**
         * An arraySize of -1 marks a single variable; any other value is written as an array
         * length.
         */
        static abstract class VariableDecl
        {
            final ShaderType type;
            final String      varName;
            private String    precision;
            private int       arraySize;

            public VariableDecl(final ShaderType type, final String precision, final int arraySize, final String varName)
            {
                this.type      = type;
                this.precision = precision;
                this.arraySize = arraySize;
                this.varName   = varName;
            }

            public final int getLength()
            {
                // Gives 1 for a single variable, otherwise the declared array length.
                return (this.arraySize == -1) ? 1 : this.arraySize;
            }

            @Override
            public String toString()
            {
                // Example: precision "mediump", a type whose GLSL name is vec4, name "color" and
                // array size 4 give "mediump vec4 color[4];".
                return ""
                    + this.precision  + " "
                    + this.type.getGlslsType() + " "
                    + this.varName    + ((this.arraySize == -1) ? ";" : ("["+this.arraySize+"];"));
            }
        }

        /**
         * Attributes and varyings are always single variables, so arraySize is fixed at -1.
         */
        public static final class AttributeDecl extends VariableDecl
        {
            public AttributeDecl(final ShaderType type, final String precision, final String varName)
            {
                super(type, precision, -1, varName);
            }

            @Override
            public final String toString()
            {
                return "attribute " + super.toString();
            }
        }

        static final class VaryingDecl extends VariableDecl
        {
            public VaryingDecl(final ShaderType type, final String precision, final String varName)
            {
                super(type, precision, -1, varName);
            }

            @Override
            public final String toString()
            {
                return "varying " + super.toString();
            }
        }

        static final class UniformDecl extends VariableDecl
        {
            /**
             * Kept alongside the declaration; it plays no part in the text that toString produces.
             */
            final IValueCopy valueSource;

            public UniformDecl(final ShaderType type, final String precision, final int arraySize, final String varName, final IValueCopy valueSource)
            {
                super(type, precision, arraySize, varName);
                this.valueSource = valueSource;
            }

            @Override
            public final String toString()
            {
                return "uniform " + super.toString();
            }
        }

        static final class DefineDecl
        {
            final String name;
            private String value;

            public DefineDecl(final String name, final String value)
            {
                this.name  = name;
                this.value = value;
            }

            @Override
            public final String toString()
            {
                // A null or empty value is left out: name FOO with value 1 gives "#define FOO 1",
                // and with no value gives "#define FOO".
                return "#define " + this.name + (((this.value == null) || this.value.equals("")) ? ("") : (" " + this.value));
            }
        }
    }

    static final class ShaderUnit extends ShaderBlock
    {
        public ShaderUnit(String name)
        {
            super(name);
        }
    }
    
    /** Block with an additional list of entries */
    static final class FunctionBlock extends ShaderBlock
    {
        /**
         * Extra list that only function blocks have; the collect methods never read it.
         */
        public final FastVector<String> entries;

        public FunctionBlock(String name)
        {
            super(name);

            entries      = new FastVector<String>(0);
        }
    }

    // ------------------ derived graph structures

    /**
     * Tree node referencing a function block, a unit block and guarded child nodes.
     */
    static class ShaderNode
    {
        public  String                               name;
        /**
         * Position used by getMask; 0 contributes no bit.
         */
        protected int                                order;
        public FunctionBlock                         function;
        public ShaderUnit                            unit;
        public final FastVector<GuardedShaderNode> children;

        public ShaderNode()
        {
            this(new FastVector<GuardedShaderNode>(0));
        }

        /**
         * Lets GuardedShaderNode pass null children; the overridden methods never iterate them.
         */
        private ShaderNode(final FastVector<GuardedShaderNode> children)
        {
            this.name     = null;
            this.order    = 0;
            this.function = null;
            this.unit     = null;
            this.children = children;
        }

        /**
         * Clears the resolved flags on this node's blocks and on every child's blocks, so a later
         * forced collect stops again at blocks not yet resolved.
         */
        public void reset()
        {
            if (this.children != null)
                for (final GuardedShaderNode node : this.children)
                    node.reset();
            if (this.function != null)
                this.function.resolved = false;
            if (this.unit     != null)
                this.unit    .resolved = false;
        }

        @Override
        public final String toString()
        {
            return this.name;
        }

        /**
         * Collects the declarations of this node and its children.<br/>
         * With <tt>force</tt> set, collection stops at an unresolved block.
         */
        protected void                               collect (final FastVector<String> target, final boolean active, final boolean force)
        {
            // In active mode the function block gives all of its declarations and the unit gives
            // only its base ones; in inactive mode the roles swap. An early return under force
            // also skips all children, and lines already added stay in the target.
            if (active)
            {
                if (force && this.function != null && !this.function.resolved)
                    return;
                if (this.function != null)
                    this.function.addDeclarations(target);
                if (this.unit     != null)
                    this.unit.addBaseDeclarations(target);
            }
            else
            {
                if (this.function != null)
                    this.function.addBaseDeclarations(target);
                if (this.unit     != null)
                {
                    if (force && !this.unit.resolved)
                        return;
                    this.unit.addDeclarations(target);
                }
            }
            // Children are visited in list order with the same flags, so their lines follow this
            // node's lines.
            for (final GuardedShaderNode node:this.children)
                node                          .collect (target, active, force);
        }

        /**
         * Collects the base declarations of this node and its children.
         */
        protected void                               collectAll (final FastVector<String> target)
        {
            // Ignores the resolved flags and copies only plain declarations from both blocks, then
            // recurses into the children.
            if (this  .function != null)                 this.  function          .addBaseDeclarations (target);
            if (this  .unit     != null)                 this.  unit              .addBaseDeclarations (target);
            for (final GuardedShaderNode node:this.children)
                node                          .collectAll (target);
        }
    }
    
    /**
     * Child node without children whose blocks are only collected when flagged as used.
     */
    static final class GuardedShaderNode extends ShaderNode
    {
        /**
         * Set elsewhere when a block is used and cleared by reset; a block whose flag is unset
         * adds nothing to the target.
         */
        protected volatile boolean functionUsed,
                                   unitUsed;

        public GuardedShaderNode()
        {
            // Null children are safe only because collect and collectAll are overridden here and
            // reset checks for null.
            super(null);
        }
        @Override
        public final void reset()
        {
            super.reset();
            this.functionUsed = false;
            this.unitUsed     = false;
        }
        @Override
        protected final void collect (final FastVector<String> target, final boolean active, final boolean force)
        {
            if (active)
            {
                // Under force in active mode the function's resolved flag is checked even when
                // functionUsed is false, so a function block must be set before such a collect.
                if (force && !this.function.resolved)
                    return;
                if (this.functionUsed)
                    this.function.addDeclarations(target);
                if (this.unitUsed)
                    this.unit.addBaseDeclarations(target);
            }
            else
            {
                if (this.functionUsed)
                    this.function.addBaseDeclarations(target);
                if (this.unitUsed)
                {
                    if (force && !this.unit.resolved)
                        return;
                    this.unit.addDeclarations(target);
                }
            }
        }
        @Override
        protected final void collectAll (final FastVector<String> target)
        {
            // Unlike collect, no resolution check is made; only the used blocks contribute their
            // plain declarations.
            if (this.functionUsed)                          this.function          .addBaseDeclarations (target);
            if (this.unitUsed)                              this.unit              .addBaseDeclarations (target);
        }
    }
}
