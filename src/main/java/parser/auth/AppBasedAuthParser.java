/*
 * Resolves an app-based authorization component to the item class named by its "className"
 * property, both to record it as a link and to report an integrity failure when that class is
 * absent. findLinks and checkLinks run the same lookup, so for one set of components, one yields a
 * single link exactly when the other yields no failure.
 */
package parser.auth;

import com.google.common.collect.Lists;

import domain.IntegrityFailure;
import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;
import parser.data.ItemClassParser;

import utils.IntegrityUtil;

public class AppBasedAuthParser extends ComponentParser {
    public final static String TYPE = "appBasedAuth";
    private final static String KEY = "oid";

    /**
     * The id is the "oid" property, and a value that is not a String fails the cast.
     */
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = Lists.newArrayList();

        String className = (String) mc.getProp("className");
        ModelComponent clazzMc = ItemClassParser.findByClassName(className, mcs);
        if (clazzMc != null) {
            links.add(clazzMc);
        }

        return links;
    }

    public List<IntegrityFailure> checkLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<IntegrityFailure> res = Lists.newArrayList();

        String className = (String) mc.getProp("className");
        if (ItemClassParser.findByClassName(className, mcs) == null) {
            res.add(IntegrityUtil.notFoundFailure(mc, "metaItemClass", className));
        }

        return res;
    }
}
