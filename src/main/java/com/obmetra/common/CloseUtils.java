package com.obmetra.common;

import java.io.Closeable;

public class CloseUtils
{
    /**
     * Closes quietly: null is ignored and a failure to close is swallowed.
     */
    public static void close(Closeable closeable)
    {
        if (closeable == null)
            return;
        try
        {
            closeable.close();
        }
        catch (Exception e)
        {
        }
    }
}
