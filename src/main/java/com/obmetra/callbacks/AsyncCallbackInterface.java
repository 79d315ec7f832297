package com.obmetra.callbacks;

/**
 * Receives the outcome of an operation: its result, or what made it fail.
 */
public interface AsyncCallbackInterface<T>
{
    void notifySuccess(T result);

    void notifyFailure(Throwable t);
}
