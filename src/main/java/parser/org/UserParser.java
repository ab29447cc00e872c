/*
 * Parses user components, identified by "name", with no outgoing links, and offers lookups used by
 * relation parsers. findByOid scans by the top-level "oid" property, while findByName indexes the
 * user map by name. The two timestamp keys in filterSet are reported as filterable.
 */
package parser.org;

import com.google.common.collect.ImmutableSet;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class UserParser extends ComponentParser {

    public static final String TYPE = "user";
    private static final String KEY = "name";
    public static ImmutableSet<String> filterSet = ImmutableSet.of("lastModifyTime", "createTime");
    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String)props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        return null;
    }

    @Override
    public boolean needFilter(String propKey) {
        return filterSet.contains(propKey);
    }

    /**
     * Linear scan returning the first user whose top-level "oid" equals the argument; null when
     * there is no user map or no match.
     */
    public static ModelComponent findByOid(String oid, Map<String, Map<String, ModelComponent>> mcs) {
        Map<String, ModelComponent> users = mcs.get(TYPE);
        if (users == null) {
            return null;
        }
        for (Map.Entry<String, ModelComponent> entry : users.entrySet()) {
            // Users keep "oid" at the top level, whereas groups keep it under "self".
            Object userOid = entry.getValue().getProp("oid");
            if (userOid == null) {
                continue;
            }
            String userOidStr = (String) userOid;
            if (userOidStr.equals(oid)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static ModelComponent findByName(String name, Map<String, Map<String, ModelComponent>> mcs) {
        // Relies on the user map being keyed by name, as extractId produces.
        return mcs.get(TYPE).get(name);
    }
}
