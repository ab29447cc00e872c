/*
 * Identifies a view authorization by the "authorityId" inside its nested "authorityItem" map and
 * records no links to other components.
 */
package parser.auth;

import domain.ModelComponent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class ViewAuthParser extends ComponentParser {
    public final static String TYPE = "viewAuth";
    private final static String KEY = "authorityId";

    public String extractId(Map<String, Object> props) {
        // A missing "authorityItem" yields a null id, and a value that is not a LinkedHashMap
        // fails the cast.
        Map<String, Object> authorityItem = (LinkedHashMap)props.get("authorityItem");
        if (authorityItem == null) return null;
        return authorityItem.get(KEY) == null ? null : (String) authorityItem.get(KEY);
    }

    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        return null;
    }
}
