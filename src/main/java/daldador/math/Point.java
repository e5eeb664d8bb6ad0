/*
 * Holds a mutable pair of integer coordinates that compares and hashes by value, so two points
 * with equal x and y are interchangeable as map keys. The arithmetic methods change this instance
 * in place and return it, so calls can be chained, for example p.set(a).add(b).subtract(c). The
 * two-argument add and subtract overwrite both fields from their operands rather than
 * accumulating.
 */
package daldador.math;

import java.io.Serializable;

public class Point implements Serializable
{	
	private static final long serialVersionUID = 65795L;
	
	//********************************************************
	//***                                                  ***
	//***                       FIELDS                     ***
	//***                                                  ***
	//********************************************************
	
    private int x;
    private int y;
    
    //********************************************************
	//***                                                  ***
	//***                     CONSTRUCTOR                  ***
	//***                                                  ***
	//********************************************************
	
    public Point()
    {
        this(0, 0);
    }
    
    public Point(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    //********************************************************
	//***                                                  ***
	//***                       METHODS                    ***
	//***                                                  ***
	//********************************************************

    @Override
    public final Point clone()
    {
        Point copy;
        copy = new Point(x, y);

        return copy;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        // Comparing exact classes means an instance of a subclass never equals a plain Point, even
        // with the same coordinates.
        if (obj != null && getClass() == obj.getClass())
        {
        	Point point;
            point = (Point) obj;

            if (point.x == x && point.y == y)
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
    	String str = new StringBuilder("Point(")
                .append(x).append(", ")
                .append(y).append(")").toString();

        return str;
    }

    @Override
    public final int hashCode()
    {
    	long l;
        int h;

        // Builds 31*(31*1 + x) + y in a long and then folds the high 32 bits into the low ones;
        // for x=1, y=2 this gives 961 + 31 + 2 = 994, the high half is zero, and the hash is 994.
        l = 1;
        l = 31 * l + (x);
        l = 31 * l + (y);
        h = (int) ((l >> 32) ^ l);

        return h;
    }
    
    //********************************************************
	//***                                                  ***
	//***                  GETTERS / SETTERS               ***
	//***                                                  ***
	//********************************************************
    
    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }
    
    public final Point setZero()
    {
        x = 0;
        y = 0;
        return this;
    }

    public final Point set(int newX, int newY)
    {
        x = newX;
        y = newY;
        return this;
    }
    
    public final Point set(Point point)
    {
        x = point.x;
        y = point.y;
        return this;
    }
    
    public final Point add(Point right)
    {
        x += right.x;
        y += right.y;
        return this;
    }

    /**
     * Either operand may be this instance, because both sums are read from the operands before
     * each field is written.
     */
    public final Point add(Point left, Point right)
    {
        x = left.x + right.x;
        y = left.y + right.y;
        return this;
    }

    public final Point subtract(Point right)
    {
        x -= right.x;
        y -= right.y;
        return this;
    }

    public final Point subtract(Point left, Point right)
    {
        x = left.x - right.x;
        y = left.y - right.y;
        return this;
    }

    public final float magnitude()
    {
        // The square root is taken once on the integer sum from magnitudeSqr, so (3, 4) gives
        // sqrt(25) = 5.0.
        return MathFunc.sqrt(magnitudeSqr());
    }

    public final int magnitudeSqr()
    {
        return (x * x) + (y * y);
    }

    public final float distance(Point point)
    {
        // Each difference is still computed in int, but it is cast to float before squaring, so
        // the squares and their sum are computed in float.
        float dX = (float) (x - point.x);
    	float dY = (float) (y - point.y);
        return MathFunc.sqrt(dX * dX + dY * dY);
    }
}
