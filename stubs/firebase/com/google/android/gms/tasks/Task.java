/*
 * Stand-in for Play services' Task: here every task is already complete with its result, so a
 * success listener is called at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {
  private final T result;

  public Task(T result) { this.result = result; }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    listener.onSuccess(result);
    return this;
  }
}
