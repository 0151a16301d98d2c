package com.ibm.jsse2;

/**
 * Debug switch: the javax.net.debug system property names the options
 * that are on ("all" turns all of them on).
 */
final class Debug
{
    private static final String PROPERTY = "javax.net.debug";

    private Debug()
    {
    }

    // null unless the option is on
    static Debug getInstance(String option)
    {
        return isOn(option) ? new Debug() : null;
    }

    static boolean isOn(String option)
    {
        String value = System.getProperty(PROPERTY);
        return value != null && (value.contains("all") || value.contains(option));
    }
}
