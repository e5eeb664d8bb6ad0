/*
 * Lists the writable properties of an object: every public one-argument setXxx method whose getXxx
 * or isXxx getter returns exactly the setter's parameter type, excluding numInputs and name. The
 * constructor does all the work. It sorts the public methods by name, so property indexes follow
 * alphabetical setter order, and keeps parallel arrays of names, getters and setters for the
 * indexed accessors and findSetter. AnimGraphParser uses findSetter to apply field tags.
 */
package app.render;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import daldador.util.FastVector;

public final class SetterIntrospector
    implements Comparator
{

    public SetterIntrospector(Object target)
    {
        this.target = target;
        FastVector setterNames = new FastVector();
        FastVector getterVector = new FastVector();
        FastVector setterVector = new FastVector();
        Class targetClass = target.getClass();
        Method allMethods[] = targetClass.getMethods();
        // The instance serves as its own Comparator, ordering by name only; findSetter returns the
        // first match, so among same-named setters that both qualify, the earlier one in this
        // order wins.
        Arrays.sort(allMethods, this);
        // Collect single-argument setters that have a matching getter of the same type
        for(int i = 0, count = allMethods.length; i < count; i++)
        {
            Method setter = allMethods[i];
            String setterName = setter.getName();
            if(!setterName.startsWith("set") || setterName.length() == 3 || setter.getParameterTypes().length != 1)
                continue;
            Method getter = null;
            try
            {
                getter = targetClass.getMethod((new StringBuilder("get")).append(setterName.substring(3)).toString());
            }
            catch(Throwable ignored) { }
            if(getter == null)
                try
                {
                    getter = targetClass.getMethod((new StringBuilder("is")).append(setterName.substring(3)).toString());
                }
                catch(Throwable ignored) { }
            // The types must match exactly: setSpeed(float) paired with a getSpeed returning Float
            // is skipped.
            if(getter == null || getter.getReturnType() != setter.getParameterTypes()[0])
                continue;
            // Example: setBlendTime becomes blendTime, with only the first letter after set
            // lowercased.
            String paramName = (new StringBuilder(String.valueOf(Character.toLowerCase(setterName.charAt(3))))).append(setterName.substring(4)).toString();
            if(paramName.equals("numInputs"))
                continue;
            if(paramName.equals("name"))
                continue;
            setterNames.add(paramName);
            getterVector.add(getter);
            setterVector.add(setter);
        }

        String names[] = new String[setterNames.size()];
        Method getterArray[] = new Method[setterNames.size()];
        Method setterArray[] = new Method[setterNames.size()];
        for(int i = 0; i < names.length; i++)
        {
            names[i] = (String)setterNames.get(i);
            getterArray[i] = (Method)getterVector.get(i);
            setterArray[i] = (Method)setterVector.get(i);
        }

        setters = setterArray;
        getters = getterArray;
        propertyNames = names;
    }

    public int getPropertyCount()
    {
        return propertyNames.length;
    }

    public String getPropertyName(int i)
    {
        return propertyNames[i];
    }

    /**
     * An index outside 0 to getPropertyCount() minus 1 throws ArrayIndexOutOfBoundsException.
     * Failures inside the getter call return null, the same result as a property that is null.
     */
    public Object getPropertyValue(int i)
    {
        Method getter = getters[i];
        try
        {
            Object value = getter.invoke(target);
            return value;
        }
        catch(Throwable ignored) { }
        return null;
    }

    /**
     * Linear search by exact, case-sensitive name. Returns null when nothing matches, which
     * includes name and numInputs.
     */
    public Method findSetter(String paramName)
    {
        for(int i = 0; i < propertyNames.length; i++)
            if(propertyNames[i].equals(paramName))
                return setters[i];

        return null;
    }

    @Override
    public int compare(Object first, Object second)
    {
        Method m1 = (Method)first;
        Method m2 = (Method)second;
        return m1.getName().compareTo(m2.getName());
    }

    private final Object target;
    private final String propertyNames[];
    private final Method getters[];
    private final Method setters[];
}
