/*
 * Splits markup into a flat list of MacroText runs and Macro nodes in one left-to-right pass. The
 * index init marks where the pending, unconsumed segment starts. An unescaped '{' flushes the text
 * before it and moves init there. An unescaped '}' then closes the opening tag, and the parser
 * searches forward for the matching "{name}". Text still pending at the end becomes a trailing
 * MacroText. Options decides whether bodies are parsed again or kept as raw text.
 */
package com.brineren.confluence.workflow.macros.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class MacroParser {

    private Options options;
    
    public MacroParser() {
        this(new Options());
    }
    
    public MacroParser(Options options) {
        this.options = options;
    }
    
    public String toMacro(List<MacroElement> elements) {
        StringBuilder builder = new StringBuilder();

        elements.stream().forEach(elem -> builder.append(elem.toMacro()));

        return builder.toString();
    }

    public List<MacroElement> parse(String markup) {
        // init always points either at a pending '{' or at the first character of pending text,
        // which is why the '}' case checks charAt(init).
        int init = 0;
        int length = markup.length();
        List<MacroElement> elements = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            switch (markup.charAt(i)) {
                case Macro.TOKEN_MACRO_START :
                    if (!isEscaped(markup, i)) {
                        if (init < i) {
                            elements.add(new MacroText(markup.substring(init, i)));
                        }

                        init = i;
                    }
                    break;
                case Macro.TOKEN_MACRO_END :
                    // A '}' with no pending '{' before it is left in the text run.
                    if (!isEscaped(markup, i) && markup.charAt(init) == Macro.TOKEN_MACRO_START) {
                        Macro macroOpening = parseMacroOpening(markup.substring(init, i));

                        // search for matching end of macro `{name}`
                        String closeTag = Macro.TOKEN_MACRO_START + macroOpening.name + Macro.TOKEN_MACRO_END;
                        // Takes the first later occurrence of "{name}". Example: "a{b:x}y{b}z"
                        // yields text "a", macro b with body "y", then text "z".
                        int closeTagIndex = markup.indexOf(closeTag, i);

                        if (closeTagIndex != -1) {
                            // string inside (nested)
                            String body = markup.substring(i + 1, closeTagIndex);

                            if (StringUtils.isEmpty(body)) {
                                macroOpening.body = Collections.EMPTY_LIST;
                            } else {
                                // Bodies are only parsed recursively when Options.recursive is
                                // set; otherwise the body is one MacroText holding the raw inner
                                // markup.
                                macroOpening.body = options.recursive 
                                    ? parse(body) 
                                    : Arrays.asList(new MacroElement[] { new MacroText(body) }); 
                            }

                            // advance close tag
                            init = i = closeTagIndex + closeTag.length();
                        } else {
                            // Without a close tag the macro is still added, with a null body, and
                            // scanning resumes just after its '}'.
                            init = i + 1; // advance after macro opening
                        }

                        elements.add(macroOpening);
                    }
                    break;
                default :
                    break;
            }
        }
        
        if (init < length) {
            elements.add(new MacroText(markup.substring(init, length)));
        }

        return elements;
    }
    
    
    private Macro parseMacroOpening(String markup)  {

        Macro macro = new Macro();
        // The input still starts with '{' and lacks the closing '}', for example
        // "{panel:Info|color=red". Only the first ':' is looked at, so if that one is escaped, the
        // rest of the string becomes the name.
        int attributeSeparator = markup.indexOf(Macro.TOKEN_ATTRIBUTE_START);
        
        if (attributeSeparator == -1 || isEscaped(markup, attributeSeparator)) {
            macro.name = markup.substring(1, markup.length());
        } else {
            macro.name = markup.substring(1, attributeSeparator);
            String attributes = markup.substring(attributeSeparator + 1, markup.length());
            // split by unescaped |
            String[] attrs = splitUnescaped(attributes, Macro.TOKEN_ATTRIBUTE_SEPARATOR);
            
            if (attrs.length > 0) {
                macro.attributes = new LinkedHashMap<>(attrs.length);
                
                // considering the first attribute as the default (no key=value format)
                if (attrs[0].indexOf(Macro.TOKEN_ATTRIBUTE_EQUALS) == -1) {
                    // An unkeyed first value such as "Info" is stored under "name".
                    macro.attributes.put(Macro.ATTRIBUTE_DEFAULT, attrs[0]);
                    attrs = ArrayUtils.remove(attrs, 0);
                }
                
                for (int i = 0; i < attrs.length; i++) {
                    String[] attr = splitUnescaped(attrs[i], Macro.TOKEN_ATTRIBUTE_EQUALS);
                    // String.split drops trailing empty parts, so "color=" gives one part, and
                    // "a=b=c" gives three. Both are skipped silently.
                    if (attr.length == 2) {
                        macro.attributes.put(attr[0], attr[1]);
                    }
                }
            }
        }
        
        return macro;
    }
    
    /**
     * Checks if markup[position] is escaped
     * 
     * @param markup
     * @param position
     * @return true or false
     */
    private static boolean isEscaped(String markup, int position) {
        int prevPosition = position - 1;
        // Only the single previous character is checked, so a backslash before a token marks it as
        // escaped.
        return prevPosition >= 0 && prevPosition < markup.length() && markup.charAt(prevPosition) == '\\';
    }

    private static String[] splitUnescaped(String str, char separator) {
        // The separator sits in a character class so '|' is matched literally, and the lookbehind
        // skips separators preceded by a backslash.
        return str.split("(?<!\\\\)[" + separator + "]");
    }

    private static String indent(int n) {
        return String.join("", Collections.nCopies(n, " "));
    }

    public static class Options {
        /**
         * Off by default; the fluent setter allows new Options().recursive(true).
         */
        public boolean recursive = false;

        public Options recursive(boolean recursive) {
            this.recursive = recursive;
            return this;
        }
    }
}
