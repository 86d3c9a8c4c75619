/*
 * Loads a plugin's sample configuration from a JSON file named after its short class name in the
 * given directory. When that file does not exist, it builds an empty configuration under that name
 * instead.
 */
package com.welridor.smm.kafka.services.connect.plugins;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welridor.smm.kafka.services.connect.dtos.SamplePluginConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;

public final class SamplePluginConfigGenerator {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  private static final String CONFIG_FILE_EXTENSION = ".json";

  private SamplePluginConfigGenerator() {}

  public static SamplePluginConfig generate(String pluginConfigPath, String shortClassName)
      throws IOException {
    // For example, directory "samples" and name "FileSink" resolve to samples/FileSink.json.
    Path sampleConfigPath = Paths.get(pluginConfigPath, shortClassName + CONFIG_FILE_EXTENSION);
    if (Files.notExists(sampleConfigPath)) {
      // A missing file is not an error: the result carries only the name and an empty config map.
      return SamplePluginConfig.builder().name(shortClassName)
          .config(new LinkedHashMap<>()).build();
    }

    return OBJECT_MAPPER.readValue(Files.newInputStream(sampleConfigPath),
        SamplePluginConfig.class);
  }
}
