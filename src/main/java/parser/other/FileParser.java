/*
 * Parses file components identified by their "path" property, with no links; "absolutePath" is the
 * one property needFilter reports as filterable.
 */
package parser.other;

import com.google.common.collect.ImmutableSet;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class FileParser extends ComponentParser {
    public static final String TYPE = "file";
    /**
     * Public, unlike the other parsers' keys, so other code can read the id property name.
     */
    public static final String KEY = "path";
    public static ImmutableSet<String> filterSet = ImmutableSet.of("absolutePath");
    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        return null;
    }

    @Override
    public boolean needFilter(String propKey) {
        return filterSet.contains(propKey);
    }
}
