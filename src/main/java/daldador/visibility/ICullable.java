/*
 * Adds a visibility query and a settable culled flag to a boundable object.
 */
package daldador.visibility;

public interface ICullable extends IBoundable
{
    public boolean isVisible();
    public boolean isCulled();
    public void setCulled(boolean isCulled);
}
