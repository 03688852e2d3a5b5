package com.elvenor.advlib.__remote__.core.config;

/**
 * Options that the host application sets; an option is on when it reads "1" or "true".
 */
public class GlobalConfig {
    private static final GlobalConfig INSTANCE = new GlobalConfig();

    /**
     * Read as text through isEnableConfig. Null means off.
     */
    public String enableFixOkhttpHandshake2;

    public static GlobalConfig getInstance() {
        return INSTANCE;
    }

    public boolean isEnableConfig(String value) {
        // "TRUE" also counts as on, but "1" must match exactly: " 1" is off.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
