/*
 * Holds a mutable integer width and height with value equality, in the same shape as the integer
 * point type: fluent setters and in-place adders that return this for chaining. The fields are
 * protected, but the class is final, so only code in this package can reach them directly.
 */
package daldador.math;

import java.io.Serializable;

public final class Size implements Serializable
{	
	private static final long serialVersionUID = 65795L;
	
	//********************************************************
	//***                                                  ***
	//***                        FIELDS                    ***
	//***                                                  ***
	//********************************************************
	
    protected int width;
    protected int height;
    
    //********************************************************
	//***                                                  ***
	//***                     CONSTRUCTOR                  ***
	//***                                                  ***
	//********************************************************
	
    public Size()
    {
        this(0, 0);
    }
    
    public Size(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    //********************************************************
	//***                                                  ***
	//***                       METHODS                    ***
	//***                                                  ***
	//********************************************************

    @Override
    public final Size clone()
    {
        Size copy;
        copy = new Size(width, height);

        return copy;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        // The class is final, so the getClass check matches only another Size; a null argument or
        // an object of any other type gives false.
        if (obj != null && getClass() == obj.getClass())
        {
        	Size size;
            size = (Size) obj;
            if (size.width == width && size.height == height)
            {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final String toString()
    {
    	String str = new StringBuilder("Size(")
                .append(width).append(", ")
                .append(height).append(")").toString();

        return str;
    }

    @Override
    public final int hashCode()
    {
    	long l;
        int h;

        // Same fold as the point hash: for width 10 and height 20, l = 31*(31 + 10) + 20 = 1291,
        // the high half is zero, and the hash is 1291.
        l = 1;
        l = 31 * l + (width);
        l = 31 * l + (height);
        h = (int) ((l >> 32) ^ l);

        return h;
    }
    
    //********************************************************
	//***                                                  ***
	//***                  GETTERS / SETTERS               ***
	//***                                                  ***
	//********************************************************
    
    public final Size set(Size size)
    {
        this.width = size.width;
        this.height = size.height;
        return this;
    }
    
    public final Size set(int width, int height)
    {
        this.width = width;
        this.height = height;
        return this;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int getHeight()
    {
        return height;
    }

    /**
     * Each setter changes one dimension and leaves the other as it was, and returns this so calls
     * can be chained, for example new Size().setWidth(4).setHeight(3).
     */
    public final Size setWidth(int width)
    {
        this.width = width;
        return this;
    }

    public final Size setHeight(int height)
    {
    	this.height = height;
    	return this;
    }
    
    public final Size add(Size size)
    {
    	width += size.width;
    	height += size.height;
    	return this;
    }
    
    /**
     * The deltas may be negative to shrink the size, and nothing here stops the width or height
     * from going below zero.
     */
    public final Size add(int deltaWidth, int deltaHeight)
    {
    	width += deltaWidth;
    	height += deltaHeight;
    	return this;
    }
}
