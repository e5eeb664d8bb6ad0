/*
 * Keeps a viewer's position, rotation and speed, and hands them out through objects the caller
 * supplies. getTransform, getMatrix and lookAt each build a pose from the same rotation and
 * position, so a setter call shows up in all three. The bounding volume given to the constructor
 * is returned whatever id is asked for, and setting a matrix directly is refused.
 */
package daldador.camera.impl;

import daldador.math.Mat4x4;
import daldador.math.Quat;
import daldador.math.Transform;
import daldador.math.Vec3;
import daldador.visibility.IBoundingVolume;

public class Viewer implements IMovable
{
    private final IBoundingVolume boundingVolume;

    private final Vec3 position = new Vec3();
    private final Quat rotation = new Quat();
    private final Vec3 speed = new Vec3();

    /**
     * Allocated on the first lookAt call and then reused, so later calls overwrite the same
     * matrix.
     */
    private Mat4x4 lookAtMatrix = null;

    public Viewer(IBoundingVolume boundingVolume)
    {
        this.boundingVolume = boundingVolume;
    }

    /**
     * The id is ignored; one shared volume serves every request.
     */
    @Override
    public IBoundingVolume getBoundingVolume(int id)
    {
        return boundingVolume;
    }

    public void update(long time)
    {
    }

    @Override
    public Transform getTransform(Transform transform)
    {
        // Resetting first keeps state left in a reused transform from carrying over into the
        // result.
        transform.setIdentity();
        transform.setPosition(position);
        transform.setRotation(rotation);
        return transform;
    }

    @Override
    public Vec3 getPosition(Vec3 vector)
    {
        return vector.set(position);
    }

    @Override
    public void setPosition(Vec3 vector)
    {
        position.set(vector);
    }

    @Override
    public Vec3 getSpeed(Vec3 vector)
    {
        return vector.set(speed);
    }

    @Override
    public void setSpeed(Vec3 vector)
    {
        speed.set(vector);
    }

    @Override
    public Quat getRotation(Quat quat)
    {
        return quat.set(rotation);
    }

    @Override
    public void setRotation(Quat quat)
    {
        rotation.set(quat);
    }

    @Override
    public void setMatrix(Mat4x4 matrix)
    {
        // Only position and rotation are stored, so a full matrix cannot be taken in.
        throw new UnsupportedOperationException();
    }

    @Override
    public Mat4x4 getMatrix(Mat4x4 matrix)
    {
        rotation.getMatrix(matrix);
        // The matrix is translated by the negated position: a viewer at (1, 2, 3) gives a
        // translation of (-1, -2, -3). Cloning leaves the stored position unchanged.
        return matrix.translateLocal(position.clone().multiply(-1.0f));
    }

    public Mat4x4 lookAt()
    {
        if(lookAtMatrix == null)
        {
            lookAtMatrix = new Mat4x4();
        }

        return lookAtMatrix.lookAt(rotation, position);
    }
}
