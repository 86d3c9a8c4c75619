/*
 * Stand-in for the JAAS configuration of the registries product (com.welridor.registries.auth.util), which is not
 * served here. Reads one login module out of a JAAS text such as
 * "com.sun.security.auth.module.Krb5LoginModule required useKeyTab=true principal=\"user/host@DOMAIN\";".
 */
package com.welridor.registries.auth.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class JaasConfiguration extends Configuration {
    private static final Pattern MODULE = Pattern.compile("\\s*(\\S+)\\s+([^\\s;]+)(.*?)\\s*;?\\s*", Pattern.DOTALL);
    private static final Pattern OPTION = Pattern.compile("\\s*([^=\\s]+)\\s*=\\s*(\"([^\"]*)\"|[^\\s\"]+)");

    private final String loginContextName;
    private final AppConfigurationEntry entry;

    public JaasConfiguration(String loginContextName, String jaasConfigText) {
        this.loginContextName = loginContextName;

        Matcher module = MODULE.matcher(jaasConfigText);
        if (!module.matches()) {
            throw new IllegalArgumentException("Invalid JAAS configuration: " + jaasConfigText);
        }
        Map<String, String> options = new HashMap<>();
        Matcher option = OPTION.matcher(module.group(3));
        int end = 0;
        while (option.find() && option.start() == end) {
            options.put(option.group(1), option.group(3) != null ? option.group(3) : option.group(2));
            end = option.end();
        }
        if (!module.group(3).substring(end).isBlank()) {
            throw new IllegalArgumentException("Invalid JAAS options: " + module.group(3));
        }
        this.entry = new AppConfigurationEntry(module.group(1), controlFlag(module.group(2)), options);
    }

    private static AppConfigurationEntry.LoginModuleControlFlag controlFlag(String flag) {
        switch (flag.toLowerCase(Locale.ROOT)) {
            case "required":
                return AppConfigurationEntry.LoginModuleControlFlag.REQUIRED;
            case "requisite":
                return AppConfigurationEntry.LoginModuleControlFlag.REQUISITE;
            case "sufficient":
                return AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT;
            case "optional":
                return AppConfigurationEntry.LoginModuleControlFlag.OPTIONAL;
            default:
                throw new IllegalArgumentException("Invalid login module control flag: " + flag);
        }
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return loginContextName.equals(name) ? new AppConfigurationEntry[]{entry} : null;
    }
}
