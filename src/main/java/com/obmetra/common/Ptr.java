package com.obmetra.common;

/**
 * Holder for a value that a callback fills in.
 */
public class Ptr<T>
{
    private T _value;

    public void set(T value)
    {
        _value = value;
    }

    public T get()
    {
        return _value;
    }

    public void clear()
    {
        _value = null;
    }
}
