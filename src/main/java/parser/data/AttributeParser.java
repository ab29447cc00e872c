/*
 * Keys metadata attributes by their "attributeName" property and records no outgoing links. It
 * offers findByAttributeName so that class and authorization parsers can resolve attribute names.
 */
package parser.data;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class AttributeParser extends ComponentParser {
    public final static String TYPE = "metaAttribute";

    public String extractId(Map<String, Object> props) {
        return props.get("attributeName") == null ? null : (String) props.get("attributeName");
    }

    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        return null;
    }

    /**
     * Attributes are keyed by "attributeName". Returns null if no "metaAttribute" map was loaded.
     */
    public static ModelComponent findByAttributeName(String attributeName, Map<String, Map<String, ModelComponent>> mcs) {
        // The match is exact on the name string, so a difference in case or whitespace finds
        // nothing.
        return mcs.get(TYPE) == null ? null : mcs.get(TYPE).get(attributeName);
    }
}
