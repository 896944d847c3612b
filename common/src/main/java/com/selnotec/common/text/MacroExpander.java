package com.selnotec.common.text;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands <code>${key}</code> macros in text templates.
 */
public class MacroExpander {
    private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Replaces each <code>${key}</code> in the template with the text of the key's value; macros whose key is not in
     * the map are left as they are.
     *
     * @param template template text, may be <code>null</code>.
     * @param macros macro values by key.
     * @return the expanded text, or <code>null</code> for a <code>null</code> template.
     */
    public String expandMacros(String template, Map<String, ?> macros) {
        if (template == null) {
            return null;
        }

        Matcher m = MACRO.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String key = m.group(1);
            String value = macros.containsKey(key) ? String.valueOf(macros.get(key)) : m.group();
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);

        return sb.toString();
    }
}
