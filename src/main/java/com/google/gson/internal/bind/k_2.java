package com.google.gson.internal.bind;

import com.google.gson.e_2;
import com.google.gson.t_2;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Wraps the adapter for the declared type. Reads always go to the delegate; writes may switch to
 * the adapter for the value's runtime class.
 */
final class k_2 extends t_2 {
  private final e_2 gson;
  private final t_2 delegate;
  private final Type type;

  k_2(
      e_2 gson,
      t_2 delegate,
      Type type
  ) {
    this.gson = gson;
    this.delegate = delegate;
    this.type = type;
  }

  private static Type moreSpecificType(
      Type type,
      Object value
  ) {
    // Only a Class or TypeVariable declared type is replaced, and only by a non-null value's
    // class. Parameterized and array types stay as declared.
    return value != null && (type instanceof Class || type instanceof TypeVariable<?>) ?
        value.getClass() : type;
  }

  private static boolean isReflective(t_2 adapter) {
    // Unwraps chained j_2 adapters. The loop stops when e() returns the adapter itself, which
    // would otherwise loop forever.
    while (adapter instanceof j_2) {
      t_2 delegate = ((j_2) adapter).e();
      if (delegate == adapter) {
        break;
      }
      adapter = delegate;
    }
    return adapter instanceof i_2.c_2;
  }

  @Override
  public Object b(O1.a_2 in) throws IOException {
    return delegate.b(in);
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void d(O1.c_2 out, Object value) throws IOException {
    t_2 chosen = delegate;
    Type runtimeType = moreSpecificType(type, value);
    // When the value's class is the declared Class itself, the same object comes back, so no
    // lookup happens.
    if (runtimeType != type) {
      t_2 runtimeTypeAdapter = gson.k(com.google.gson.reflect.a_2.b(runtimeType));
      if (runtimeTypeAdapter instanceof i_2.c_2 && !isReflective(delegate)) {
        // The runtime type's adapter is reflective while the declared one is not:
        // keep the declared adapter.
      } else {
        chosen = runtimeTypeAdapter;
      }
    }
    chosen.d(out, value);
  }
}
