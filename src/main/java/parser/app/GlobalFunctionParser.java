/*
 * Parser for global function components, each identified by its oid string. Links come from the
 * targetClass name, looked up in turn among item classes, relation classes and external classes.
 * Each hit is added, so the result holds one to three components, or is null when none match.
 */
package parser.app;

import com.google.common.collect.ImmutableSet;

import domain.ModelComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import parser.ComponentParser;
import parser.data.ExternalClassParser;
import parser.data.ItemClassParser;
import parser.data.RelationClassParser;

public class GlobalFunctionParser extends ComponentParser {
    public static final String TYPE = "globalFunction";
    private static final String KEY = "oid";
    /**
     * Hides the base instance filterSet. Without the needFilter override below, the base method
     * would test the empty set and filter nothing.
     */
    public static ImmutableSet<String> filterSet = ImmutableSet.of("modifyTime", "oprScript", "createTime");

    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        // getProps must be non-null here, because unlike ApplicationParser.findLinks this method
        // reads it without a check.
        Object targetClass = mc.getProps().get("targetClass");
        String className = targetClass == null ? null : targetClass.toString();
        if (className == null || className.equals("")) {
            return null;
        }
        List<ModelComponent> links = new ArrayList<>();
        ModelComponent modelComponent = ItemClassParser.findByClassName(className, mcs);
        if (modelComponent != null) {
            links.add(modelComponent);
        }
        modelComponent = RelationClassParser.findByClassName(className, mcs);
        if (modelComponent != null) {
            links.add(modelComponent);
        }
        modelComponent = ExternalClassParser.findByClassName(className, mcs);
        if (modelComponent != null) {
            links.add(modelComponent);
        }
        return links.isEmpty() ? null : links;
    }

    @Override
    public boolean needFilter(String propKey) {
        return filterSet.contains(propKey);
    }

    public static ModelComponent findByOid(String oid, Map<String, Map<String, ModelComponent>> mcs) {
        Map<String, ModelComponent> oprs = mcs.get(GlobalFunctionParser.TYPE);
        if (oprs == null) {
            return null;
        }
        // Returns the first component, in map iteration order, whose stored oid equals the given
        // one. Stored values must be strings for the cast.
        for (Map.Entry<String, ModelComponent> entry : oprs.entrySet()) {
            Object oprOid = entry.getValue().getProp(KEY);
            if (oprOid == null) {
                continue;
            }
            String oprOidStr = (String) oprOid;
            if (oprOidStr.equals(oid)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
