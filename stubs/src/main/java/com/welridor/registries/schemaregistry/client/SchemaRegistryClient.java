/*
 * Stand-in for the schema registry client of the registries product, which is not served here.
 * Holds only what this project calls: the name of the schema registry URL setting.
 */
package com.welridor.registries.schemaregistry.client;

public class SchemaRegistryClient {

    public static final class Configuration {

        public static final Configuration SCHEMA_REGISTRY_URL = new Configuration("schema.registry.url");

        private final String name;

        private Configuration(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }
    }
}
