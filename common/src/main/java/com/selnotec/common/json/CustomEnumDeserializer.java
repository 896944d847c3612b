/*
 * Deserializes enum properties by choosing a reader for each property when Jackson asks for a
 * contextual deserializer; the plain deserialize method is never meant to run. createContextual
 * takes the property's declared type, unwraps a collection or array to its element type, and
 * returns one of three nested readers: IntEnum constants are matched on their integer value,
 * StringEnum constants on their string value, and any other enum on its constant name. Each reader
 * reads one JSON scalar, scans the enum constants in declaration order, and throws
 * JsonSerializerException when nothing matches.
 */
package com.selnotec.common.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.selnotec.common.type.enums.IntEnum;
import com.selnotec.common.type.enums.StringEnum;

import java.io.IOException;
import java.util.Collection;

/**
 * Custom enumeration deserializer for SelnoTec custom enumerations.
 */
@SuppressWarnings({"unchecked"})
public class CustomEnumDeserializer<T extends Enum<T>> extends JsonDeserializer<T> implements ContextualDeserializer {
    /**
     * Handles the deserialization of SelnoTec custom enumeration types.
     * <p/>
     * This deserialize() method is never called, because contextual deserializers are used instead.
     * This method should never be called.
     *
     * @return Never.
     * @throws JsonSerializerException Always.
     */
    @Override
    public T deserialize(JsonParser jp, DeserializationContext ctxt) {
        throw new JsonSerializerException("Either of the contextual enum deserializators should be used.");
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        // Starts from the property's declared raw class; for a field declared as Color this is
        // Color itself.
        Class<?> propertyType = property.getType().getRawClass();

        // if the property type is a collection of instances of enum, then we need to deserialize
        // the individual items and handle them one by one
        if (Collection.class.isAssignableFrom(propertyType)) {
            // For a field declared as List<Color>, the content type is Color, so the reader
            // returned below handles one element value rather than the container.
            propertyType = property.getType().getContentType().getRawClass();
        }

        // if the property type is an array of enums, then do the same
        if (propertyType.isArray()) {
            // For a field declared as Color[], the content type is again Color.
            propertyType = property.getType().getContentType().getRawClass();
        }

        // The order of checks matters: an enum implementing both IntEnum and StringEnum is read as
        // IntEnum, and the plain Enum test must come last because every custom enum also passes
        // it.
        if (IntEnum.class.isAssignableFrom(propertyType)) {
            return new IntEnumDeserializer(propertyType);
        }
        else if (StringEnum.class.isAssignableFrom(propertyType)) {
            return new StringEnumDeserializer(propertyType);
        }
        else if (Enum.class.isAssignableFrom(propertyType)) {
            return new EnumDeserializer(propertyType);
        }
        else {
            // Reached for any non-enum element type, such as a String field.
            throw new JsonSerializerException("Unexpected property type: " + propertyType.getName());
        }
    }

    // Keeps the concrete enum class so its constants can be listed at read time; createContextual
    // builds a new instance for each property it resolves.
    private static class IntEnumDeserializer<T extends IntEnum> extends JsonDeserializer<T> {
        private Class<T> enumType;

        private IntEnumDeserializer(Class<T> enumType) {
            this.enumType = enumType;
        }

        @Override
        public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Matching below uses equals, so getValue must return an object equal to this Integer;
            // a JSON 2 matches only a constant whose value is 2.
            Integer value = p.readValueAs(Integer.class);

            // Linear scan in declaration order, so if two constants share a value the first one
            // declared always wins.
            for (final T item : enumType.getEnumConstants()) {
                if (item.getValue().equals(value)) {
                    return item;
                }
            }

            throw new JsonSerializerException("No item with value: " + value + " defined in enum: " + enumType.getName());
        }
    }

    private static class StringEnumDeserializer<T extends StringEnum> extends JsonDeserializer<T> {
        private Class<T> enumType;

        private StringEnumDeserializer(Class<T> enumType) {
            this.enumType = enumType;
        }

        @Override
        public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Comparison is exact and case-sensitive; "a" does not match a constant whose value is
            // "A".
            String value = p.readValueAs(String.class);

            for (final T item : enumType.getEnumConstants()) {
                if (item.getValue().equals(value)) {
                    return item;
                }
            }

            throw new JsonSerializerException("No item with value: " + value + " defined in enum: " + enumType.getName());
        }
    }

    private static class EnumDeserializer<T extends Enum<?>> extends JsonDeserializer<T> {
        private Class<T> enumType;

        private EnumDeserializer(Class<T> enumType) {
            this.enumType = enumType;
        }

        @Override
        public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            String value = p.readValueAs(String.class);

            for (final T item : enumType.getEnumConstants()) {
                // Matches the constant name exactly, so "RED" resolves to RED, while "red", or a
                // JSON null (read as null), reaches the exception.
                if (item.name().equals(value)) {
                    return item;
                }
            }

            throw new JsonSerializerException("No item with value: " + value + " defined in enum: " + enumType.getName());
        }
    }
}
