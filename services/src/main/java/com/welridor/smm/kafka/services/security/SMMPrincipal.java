/*
 * A Principal that carries only a name, with equality and hash code taken from that name alone, so
 * instances with equal names (or both null) act as the same map or cache key.
 */
package com.welridor.smm.kafka.services.security;

import java.security.Principal;
import java.util.Objects;

public class SMMPrincipal implements Principal {
    private final String name;

    public SMMPrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check keeps subclasses from comparing equal to this type.
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(name, ((SMMPrincipal) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "SMMPrincipal{name='" + name + "'}";
    }
}
