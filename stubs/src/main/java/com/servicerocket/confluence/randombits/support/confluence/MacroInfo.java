// Stand-in for the vendor type com.servicerocket.confluence.randombits.support.confluence.MacroInfo
// (Reporting app, newer package): the parameters and body of a macro call.
package com.servicerocket.confluence.randombits.support.confluence;

import java.util.Map;

public class MacroInfo {
    private final Map<String, String> macroParamsMap;
    private final String macroBody;

    public MacroInfo(Map<String, String> macroParamsMap, String macroBody) {
        this.macroParamsMap = macroParamsMap;
        this.macroBody = macroBody;
    }

    public Map<String, String> getMacroParamsMap() {
        return macroParamsMap;
    }

    public String getMacroBody() {
        return macroBody;
    }
}
