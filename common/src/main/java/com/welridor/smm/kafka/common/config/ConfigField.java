/*
 * Describes one configurable setting (its key, label, help text, value type, default and display
 * flags) as a value that Jackson can read from or write to JSON. It also supplies reusable
 * validators that reject bad input by throwing ConfigValidationException. Instances compare and
 * hash by name alone, so a set or map of fields keeps at most one entry per name. The validators
 * are stateless singletons reached through their instance fields; each takes a single value and
 * either returns normally or throws.
 */
package com.welridor.smm.kafka.common.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welridor.smm.kafka.common.errors.ConfigValidationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unknown JSON keys are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigField {
    @JsonProperty
    private String name;

    @JsonProperty
    private String displayName;

    @JsonProperty
    private String description;

    @JsonProperty
    private Type type;

    @JsonProperty
    private Object defaultValue;

    /**
     * The three flags stay false when the JSON omits them, because Jackson sets only the fields
     * whose keys are present.
     */
    @JsonProperty
    private Boolean mandatory = Boolean.FALSE;

    @JsonProperty
    private Boolean advanced = Boolean.FALSE;

    @JsonProperty
    private Boolean hideValue = Boolean.FALSE;

    /**
     * Lets Jackson create the object before it fills the fields from JSON.
     */
    private ConfigField() {
    }

    public ConfigField(String name, Type type, String displayName, String description, Object defaultValue) {
        this(name, type, displayName, false, false, description, defaultValue);
    }

    public ConfigField(String name, Type type, String displayName, boolean mandatory,
                       boolean advanced, String description, Object defaultValue) {
        this(name, type, displayName, mandatory, advanced, false, description, defaultValue);
    }

    /**
     * Name, type and displayName must be non-null, or a NullPointerException with the given
     * message is thrown; description and defaultValue may be null.
     */
    public ConfigField(String name, Type type, String displayName, boolean mandatory,
                       boolean advanced, boolean hideValue, String description, Object defaultValue) {
        Objects.requireNonNull(name, "name can not be null");
        Objects.requireNonNull(type, "type can not be null");
        Objects.requireNonNull(displayName, "displayName can not be null");

        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.type = type;
        this.defaultValue = defaultValue;
        this.mandatory = mandatory;
        this.advanced = advanced;
        this.hideValue = hideValue;
    }

    public String name() {
        return name;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    public Type type() {
        return type;
    }

    public Object defaultValue() {
        return defaultValue;
    }

    public Boolean mandatory() {
        return mandatory;
    }

    public Boolean advanced() {
        return advanced;
    }

    public Boolean hideValue() {
        return hideValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigField that = (ConfigField) o;
        return Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }

    @Override
    public String toString() {
        return "ConfigField{" +
                "name='" + name + '\'' +
                ", displayName='" + displayName + '\'' +
                ", description='" + description + '\'' +
                ", type=" + type +
                ", defaultValue=" + defaultValue +
                ", mandatory=" + mandatory +
                ", advanced=" + advanced +
                '}';
    }

    public static enum Type {
        BOOLEAN, INT, LONG, DOUBLE, FLOAT,
        BINARY, CHAR, STRING, COMPLEX
    }

    public static final class URLValidator implements Validator<String> {
        public static final Logger LOG = LoggerFactory.getLogger(URLValidator.class);
        public static final URLValidator instance = new URLValidator();
        private URLValidator(){}

        @Override
        public void validate(String value) throws ConfigValidationException {
            try {
                URL url = new URL(value);
                LOG.info("Validated value [{}] as url: [{}]", value, url);
            } catch (MalformedURLException e) {
                throw new ConfigValidationException(e.getMessage(), e);
            }
        }
    }

    public static final class NonEmptyStringValidator implements Validator<String> {
        public static final NonEmptyStringValidator instance = new NonEmptyStringValidator();
        private NonEmptyStringValidator(){}

        @Override
        public void validate(String s) throws ConfigValidationException {
            // StringUtils.isEmpty checks only for null or zero length, so a string of spaces
            // passes.
            if(StringUtils.isEmpty(s)) {
                throw new ConfigValidationException("Given string is either null or empty: [" + s + "]");
            }
        }
    }

    public static final class PositiveNumberValidator implements Validator<Number> {
        public static final PositiveNumberValidator instance = new PositiveNumberValidator();
        private PositiveNumberValidator(){}

        @Override
        public void validate(Number number) throws ConfigValidationException {
            // The value is compared as a double, so 0.5 passes while 0 or any negative number
            // fails; a null number raises NullPointerException instead of the validation
            // exception.
            if(number.doubleValue() <= 0.0) {
                throw new ConfigValidationException("Given number " + number + " must be greater than zero.");
            }
        }
    }

    public static final class BooleanValidator implements Validator<Object> {
        public static final BooleanValidator instance = new BooleanValidator();

        private BooleanValidator(){}

        @Override
        public void validate(Object obj) throws ConfigValidationException {
            // Only Boolean instances pass; the string "true" or the number 1 is rejected, because
            // Boolean.equals requires a Boolean argument.
            if(!Boolean.TRUE.equals(obj) && !Boolean.FALSE.equals(obj)) {
                throw new ConfigValidationException("Given input is not a boolean: [" + obj + "], it must be either true or false");
            }
        }
    }

    /**
     * Implementations signal invalid input only by throwing; a normal return means the value is
     * accepted.
     */
    public interface Validator<T> {
        void validate(T t) throws ConfigValidationException;
    }
}
