/*
 * Generic mutable pair of two values, compared by their contents.
 */
package com.cytanex.android.util;

public class Duo<A, B>
{
    protected A mA;
    protected B mB;

    public Duo(A a, B b)
    {
        mA = a;
        mB = b;
    }

    public A getA()
    {
        return mA;
    }

    public void setA(A a)
    {
        mA = a;
    }

    public B getB()
    {
        return mB;
    }

    public void setB(B b)
    {
        mB = b;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof Duo<?, ?>)
        {
            Duo<?, ?> objToCompare = (Duo<?, ?>) obj;

            // Two Duos are equal when both parts are equal. Other objects fall back to Object's
            // identity check.
            return mA.equals(objToCompare.getA()) && mB.equals(objToCompare.getB());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        // Combines the part hashes as 31 times the first plus the second, with null counting as 0,
        // so hashes 2 and 5 give 67.
        return 31 * (mA == null ? 0 : mA.hashCode()) + (mB == null ? 0 : mB.hashCode());
    }
}
