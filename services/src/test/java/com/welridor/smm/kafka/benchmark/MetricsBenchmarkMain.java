/*
 * Command-line entry point that runs every benchmark whose name matches MetricsBenchmark's simple
 * name in a single forked JVM, with the fork count set here taking precedence over the
 * annotations.
 */
package com.welridor.smm.kafka.benchmark;

import org.openjdk.jmh.runner.Runner;
import org.openjdk.jmh.runner.RunnerException;
import org.openjdk.jmh.runner.options.Options;
import org.openjdk.jmh.runner.options.OptionsBuilder;

public final class MetricsBenchmarkMain {

  private MetricsBenchmarkMain() {}

  public static void main(String[] args) throws RunnerException {
    Options options = new OptionsBuilder()
            .include(MetricsBenchmark.class.getSimpleName())
            .forks(1)
            .build();

    new Runner(options).run();
  }
}
