/*
 * Handle to an asynchronous send; deref blocks until the result is ready.
 */
package com.aphyr.riemann.client;

public interface IPromise<T>
{
  /** Waits for the result and returns it. */
  T deref();
}
