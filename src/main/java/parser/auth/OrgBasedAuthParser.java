/*
 * Links an organization-based authorization entry to an application and to the groups or users
 * named as its participant. The application is found from "className" after an optional prefix is
 * removed. The participant is matched by name in both the group and user maps. No match at all
 * returns null.
 */
package parser.auth;

import domain.ModelComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import parser.ComponentParser;
import parser.app.ApplicationParser;
import parser.org.GroupParser;
import parser.org.UserParser;

public class OrgBasedAuthParser extends ComponentParser {
    public final static String TYPE = "orgBasedAuth";
    private final static String KEY = "oid";

    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = new ArrayList<>();

        String className = mc.getProps().get("className").toString();
        if (className != null && !className.equals("")) {
            // Application entries are looked up without the "APP_" prefix: "APP_sales" becomes
            // "sales" by dropping its first four characters, while a name without the prefix is
            // used unchanged.
            if (className.startsWith("APP_")) {
                className = className.substring(4);
            }
            ModelComponent modelComponent = ApplicationParser.findByAppName(className, mcs);
            if (modelComponent != null) {
                links.add(modelComponent);
            }
        }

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
