/*
 * Stand-in for the authentication token of the registries product (com.welridor.registries.auth.util), which is
 * not served here: the principal of a signed-in user, with the user's short name, full principal name and type.
 */
package com.welridor.registries.auth.util;

import java.security.Principal;
import java.util.Objects;

public class AuthToken implements Principal {
    private final String userName;
    private final String principal;
    private final String type;

    public AuthToken(String userName, String principal, String type) {
        this.userName = userName;
        this.principal = principal;
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    @Override
    public String getName() {
        return principal;
    }

    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthToken that = (AuthToken) o;
        return Objects.equals(userName, that.userName) && Objects.equals(principal, that.principal) && Objects.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userName, principal, type);
    }

    @Override
    public String toString() {
        return "AuthToken{userName='" + userName + "', principal='" + principal + "', type='" + type + "'}";
    }
}
