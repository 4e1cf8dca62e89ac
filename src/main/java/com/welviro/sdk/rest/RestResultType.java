/*
 * Wraps a Jackson JavaType so requests can name plain classes, generic lists or raw JSON trees as
 * their answer type; the package-private constructors and getters keep building and reading the
 * type inside the rest package.
 */
package com.welviro.sdk.rest;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;

/**
 * The type a response body is read into.
 */
public class RestResultType<T> {

    private final JavaType type;

    RestResultType(JavaType type) {
        this.type = type;
    }

    RestResultType(Class<T> type) {
        this(TypeFactory.defaultInstance().constructType(type));
    }

    /**
     * A JSON array read into a list of the element class.
     */
    public static <E> RestResultType<List<E>> arrayMapping(Class<E> elementType) {
        return new RestResultType<>(TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, elementType));
    }

    /**
     * The body as a JSON tree.
     */
    public static RestResultType<JsonNode> rawJsonMapping() {
        return new RestResultType<>(JsonNode.class);
    }

    JavaType getJavaType() {
        return type;
    }

    boolean isVoid() {
        // Compares the raw class with Void, so DELETE requests built with Void.class report true.
        return type.getRawClass() == Void.class;
    }
}
