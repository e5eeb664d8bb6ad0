/*
 * Declares a boundable surface that reports a height for a given position.
 */
package daldador.camera.impl;

import daldador.math.Vec3;
import daldador.visibility.IBoundable;

public interface ITerrain extends IBoundable
{
    float getHeight(Vec3 position);
}
