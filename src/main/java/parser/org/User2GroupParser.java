/*
 * Handles user-to-group relation records, each identified by its own "oid" and pointing at a user
 * through "leftOid" and a group through "rightOid". findLinks resolves both ends through the user
 * and group parsers. checkLinks reports each end whose oid is set but matches no component. Only
 * lastModifyTime is treated as filterable.
 */
package parser.org;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import domain.IntegrityFailure;
import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

import utils.IntegrityUtil;

public class User2GroupParser extends ComponentParser {

    public static final String TYPE = "user2group";
    private static final String KEY = "oid";
    public static ImmutableSet<String> filterSet = ImmutableSet.of("lastModifyTime");
    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String)props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = Lists.newArrayList();
        String leftOid = (String) mc.getProp("leftOid");
        // The list always has two entries, user first and group second; either may be null when
        // its oid matches nothing.
        links.add(UserParser.findByOid(leftOid, mcs));
        String rightOid = (String) mc.getProp("rightOid");
        links.add(GroupParser.findByOid(rightOid, mcs));
        return links;
    }

    @Override
    public List<IntegrityFailure> checkLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<IntegrityFailure> res = Lists.newArrayList();
        Object userOid = mc.getProp("leftOid");
        // An absent oid is not reported; only an oid present but unresolved adds a failure.
        if(userOid != null){
            String userOidStr = (String) userOid;
            if(UserParser.findByOid(userOidStr, mcs) == null){
                res.add(IntegrityUtil.notFoundFailure(mc, UserParser.TYPE, userOidStr));
            }
        }
        Object groupOid = mc.getProp("rightOid");
        if(groupOid != null){
            String groupOidStr = (String) groupOid;
            if(GroupParser.findByOid(groupOidStr, mcs) == null){
                // Both ends are checked independently, so one record can yield zero, one or two
                // failures.
                res.add(IntegrityUtil.notFoundFailure(mc, GroupParser.TYPE, groupOidStr));
            }
        }

        return res;
    }

    @Override
    public boolean needFilter(String propKey) {
        return filterSet.contains(propKey);
    }
}
