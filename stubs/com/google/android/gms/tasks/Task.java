// Stand-in (not the real library) for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks),
// as returned by the Play In-App Review and ML Kit stand-ins: an already finished task. Listeners run at once on
// the calling thread. Only the members this project calls, plus a constructor for the stand-ins.
package com.google.android.gms.tasks;

public class Task<TResult> {
  private final TResult result;
  private final Exception exception;

  /** A finished task: successful when exception is null. */
  public Task(TResult result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public boolean isSuccessful() {
    return exception == null;
  }

  public TResult getResult() {
    return result;
  }

  public Exception getException() {
    return exception;
  }

  public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    listener.onComplete(this);
    return this;
  }

  public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
    if (exception == null) listener.onSuccess(result);
    return this;
  }

  public Task<TResult> addOnFailureListener(OnFailureListener listener) {
    if (exception != null) listener.onFailure(exception);
    return this;
  }
}
