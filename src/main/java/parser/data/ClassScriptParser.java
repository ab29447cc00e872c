/*
 * Identifies a class script by the "id" inside its nested "script2Class" map and links the script
 * to the one class it belongs to.
 */
package parser.data;

import com.google.common.collect.Lists;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class ClassScriptParser extends ComponentParser {
    public final static String TYPE = "classScript";
    private final static String KEY = "id";

    public String extractId(Map<String, Object> props) {
        Map<String, Object> innerProps = (Map)props.get("script2Class");
        return innerProps.get(KEY) == null ? null : (String) innerProps.get(KEY);
    }

    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = Lists.newArrayList();


        // The item class map is consulted first, and the relation class map only when that misses.
        // A name present in both links just the item class, so the list holds at most one entry,
        // or none.
        String className = (String) mc.getProp("script2Class.className");
        ModelComponent itemClass = ItemClassParser.findByClassName(className, mcs);
        if (itemClass != null) {
            links.add(itemClass);
        } else {
            ModelComponent relationClass = RelationClassParser.findByClassName(className, mcs);
            if(relationClass != null) {
                links.add(relationClass);
            }
        }

        return links;
    }

}
