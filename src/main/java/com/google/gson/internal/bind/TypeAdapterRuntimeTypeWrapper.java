/*
 * Wraps a type adapter so that writing can switch to the adapter for a value's runtime class,
 * while reading always uses the declared adapter. write derives a runtime type and, when it
 * differs from the declared one, asks Gson for its adapter. It keeps the declared adapter only
 * when the runtime adapter is reflective and the unwrapped declared one is not.
 */
package com.google.gson.internal.bind;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

final class TypeAdapterRuntimeTypeWrapper extends TypeAdapter {
  private final Gson gson;
  private final TypeAdapter delegate;
  private final Type type;

  TypeAdapterRuntimeTypeWrapper(
      Gson gson,
      TypeAdapter delegate,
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
    // Only a Class or TypeVariable is swapped, because a parameterized type such as List<String>
    // would lose its type arguments through getClass(). A declared Integer with value 5 yields the
    // same Integer.class object, so write's identity check keeps the delegate.
    return value != null && (type instanceof Class || type instanceof TypeVariable<?>) ?
        value.getClass() : type;
  }

  private static boolean isReflective(TypeAdapter adapter) {
    // Unwraps chained serialization-delegating adapters. The loop stops when
    // getSerializationDelegate() returns the adapter itself, which
    // would otherwise loop forever.
    while (adapter instanceof SerializationDelegatingTypeAdapter) {
      TypeAdapter delegate = ((SerializationDelegatingTypeAdapter) adapter).getSerializationDelegate();
      if (delegate == adapter) {
        break;
      }
      adapter = delegate;
    }
    return adapter instanceof ReflectiveTypeAdapterFactory.Adapter;
  }

  @Override
  public Object read(com.google.gson.stream.JsonReader in) throws IOException {
    return delegate.read(in);
  }

  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void write(com.google.gson.stream.JsonWriter out, Object value) throws IOException {
    TypeAdapter chosen = delegate;
    Type runtimeType = moreSpecificType(type, value);
    if (runtimeType != type) {
      TypeAdapter runtimeTypeAdapter = gson.getAdapter(com.google.gson.reflect.TypeToken.get(runtimeType));
      // Example: if declared Base has a custom adapter and the value is a Sub with only a
      // reflective one, the custom adapter stays. If Sub had its own custom adapter, that one
      // would be chosen.
      if (runtimeTypeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter && !isReflective(delegate)) {
        // The runtime type's adapter is reflective while the declared one is not:
        // keep the declared adapter.
      } else {
        chosen = runtimeTypeAdapter;
      }
    }
    chosen.write(out, value);
  }
}
