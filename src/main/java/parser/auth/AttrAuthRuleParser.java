package parser.auth;

import com.google.common.collect.ImmutableSet;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class AttrAuthRuleParser extends ComponentParser {
    public final static String TYPE = "attrAuthRule";
    private final static String KEY = "name";
    /**
     * Property keys listed here are reported by needFilter; "lastModifyTime" is the only entry.
     */
    public static ImmutableSet<String> filterSet = ImmutableSet.of("lastModifyTime");

    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        return null;
    }

    public boolean needFilter(String propKey) {
        return filterSet.contains(propKey);
    }

    /**
     * Looks up a rule by its name in the "attrAuthRule" map. Returns null if no component of that
     * type was loaded.
     */
    public static ModelComponent findByName(String name, Map<String, Map<String, ModelComponent>> mcs) {
        return mcs.get(TYPE) == null ? null : mcs.get(TYPE).get(name);
    }
}
