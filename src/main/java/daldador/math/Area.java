/*
 * A rectangle with integer position and size that reuses Viewport's fields and set method. It adds
 * copy construction, cloning and field-by-field equality, so areas can be duplicated, compared and
 * serialized.
 */
package daldador.math;

import java.io.Serializable;

import daldador.camera.Viewport;

public final class Area extends Viewport implements Serializable, Cloneable
{
	private static final long serialVersionUID = 65795;

	public Area()
    {
		this(0, 0, 0, 0);
    }

	/**
	 * Reads position and size through v's getters and stores them with set.
	 */
	public Area(Viewport v)
    {
        set(v.getX(), v.getY(), v.getWidth(), v.getHeight());
    }

	public Area(int x, int y, int width, int height)
    {
        set(x, y, width, height);
    }

	public final Area clone()
    {
        return new Area(this.x, this.y, this.width, this.height);
    }

	public final boolean equals(Object obj)
    {
		if(this == obj) return true;
		else if(obj != null && getClass() == obj.getClass())
		{
			Area other = (Area)obj;
			if(other.x == this.x && other.y == this.y && other.width == this.width && other.height == this.height) return true;
            else return false;
		}
		else return false;
	}
}
