/*
 * Runs a bean through JacksonJsonSerializer to JSON text and back. It checks the form each kind of
 * property takes: an IntEnum as its number, a StringEnum as its string, a plain enum as its name,
 * a Date as date-only text, a Calendar as a timestamp, a JsonSnippet as an embedded object, and a
 * JAXB-annotated boolean getter. It then reads the text back into equal values. A second test
 * expects JsonSerializerException for an enum number no constant has and for truncated JSON.
 */
package com.selnotec.common.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selnotec.common.CommonConst;
import com.selnotec.common.type.enums.IntEnum;
import com.selnotec.common.type.enums.StringEnum;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.junit.Test;

/**
 * The JSON forms of enums, dates, timestamps, snippets and JAXB-annotated properties.
 */
public class JacksonJsonSerializerTest {

    /**
     * IntEnum constants whose values (1 and 9) differ from their ordinals (0 and 1), so the output
     * shows which of the two is written.
     */
    public enum Priority implements IntEnum {
        LOW(1), HIGH(9);

        private final Integer value;

        Priority(int value) {
            this.value = value;
        }

        @Override
        public Integer getValue() {
            return value;
        }
    }

    /**
     * StringEnum constant whose value differs from its name, so "e-mail" in the output shows the
     * value is used.
     */
    public enum Channel implements StringEnum {
        MAIL("e-mail");

        private final String value;

        Channel(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }
    }

    /**
     * A plain enum, expected to be written by its constant name.
     */
    public enum Color {
        RED
    }

    /**
     * A bean with one property for each kind of value checked. The colors list has only a getter
     * and is filled before serializing.
     */
    public static class Bean {
        private Priority priority;
        private Channel channel;
        private List<Color> colors = new ArrayList<>();
        private Date day;
        private Calendar at;
        private JsonSnippet snippet;
        private boolean enabled;

        public Priority getPriority() {
            return priority;
        }

        public void setPriority(Priority priority) {
            this.priority = priority;
        }

        public Channel getChannel() {
            return channel;
        }

        public void setChannel(Channel channel) {
            this.channel = channel;
        }

        public List<Color> getColors() {
            return colors;
        }

        public Date getDay() {
            return day;
        }

        public void setDay(Date day) {
            this.day = day;
        }

        public Calendar getAt() {
            return at;
        }

        public void setAt(Calendar at) {
            this.at = at;
        }

        public JsonSnippet getSnippet() {
            return snippet;
        }

        public void setSnippet(JsonSnippet snippet) {
            this.snippet = snippet;
        }

        /**
         * An "is" getter that is a property only because of this annotation.
         */
        @XmlElement
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    @Test
    public void roundTripsEnumsDatesTimestampsAndSnippets() throws Exception {
        JacksonJsonSerializer serializer = new JacksonJsonSerializer();
        Bean bean = new Bean();
        bean.setPriority(Priority.HIGH);
        bean.setChannel(Channel.MAIL);
        bean.getColors().add(Color.RED);
        // The day is built at midnight in the default time zone, which is the same zone used to
        // format it, so its text keeps the same day.
        bean.setDay(new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime());
        // The calendar is in UTC. The read-back check compares only milliseconds, so the zone
        // written in the JSON does not affect the result.
        Calendar at = new GregorianCalendar(CommonConst.TIME_ZONE_UTC);
        at.setTimeInMillis(1700000000000L);
        bean.setAt(at);
        bean.setSnippet(new JsonSnippet("{\"a\": 1}"));
        bean.setEnabled(true);

        String json = serializer.serializeObject(bean);
        // Whitespace is stripped so the check holds whatever layout the serializer uses; HIGH is
        // written as its value 9, not as its name or its ordinal 1.
        assertTrue(json, json.replaceAll("\\s", "").contains("\"priority\":9"));
        assertTrue(json, json.contains("\"e-mail\""));
        assertTrue(json, json.contains("\"RED\""));
        // The Date is written as text with only the day, no time of day.
        assertTrue(json, json.contains("\"2024-02-29\""));
        // The snippet appears as a nested object, not as a quoted string.
        assertTrue(json, json.replaceAll("\\s", "").contains("\"snippet\":{\"a\":1}"));
        // a JAXB-annotated "is" getter is a property although "is" getters are not auto-detected
        assertTrue(json, json.replaceAll("\\s", "").contains("\"enabled\":true"));

        Bean read = serializer.deserializeObject(json, Bean.class);
        assertEquals(Priority.HIGH, read.getPriority());
        assertEquals(Channel.MAIL, read.getChannel());
        assertEquals(Color.RED, read.getColors().get(0));
        // The date-only text read back gives the same midnight instant.
        assertEquals(bean.getDay(), read.getDay());
        assertEquals(1700000000000L, read.getAt().getTimeInMillis());
        // The snippet read back holds the object text, which parses into a map whose number comes
        // back as the Integer 1.
        assertEquals(1, serializer.deserializeObject(read.getSnippet().getSnippet(), java.util.Map.class).get("a"));
    }

    @Test
    public void refusesUnknownEnumValuesAndBadJson() {
        JacksonJsonSerializer serializer = new JacksonJsonSerializer();
        try {
            // No Priority has the value 5, so reading this must fail with JsonSerializerException.
            serializer.deserializeObject("{\"priority\": 5}", Bean.class);
            fail("no Priority with value 5");
        } catch (JsonSerializerException expected) {
        }
        try {
            // Truncated JSON must fail with the same exception type.
            serializer.deserializeObject("{\"priority\": ", Bean.class);
            fail("bad JSON");
        } catch (JsonSerializerException expected) {
        }
    }
}
