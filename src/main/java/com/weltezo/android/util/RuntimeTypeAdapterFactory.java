/*
 * Builds one Gson adapter for exactly the base class that hands each object to the plain adapter
 * of a registered subclass. The registration methods fill two label maps. create copies them into
 * per-adapter delegate tables, so anything registered after Gson has asked for the adapter is not
 * seen by it. Reading parses the whole value into a tree, picks a delegate by the tree's type
 * field and passes the tree on. Writing picks the delegate by the value's exact class and puts the
 * label in front of the delegate's fields.
 */
package com.weltezo.android.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a JSON object as the subclass of T whose label is in its type field. Several labels may
 * map to one subclass. A missing or unregistered label gives the unknown type when one is
 * registered, else T itself. With maintainType the type field stays in the object both ways (the
 * classes carry it as a field); without it the field is taken out on read and added on write.
 */
public class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private final Class<?> baseType;
    private final String typeFieldName;
    private final boolean maintainType;
    /**
     * Keeps insertion order; registering a label again points it at the newer class.
     */
    private final Map<String, Class<?>> labelToSubtype = new LinkedHashMap<>();
    /**
     * Only the first label given to a class is kept here, and it is the one written: Circle
     * registered as "circle" and then "round" reads both labels but writes "circle".
     */
    private final Map<Class<?>, String> subtypeToLabel = new HashMap<>();
    private Class<?> unknownType;

    protected RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName, boolean maintainType) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
        this.maintainType = maintainType;
    }

    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        labelToSubtype.put(label, type);
        if (!subtypeToLabel.containsKey(type)) {
            subtypeToLabel.put(type, label);
        }
        return this;
    }

    public RuntimeTypeAdapterFactory<T> registerUnknownType(Class<? extends T> type) {
        unknownType = type;
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Raw classes are compared by identity, so this factory gives no adapter for a subclass of
        // the base type or for any other class.
        if (type.getRawType() != baseType) {
            return null;
        }
        final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new HashMap<>();
        for (Map.Entry<String, Class<?>> entry : labelToSubtype.entrySet()) {
            TypeAdapter<?> delegate = subtypeToDelegate.get(entry.getValue());
            if (delegate == null) {
                // getDelegateAdapter skips this factory, so the subtype's adapter is Gson's own
                // and does not dispatch back here; each class gets one delegate, shared by all its
                // labels.
                delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
                subtypeToDelegate.put(entry.getValue(), delegate);
            }
            labelToDelegate.put(entry.getKey(), delegate);
        }
        final Class<?> fallbackType = unknownType != null ? unknownType : baseType;
        final TypeAdapter<?> fallbackDelegate = subtypeToDelegate.containsKey(fallbackType)
                ? subtypeToDelegate.get(fallbackType)
                : gson.getDelegateAdapter(this, TypeToken.get(fallbackType));
        // The fallback class gets a write delegate too, so its instances can be written; if it has
        // no registered label they are written without a type field.
        if (!subtypeToDelegate.containsKey(fallbackType)) {
            subtypeToDelegate.put(fallbackType, fallbackDelegate);
        }

        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                JsonElement jsonElement = Streams.parse(in);
                if (jsonElement.isJsonNull()) {
                    return null;
                }
                JsonElement labelElement = maintainType
                        ? jsonElement.getAsJsonObject().get(typeFieldName)
                        : jsonElement.getAsJsonObject().remove(typeFieldName);
                TypeAdapter<?> delegate = null;
                if (labelElement != null && !labelElement.isJsonNull()) {
                    // The label is matched as a string, so a numeric label 3 matches "3".
                    delegate = labelToDelegate.get(labelElement.getAsString());
                }
                if (delegate == null) {
                    delegate = fallbackDelegate;
                }
                @SuppressWarnings("unchecked")
                R result = (R) delegate.fromJsonTree(jsonElement);
                return result;
            }

            @Override
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Class<?> srcType = value.getClass();
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(srcType);
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + srcType.getName()
                            + "; did you forget to register a subtype?");
                }
                JsonObject jsonObject = delegate.toJsonTree(value).getAsJsonObject();
                String label = subtypeToLabel.get(srcType);
                if (maintainType || label == null) {
                    Streams.write(jsonObject, out);
                    return;
                }
                // The type field goes first in a new object, followed by the delegate's fields in
                // their order, so {"r":2} is written as {"type":"circle","r":2}.
                JsonObject clone = new JsonObject();
                clone.add(typeFieldName, new JsonPrimitive(label));
                for (Map.Entry<String, JsonElement> e : jsonObject.entrySet()) {
                    clone.add(e.getKey(), e.getValue());
                }
                Streams.write(clone, out);
            }
        };
    }
}
