/*
 * Holds one regex, returned by getName rather than the constant's name, for text containing an
 * opening and a closing script tag.
 */
package com.drabenix.validation.util;

public enum JavascriptPatternEnum {

    SCRIPTTAGS(".*(<script.*?>.*?</script>).*"); 
    
    
    private final String pattern;
    
    private JavascriptPatternEnum(String pattern) {
        this.pattern = pattern;
    }

    public String getName() {
        return this.pattern;
    }
    
}
