// Stand-in (not the real library) for React Native's com.facebook.react.bridge.Promise: only the members this
// project calls. The host (a JS-side example runner) implements it to print each result or rejection.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable throwable);
}
