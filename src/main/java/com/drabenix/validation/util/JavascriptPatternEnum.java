package com.drabenix.validation.util;

public enum JavascriptPatternEnum {

    SCRIPTTAGS(".*(<script.*?>.*?</script>).*"); 
    
    
    private final String name;
    
    private JavascriptPatternEnum(String s) {
        name = s;
    }

    public String getName() {
        return this.name;
    }
    
}
