/*
 * Declares an object that can be placed and moved in the world: its position, rotation, matrix
 * form and speed can each be read and written, and it is also transformable and boundable.
 */
package daldador.camera.impl;

import daldador.math.ITransformable;
import daldador.math.Mat4x4;
import daldador.math.Quat;
import daldador.math.Vec3;
import daldador.visibility.IBoundable;

public interface IMovable extends ITransformable, IBoundable
{
    Vec3 getPosition(Vec3 position);
    void setPosition(Vec3 position);

    Quat getRotation(Quat rotation);
    void setRotation(Quat rotation);

    Mat4x4 getMatrix(Mat4x4 matrix);
    void setMatrix(Mat4x4 matrix);

    Vec3 getSpeed(Vec3 speed);
    void setSpeed(Vec3 speed);
}
