/*
 * Collects the model components that a data access control entry refers to, using three string
 * properties: "className", "attrName" and "participant". Each non-empty value is resolved through
 * the static finders of other parsers, which index the type map in mcs by that value. Every hit is
 * appended in a fixed order. An empty result is reported as null rather than as an empty list.
 */
package parser.auth;

import domain.ModelComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import parser.ComponentParser;
import parser.data.AttributeParser;
import parser.data.ExternalClassParser;
import parser.data.ItemClassParser;
import parser.data.RelationClassParser;
import parser.org.GroupParser;
import parser.org.UserParser;

public class DataAccessControlParser extends ComponentParser {
    public final static String TYPE = "dataAccessControl";
    private final static String KEY = "oid";

    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = new ArrayList<>();

        // A class name is tried against item, relation and external classes independently, so a
        // name present in more than one of those maps links to each; this block adds at most three
        // links.
        String className = mc.getProps().get("className").toString();
        if (className != null && !className.equals("")) {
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
        }

        String attrName = mc.getProps().get("attrName").toString();
        if (attrName != null && !attrName.equals("")) {
            ModelComponent modelComponent = AttributeParser.findByAttributeName(attrName, mcs);
            if (modelComponent != null) {
                links.add(modelComponent);
            }
        }

        // The participant is matched by name against both groups and users, so the same string can
        // link to one of each.
        String participant = mc.getProps().get("participant").toString();
        if (participant != null && !participant.equals("")) {
            ModelComponent modelComponent = GroupParser.findByName(participant, mcs);
            if (modelComponent != null) {
                links.add(modelComponent);
            }
            modelComponent = UserParser.findByName(participant, mcs);
            if (modelComponent != null) {
                links.add(modelComponent);
            }
        }


        return links.isEmpty() ? null : links;
    }
}
