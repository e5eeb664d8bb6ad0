/*
 * A generic blend of two values of T at fraction t.
 */
package daldador.math;

public interface IInterpolable<T>
{
    public T interpolate(T a, T b, float t);
}
