/*
 * Parses the schema of one script parameter from a config map, with the parameter name supplied by
 * the caller rather than read from the map. Label and control_type are optional strings, and
 * optional is an optional boolean. The pick list becomes a list of label and value pairs. Control
 * type and pick list are validated together before the object is built, so an inconsistent pair
 * never yields an instance. Snake-case naming makes Jackson use control_type and pick_list for the
 * two camel-case properties.
 */
package com.zenrelor.agent.script;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.zenrelor.agent.config.ConfigParserException;
import com.zenrelor.agent.config.Configuration;

import java.util.List;
import java.util.Map;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ParameterSchemaConfig {

    private String name;
    private String label;
    /**
     * A Boolean wrapper lets a missing optional key stay null, which is kept distinct from an
     * explicit false.
     */
    private Boolean optional;
    private String controlType;
    /**
     * Each inner list has exactly two entries, label first and value second, as produced by
     * buildPickListElement.
     */
    private List<List<String>> pickList;

    public ParameterSchemaConfig(String name, String label, Boolean optional, String controlType, List<List<String>> pickList) {
        this.name = name;
        this.label = label;
        this.optional = optional;
        this.controlType = controlType;
        this.pickList = pickList;
    }

    public static ParameterSchemaConfig build(Object rawConfig, String name) {
        if (rawConfig == null) {
            throw new ConfigParserException("The parameter schema config must be defined");
        }

        // Only a map is accepted; a bare string or a list fails with the must be a map error.
        if (rawConfig instanceof Map) {
            var config = (Map<String, Object>) rawConfig;
            String label = ScriptConfigBuilder.getValueOrNull(config, "label", "parameter schema 'label' property", String.class);
            // Unlike the string fields, optional also passes Configuration::parseBoolean to the
            // lookup.
            Boolean optional = ScriptConfigBuilder.getValueOrNull(
                    config,
                    "optional",
                    "parameter schema 'optional' property",
                    Boolean.class,
                    Configuration::parseBoolean
            );
            String controlType = ScriptConfigBuilder.getValueOrNull(config, "control_type", "parameter schema 'control_type' property", String.class);
            var pickList = buildPickList(config);

            // Validation happens after the pick list is parsed, so a malformed element fails
            // before any control type mismatch is reported.
            validateControlTypeAndPickList(controlType, pickList);

            return new ParameterSchemaConfig(name, label, optional, controlType, pickList);
        } else {
            throw new ConfigParserException("The parameter schema config must be a map");
        }
    }

    /**
     * The cases work out as follows: control type null or text with no pick list passes; text with
     * a pick list fails; select requires a pick list; any other value, including Select with a
     * capital S, fails because the comparison is exact and case-sensitive.
     */
    public static void validateControlTypeAndPickList(String controlType, List<List<String>> pickList) {
        if (controlType == null) {
            if (pickList != null) {
                throw new ConfigParserException("The 'pick_list' property must be not defined if the 'control_type' property is not defined (so 'text' by default)");
            }
        } else if (controlType.equals("text")) {
            if (pickList != null) {
                throw new ConfigParserException("The 'pick_list' property must be not defined if the 'control_type' property value is 'text'");
            }
        } else if (controlType.equals("select")) {
            if (pickList == null) {
                throw new ConfigParserException("The 'pick_list' property must be defined if the 'control_type' property value is 'select'");
            }
        } else {
            throw new ConfigParserException("The 'control_type' property value must be 'text' or 'select' if defined");
        }
    }

    /**
     * A missing pick_list key and one set to null both return null, which validation treats as no
     * pick list. Otherwise the raw value is handed to ScriptConfigBuilder.buildList together with
     * buildPickListElement and a description for errors.
     */
    public static List<List<String>> buildPickList(Map<String, Object> config) {
        var pickList = config.get("pick_list");
        if (pickList == null) {
            return null;
        }

        return ScriptConfigBuilder.buildList(
                pickList,
                ParameterSchemaConfig::buildPickListElement,
                "parameter schema 'pick_list' property"
        );
    }

    /**
     * A string s becomes [s, s], so "red" gives ["red", "red"]. A map {label: Red, value: r} gives
     * ["Red", "r"], with both keys required. A number or a list fails.
     */
    public static List<String> buildPickListElement(Object value) {
        if (value == null) {
            throw new ConfigParserException("The pick list element must be not empty");
        } else if (value instanceof String s) {
            // List.of returns an unmodifiable list and rejects null elements.
            return List.of(s, s);
        } else if (value instanceof Map<?, ?> _m) {
            var m = (Map<String, Object>) _m;
            var label = ScriptConfigBuilder.getNotNullStringValue(m, "label", "parameter pick list label");
            var theValue = ScriptConfigBuilder.getNotNullStringValue(m, "value", "parameter pick list value");
            return List.of(label, theValue);
        } else {
            throw new ConfigParserException("The pick list element must be a string");
        }
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Boolean getOptional() {
        return optional;
    }

    public void setOptional(Boolean optional) {
        this.optional = optional;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public List<List<String>> getPickList() {
        return pickList;
    }

    public void setPickList(List<List<String>> pickList) {
        this.pickList = pickList;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ParameterSchemaConfig{");
        sb.append("name='").append(name).append('\'');
        sb.append(", label='").append(label).append('\'');
        sb.append(", optional=").append(optional);
        sb.append(", controlType='").append(controlType).append('\'');
        sb.append(", pickList=").append(pickList);
        sb.append('}');
        return sb.toString();
    }
}
