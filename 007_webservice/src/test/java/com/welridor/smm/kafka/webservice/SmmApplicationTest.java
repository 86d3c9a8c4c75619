package com.welridor.smm.kafka.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.util.Map;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(DropwizardExtensionsSupport.class)
class SmmApplicationTest {
    static final DropwizardAppExtension<SmmConfiguration> APP = new DropwizardAppExtension<>(SmmApplication.class,
            "conf/smm.yaml",
            ConfigOverride.config("server.applicationConnectors[0].port", "0"),
            ConfigOverride.config("server.adminConnectors[0].port", "0"));

    private WebTarget api(String path) {
        return APP.client().target("http://127.0.0.1:" + APP.getLocalPort() + "/api/v1/admin/" + path);
    }

    @Test
    void versionIsTheBuildVersion() {
        Map<?, ?> version = api("version").request().get(Map.class);
        assertEquals(Map.of("version", System.getProperty("project.version")), version);
    }

    @Test
    void unsecuredRunIsAnonymous() {
        assertEquals(Map.of("response", "success", "user", "anonymous"), api("auth/access").request().get(Map.class));
        assertEquals(Map.of("response", "fail", "user", "anonymous"),
                api("auth/login").request().post(Entity.json(""), Map.class));
        Response logout = api("auth/logout").request().get();
        assertEquals(200, logout.getStatus());
        assertEquals(0, logout.getCookies().get("hadoop.auth").getMaxAge());
    }
}
