/*
 * Holds eight box and eight sphere references in public fields that callers set directly, with
 * three methods that null out fixed groups of them.
 */
package app.render;

import daldador.visibility.BoundingBox;
import daldador.visibility.BoundingSphere;

/**
 * Holder of bounding volumes.
 */
public final class BoundingVolumeHolder
{
	public BoundingBox boxA, boxB, boxC, boxD, boxE, boxF, boxG, boxH;
    public BoundingSphere sphereA, sphereB, sphereC, sphereD, sphereE, sphereF, sphereG, sphereH;

    public final void clearAll()
    {
    	boxA = boxB = boxC = boxD = boxE = boxF = boxG = boxH = null;
    	sphereA = sphereB = sphereC = sphereD = sphereE = sphereF = sphereG = sphereH = null;
    }
    public final void clearFirstHalf()
    {
    	boxA = boxB = boxC = boxD = null;
    	sphereA = sphereB = sphereC = sphereD = null;
    }
    public final void clearSelected()
    {
    	// Only C and D overlap with clearFirstHalf, so A, B, E and F stay set here.
    	boxC = boxD = boxG = boxH = null;
    	sphereC = sphereD = sphereG = sphereH = null;
    }
}
