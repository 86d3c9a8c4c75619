/*
 * Stand-in for the sign-in API of the registries product (com.welridor.registries.auth), which is not served here.
 * Sign-in is not rebuilt: an implementation runs actions as the signed-in subject, or as they are when there is none.
 */
package com.welridor.registries.auth;

import java.security.PrivilegedAction;
import java.util.Map;

import javax.security.auth.login.LoginContext;

public interface Login {

    void configure(Map<String, ?> configs, String loginContextName);

    LoginContext login();

    <T> T doAction(PrivilegedAction<T> action);

    void close();
}
