package com.zenrelor.agent.sap.impl.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * After the SapConnector is built it may lack some JCo specific methods to support older release.
 * To avoid ClassNotFound/MethodNotFound, marshall the call via reflection or just skip it.
 * Fires a warning during creation.
 * Methods will be skipped at runtime.
 */
public interface SoftMethod<T> {

  /**
   * Attempt to locate a call of the method in the target class given its name and formal parameters.
   * The method is not directly bound to any instance of the class so that the same
   * invocation proxy can be used for all instances of T.
   * During invocation it's important to pass in a matching instance and all actual params.
   * Failure to meet expected types will lead to basic exceptions confusing missed instanceof target class and method involved.
   */
  static <T> SoftMethod<T> of(final Class<T> targetClass, final String methodName, final Class<?>... methodParamTypes) {
    // The warning is logged once per lookup, not per call.
    var logger = LoggerFactory.getLogger(SoftMethod.class);
    try {
      // Only methods declared on the class itself are found; inherited ones count as absent.
      // Non-public methods are found but fail on call with IllegalAccessException.
      var method = targetClass.getDeclaredMethod(methodName, methodParamTypes);
      return new RealInvocation<>(method);
    } catch (NoSuchMethodException e) {
      var methodLabel = targetClass.getName() + '#' + methodName;
      logger.warn("Method '{}' is absent. Invocations will be skipped.", methodLabel);
      // A skipped call returns null, so callers must tolerate null results.
      return new SkippedInvocation<>(methodLabel);
    }
  }

  public Object call(final T instance, final Object... args);

  class RealInvocation<T> implements SoftMethod<T> {

    private final Method method;

    private RealInvocation(final Method method) {
      this.method = method;
    }

    @Override
    public Object call(final T instance, final Object... args) {
      try {
        return method.invoke(instance, args);
      } catch (InvocationTargetException e) {
        // The method's own runtime exception is rethrown as is; checked exceptions and errors are
        // wrapped.
        if (e.getTargetException() instanceof RuntimeException targetException) {
          throw targetException;
        } else {
          throw new RuntimeException("Method invocation failed '%s'".formatted(this.method), e);
        }
      } catch (IllegalAccessException e) {
        throw new RuntimeException("Method invocation failed '%s'".formatted(this.method), e);
      }
    }

  }

  class SkippedInvocation<T> implements SoftMethod<T> {
    private static final Logger LOG = LoggerFactory.getLogger(SoftMethod.class);
    private final String methodLabel;

    private SkippedInvocation(final String methodLabel) {
      this.methodLabel = methodLabel;
    }

    @Override
    public Object call(final T instance, final Object... args) {
      // Logged only at trace level, so skipped calls are silent by default.
      LOG.trace("Skipped invocation of absent method '{}' on instance '{}'.", methodLabel, instance);
      return null;
    }
  }
}
