/*
 * Turns group entries, including their nested "children", into ModelComponents of one type and
 * resolves groups for other parsers. parse recurses through the children, so one top-level props
 * map yields the group and all its descendants in a flat list. Each group's id is the "name"
 * inside its nested "self" map. findLinks maps the direct children back to components by that
 * name, and findByOid lets relation parsers resolve a group from its oid.
 */
package parser.org;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class GroupParser extends ComponentParser {
    public static final String TYPE = "group";
    private static final String KEY = "name";
    public static ImmutableSet<String> filterSet = ImmutableSet.of("lastModifyTime", "createTime");
    @Override
    public String extractId(Map<String, Object> props) {
        // Unlike the flat parsers, a group keeps its identifying fields under a nested "self" map,
        // so a missing "self" gives a null id.
        Object self = props.get("self");
        if (self == null)
            return null;

        Map<String, Object> selfGroup=(Map<String, Object>) self;
        return selfGroup.get(KEY) == null ? null : (String) selfGroup.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = Lists.newArrayList();
        // Only direct children become links; each child is looked up by its own self.name in the
        // already-built group map.
        List<Map<String, Object>> subGroupList = (List<Map<String, Object>>) mc.getProp("children");

        for (Map<String, Object> subGroup : subGroupList) {
            Map<String, Object> subGroupSelf = (Map<String, Object>) subGroup.get("self");
            String subGroupName = (String) subGroupSelf.get(KEY);
            links.add(findByName(subGroupName, mcs));
        }

        return links;
    }

    // group里的subGroup和model.yml中的group对象一样的，都属于GroupParser的管辖
    @Override
    public List<ModelComponent> parse(String type, Map<String, Object> props) {
        List<ModelComponent> res = Lists.newArrayList();
        if (props == null || props.isEmpty()) {
            return null;
        }
        String id = extractId(props);
        // A group without self.name stops parsing with a NullPointerException, so no component is
        // built with a null id.
        Preconditions.checkNotNull(id);

        ModelComponent mc = new ModelComponent(type, id, props);
        res.add(mc);

        // The recursion lists the parent before its descendants, depth first; for A with child B,
        // which has child C, the result is [A, B, C].
        List<Map<String, Object>> subGroupList = (List<Map<String, Object>>) props.get("children");
        for (Map<String, Object> subGroup : subGroupList) {
            List<ModelComponent> subRes = parse(type, subGroup);
            for (ModelComponent modelComponent : subRes) {
                res.add(modelComponent);
            }
        }
        return res;
    }

    @Override
    public boolean needFilter(String propKey) {
        return filterSet.contains(propKey);
    }

    /**
     * Scans every group linearly and returns the first whose "self.oid" matches; null when no
     * group map exists or nothing matches.
     */
    public static ModelComponent findByOid(String oid, Map<String, Map<String, ModelComponent>> mcs) {
        Map<String, ModelComponent> groups = mcs.get(TYPE);
        if (groups == null) {
            return null;
        }
        for (Map.Entry<String, ModelComponent> entry : groups.entrySet()) {
            // Entries with no oid are skipped, not compared.
            Object groupOid = entry.getValue().getProp("self.oid");
            if (groupOid == null) {
                continue;
            }
            String groupOidStr = (String) groupOid;
            if (groupOidStr.equals(oid)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static ModelComponent findByName(String name, Map<String, Map<String, ModelComponent>> mcs) {
        // Indexes the group map directly by the given name, matching the name-based id from
        // extractId.
        return mcs.get(TYPE).get(name);
    }
}
