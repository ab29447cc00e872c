/*
 * Parser for design-class operation components, keyed by their oid string. findLinks looks up the
 * targetClass name among item, relation and external class components and adds every match, so one
 * operation can link to up to three classes. findByOid scans this type's components for a given
 * oid.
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

public class DWFDesignClassOprParser extends ComponentParser {
    public static final String TYPE = "dwfDesignClassOpr";
    private static final String KEY = "oid";
    /**
     * This static field hides the inherited instance filterSet. needFilter is overridden below so
     * that these three keys are used instead of the empty base set.
     */
    public static ImmutableSet<String> filterSet = ImmutableSet.of("createTime", "modifyTime", "oprScript");

    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        Object targetClass = mc.getProps().get("targetClass");
        // A non-string targetClass is converted with toString, so the lookups below see its string
        // form.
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
        Map<String, ModelComponent> oprs = mcs.get(DWFDesignClassOprParser.TYPE);
        if (oprs == null) {
            return null;
        }
        // Linear scan in which the first entry whose oid equals the argument wins. A null argument
        // matches nothing, and a stored oid that is not a string fails the cast.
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
