/*
 * Wraps the list of topics for one create request; TopicManagementService.createTopics creates
 * them all in one admin call.
 */
package com.welridor.smm.kafka.services.management.dtos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class NewTopics {

    @JsonProperty
    private List<NewTopic> newTopics;

    private NewTopics() {
    }

    public NewTopics(List<NewTopic> newTopics) {
        this.newTopics = newTopics;
    }

    public List<NewTopic> newTopics() {
        return newTopics;
    }
}
