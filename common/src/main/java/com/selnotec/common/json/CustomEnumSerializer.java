/*
 * Writes an enum as a JSON number for IntEnum, as its string value for StringEnum, or as its
 * constant name for any other enum, mirroring how CustomEnumDeserializer reads them back.
 */
package com.selnotec.common.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.selnotec.common.type.enums.IntEnum;
import com.selnotec.common.type.enums.StringEnum;

import java.io.IOException;

/**
 * Custom enumeration serializer for SelnoTec custom enumerations.
 */
public class CustomEnumSerializer<T extends Enum<T>> extends com.fasterxml.jackson.databind.JsonSerializer<T> {
    @Override
    public void serialize(T value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // Uses the runtime class, so the choice follows the actual constant's type, not the
        // declared property type.
        Class<?> enumType = value.getClass();

        // IntEnum wins over StringEnum when an enum implements both, matching the order the
        // deserializer checks.
        if (IntEnum.class.isAssignableFrom(enumType)) {
            gen.writeNumber(((IntEnum) value).getValue());
        }
        else if (StringEnum.class.isAssignableFrom(enumType)) {
            gen.writeString(((StringEnum) value).getValue());
        }
        else if (Enum.class.isAssignableFrom(enumType)) {
            gen.writeString(value.name());
        }
        else {
            throw new JsonSerializerException("Unexpected type: " + enumType.getName() + " of value: " + value);
        }
    }
}
