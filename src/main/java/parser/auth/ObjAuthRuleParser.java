/*
 * Gathers the components that an object authorization rule points to: the classes and attribute
 * named as in data access control, the role given by oid, and the attribute rule named by
 * "ruleName". Properties are read in a fixed order (class, attribute, role, rule). Each non-empty
 * one is resolved through another parser's static finder, and hits are appended in that order. No
 * hits gives null instead of an empty list.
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

public class ObjAuthRuleParser extends ComponentParser {
    public final static String TYPE = "objAuthRule";
    /**
     * Unlike the oid-keyed auth parsers, this rule is identified by its "id" property.
     */
    private final static String KEY = "id";

    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = new ArrayList<>();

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

        // The role is resolved by oid rather than by name, against both groups and users; with one
        // match in each map this block adds two links.
        String roleOid = mc.getProps().get("roleOid").toString();
        if (roleOid != null && !roleOid.equals("")) {
            ModelComponent modelComponent = GroupParser.findByOid(roleOid, mcs);
            if (modelComponent != null) {
                links.add(modelComponent);
            }
            modelComponent = UserParser.findByOid(roleOid, mcs);
            if (modelComponent != null) {
                links.add(modelComponent);
            }
        }


        // ruleName links to an "attrAuthRule" component found by its name, for at most seven links
        // overall: three classes, one attribute, two roles and one rule.
        String ruleName = mc.getProps().get("ruleName").toString();
        if (ruleName != null && !ruleName.equals("")) {
            ModelComponent modelComponent = AttrAuthRuleParser.findByName(ruleName, mcs);
            if (modelComponent != null) {
                links.add(modelComponent);
            }
        }

        return links.isEmpty() ? null : links;
    }
}
