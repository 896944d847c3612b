package com.selnotec.common.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationIntrospector;
import com.selnotec.common.DateTimeUtils;
import com.selnotec.common.text.StringUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jackson-based JSON serializer/deserializer.
 *
 * @see JsonSerializer
 */
public class JacksonJsonSerializer implements JsonSerializer {
    private static final Logger log = LoggerFactory.getLogger(JacksonJsonSerializer.class);

    private ObjectMapper objectMapper;

    public JacksonJsonSerializer() {
        objectMapper = new ObjectMapper();

        // use getters of collections and maps as setters, do not auto-detect "is" getters
        objectMapper.configure(MapperFeature.USE_GETTERS_AS_SETTERS, true);
        // A boolean isX() method is not picked up as a property, so its value is left out of the
        // output unless annotated.
        objectMapper.configure(MapperFeature.AUTO_DETECT_IS_GETTERS, false);

        // indent output on serialization
        objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);

        // serialize Date's as textual representation, not as millis
        objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

        // do not fail the serialization of beans which do not have any getter defined
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        // only serialize non-null attributes in beans
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // combine Jackson and JAXB annotation introspectors
        AnnotationIntrospector primaryIntrospector = new JacksonAnnotationIntrospector();
        AnnotationIntrospector secondaryIntrospector = new JaxbAnnotationIntrospector(objectMapper.getTypeFactory());
        AnnotationIntrospector introspector = new AnnotationIntrospectorPair(primaryIntrospector, secondaryIntrospector);

        objectMapper.setAnnotationIntrospector(introspector);

        // Named after the runtime class, so a subclass's module carries the subclass name.
        SimpleModule module = new SimpleModule(getClass().getSimpleName(), Version.unknownVersion());

        registerCoreSerializers(module, objectMapper);
        // Custom serializers are added after the core ones, and the module keeps one entry per
        // type. A subclass registering a type already covered here therefore replaces the core
        // serializer. The same holds for the deserializers below.
        registerCustomSerializers(module, objectMapper);

        registerCoreDeserializers(module, objectMapper);
        registerCustomDeserializers(module, objectMapper);

        // Registered only after every serializer and deserializer is added. Jackson reads the
        // module contents at registration, so later additions to the module would have no effect.
        objectMapper.registerModule(module);
    }

    /**
     * Registers custom Jackson serializers used by the serializer. Does nothing by default.
     * Subclasses should override this method to register their own custom serializers.
     *
     * @param module       Module with custom serializers to register with.
     * @param objectMapper Object mapper to register custom serializers with.
     */
    protected void registerCustomSerializers(SimpleModule module, ObjectMapper objectMapper) {
    }

    /**
     * Registers core (built-in) Jackson serializers used by the serializer.
     *
     * @param module       Module with custom serializers to register with.
     * @param objectMapper Object mapper to register custom serializers with.
     */
    protected void registerCoreSerializers(SimpleModule module, ObjectMapper objectMapper) {
        // register date serializer
        module.addSerializer(Date.class, new com.fasterxml.jackson.databind.JsonSerializer<Date>() {
            @Override
            public void serialize(Date value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                // Both directions go through the DateTimeUtils dashed date form, so the value read
                // back holds only what that form carries.
                gen.writeString(DateTimeUtils.formatDashedDateYYYYMMDD(value));
            }
        });

        // register timestamp serializer
        module.addSerializer(Calendar.class, new com.fasterxml.jackson.databind.JsonSerializer<Calendar>() {
            @Override
            public void serialize(Calendar value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                // Writes the calendar's own time zone into the text. The Calendar deserializer
                // below does not restore it.
                gen.writeString(DateTimeUtils.formatTimestampIso8601(value.getTimeInMillis(), value.getTimeZone(), true, false));
            }
        });

        // register enumeration serializer
        module.addSerializer(Enum.class, new CustomEnumSerializer());

        // register JsonSnippet serializer
        module.addSerializer(JsonSnippet.class, new com.fasterxml.jackson.databind.JsonSerializer<JsonSnippet>() {
            @Override
            public void serialize(JsonSnippet value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                // A blank snippet is written as JSON null, because raw blank text would not be a
                // valid JSON value.
                if (StringUtils.isBlank(value.getSnippet())) {
                    gen.writeNull();
                }
                else {
                    // The snippet must parse as a JSON object, and anything else fails with
                    // JsonSerializerException. Parsing and writing it again gives it this mapper's
                    // indented form before it is embedded raw.
                    Map<String, Object> map = deserializeObject(value.getSnippet(), Map.class);
                    gen.writeRawValue(serializeObject(map));
                }
            }
        });
    }

    /**
     * Registers custom Jackson deserializers used by the serializer. Does nothing by default.
     * Subclasses should override this method to register their own custom deserializers.
     *
     * @param module       Module with custom deserializers to register with.
     * @param objectMapper Object mapper to register custom deserializers with.
     */
    protected void registerCustomDeserializers(SimpleModule module, ObjectMapper objectMapper) {
    }

    /**
     * Registers core (built-in) Jackson deserializers used by the serializer.
     *
     * @param module       Module with custom deserializers to register with.
     * @param objectMapper Object mapper to register custom deserializers with.
     */
    protected void registerCoreDeserializers(SimpleModule module, ObjectMapper objectMapper) {
        // register date deserializer
        module.addDeserializer(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                String value = p.readValueAs(String.class);

                try {
                    return DateTimeUtils.parseDashedDateYYYYMMDD(value);
                }
                catch (ParseException e) {
                    throw new JsonSerializerException("Error parsing Date value: " + value);
                }
            }
        });

        // register timestamp deserializer
        module.addDeserializer(Calendar.class, new JsonDeserializer<Calendar>() {
            @Override
            public Calendar deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                String value = p.readValueAs(String.class);

                try {
                    Date date = DateTimeUtils.parseTimestampIso8601(value);
                    // The parsed instant is kept, but it is placed in the JVM default time zone,
                    // so the zone given in the text is lost.
                    return DateTimeUtils.date2Calendar(date, TimeZone.getDefault());
                }
                catch (ParseException e) {
                    throw new JsonSerializerException("Error parsing Calendar value: " + value);
                }
            }
        });

        // register enumeration deserializer
        module.addDeserializer(Enum.class, new CustomEnumDeserializer());

        // register JsonSnippet deserializer
        module.addDeserializer(JsonSnippet.class, new JsonDeserializer<JsonSnippet>() {
            @Override
            public JsonSnippet deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                // A JSON null yields a null map and so a null snippet. A value that is not an
                // object fails here.
                Map<String, Object> map = p.readValueAs(Map.class);

                if (map == null) {
                    return null;
                }

                // Stored as this mapper's re-serialized text, so the snippet's formatting may
                // differ from the input.
                String json = serializeObject(map);

                return new JsonSnippet(json);
            }
        });
    }

    @Override
    public String serializeObject(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        }
        catch (IOException e) {
            // The checked IOException is wrapped so callers see only JsonSerializerException. The
            // message embeds the object's toString.
            throw new JsonSerializerException("Error serializing object: " + object + " to JSON.", e);
        }
    }

    @Override
    public <T> T deserializeObject(String json, Class<T> valueType) {
        try {
            return objectMapper.readValue(json, valueType);
        }
        catch (IOException e) {
            // The message embeds the whole input text.
            throw new JsonSerializerException("Error deserializing JSON: " + json + " to " + valueType.getName() + " instance.", e);
        }
    }
}
