/*
 * Stand-in for the Kerberos sign-in of the registries product (com.welridor.registries.auth), which is not served here.
 * With a JAAS text in "sasl.jaas.config" it signs in through the JDK's LoginContext and runs actions as that subject;
 * without one (the unsecured path) it runs actions as they are.
 */
package com.welridor.registries.auth;

import com.welridor.registries.auth.util.JaasConfiguration;

import java.security.PrivilegedAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class KerberosLogin implements Login {
    public static final String SASL_JAAS_CONFIG = "sasl.jaas.config";

    protected Configuration jaasConfiguration;
    protected String loginContextName;
    private volatile LoginContext loginContext;

    public KerberosLogin() {
    }

    @Override
    public void configure(Map<String, ?> configs, String loginContextName) {
        this.loginContextName = loginContextName;
        Object jaasConfigText = configs != null ? configs.get(SASL_JAAS_CONFIG) : null;
        if (jaasConfigText != null) {
            jaasConfiguration = new JaasConfiguration(loginContextName, jaasConfigText.toString());
        }
    }

    @Override
    public LoginContext login() {
        if (jaasConfiguration == null) {
            return null;
        }
        try {
            LoginContext context = new LoginContext(loginContextName, null, null, jaasConfiguration);
            context.login();
            loginContext = context;
            return context;
        } catch (LoginException e) {
            throw new IllegalStateException("Login failed for context " + loginContextName, e);
        }
    }

    @Override
    @SuppressWarnings("removal")
    public <T> T doAction(PrivilegedAction<T> action) {
        LoginContext context = loginContext;
        Subject subject = context != null ? context.getSubject() : null;
        return subject != null ? Subject.doAs(subject, action) : action.run();
    }

    @Override
    public void close() {
        LoginContext context = loginContext;
        loginContext = null;
        if (context != null) {
            try {
                context.logout();
            } catch (LoginException e) {
                // nothing more to release
            }
        }
    }
}
