/*
 * Parses script categories identified by "oid" and links each one to its parent category named by
 * "parentOid". findByOid is also used by the template parser to resolve a template's category.
 */
package parser.system;

import domain.ModelComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class ScriptCategoryParser extends ComponentParser {
    public static final String TYPE = "ScriptCategory";
    private static final String KEY = "oid";

    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String)props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = new ArrayList<>();
        String parentOid = (String) mc.getProp("parentOid");
        // Returns a one-element list when the parent resolves, and null both when there is no
        // parentOid and when the parent is not found.
        if (parentOid != null) {
            ModelComponent link = findByOid(parentOid, mcs);
            if (link != null) {
                links.add(link);
                return links;
            }
        }
        return null;
    }

    public static ModelComponent findByOid(String oid, Map<String, Map<String, ModelComponent>> mcs) {
        // The category map is keyed by oid, matching extractId.
        return mcs.get(TYPE).get(oid);
    }
}
