/*
 * Parses script templates identified by "oid" and links each to the category named by its
 * "categoryOid", resolved through ScriptCategoryParser.
 */
package parser.system;

import domain.ModelComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class ScriptTemplateParser extends ComponentParser {
    public static final String TYPE = "ScriptTemplate";
    private static final String KEY = "oid";

    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String)props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = new ArrayList<>();
        String categoryOid = (String) mc.getProp("categoryOid");
        // Yields a single-element list when the category resolves; a missing categoryOid or an
        // unknown category gives null, not an empty list.
        if (categoryOid != null) {
            ModelComponent link = ScriptCategoryParser.findByOid(categoryOid, mcs);
            if (link != null) {
                links.add(link);
                return links;
            }
        }
        return null;
    }

}
