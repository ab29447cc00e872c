/*
 * Parser for relation class operation definitions. It splits one record into one component per
 * opr, with an id built from metaClassBO.className and the opr's authority. findLinks returns the
 * owning relation class component when it exists, and an empty list rather than null otherwise.
 */
package parser.app;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;
import parser.data.RelationClassParser;

import utils.PropertyUtil;

public class RelationClassOprParser extends ComponentParser {
    public static final String TYPE = "relationClassOpr";

    @Override
    public String extractId(Map<String, Object> props) {
        // Unused, because parse is overridden below and builds ids itself.
        return null;
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = Lists.newArrayList();

        String className = PropertyUtil.splitId(mc.getId()).get(0);
        ModelComponent clazzMc = RelationClassParser.findByClassName(className, mcs);
        if (clazzMc != null) {
            links.add(clazzMc);
        }
        return links;
    }

    @Override
    public List<ModelComponent> parse(String type, Map<String, Object> props) {
        // Same contract as ItemClassOprParser.parse: a missing metaClassBO, oprs or authority
        // throws NullPointerException. There is no filterSet or correct override here, so
        // needFilter uses the base set and correct edits the props it is given directly.
        List<ModelComponent> mcs = Lists.newArrayList();
        Map<String, Object> metaClassBO = (Map<String, Object>) props.get("metaClassBO");
        String className = (String) metaClassBO.get("className");
        Preconditions.checkNotNull(className);
        List<Object> oprs = (List<Object>) props.get("oprs");
        for (Object opr : oprs) {
            Map<String, Object> oprProps = (Map<String, Object>) opr;
            String oprDisplayName = (String) oprProps.get("authority");
            Preconditions.checkNotNull(oprDisplayName);
            mcs.add(new ModelComponent(type, PropertyUtil.buildId(className, oprDisplayName), oprProps));
        }
        return mcs;
    }

    public static ModelComponent findByOid(String oid, Map<String, Map<String, ModelComponent>> mcs) {
        Map<String, ModelComponent> oprs = mcs.get(RelationClassOprParser.TYPE);
        if (oprs == null) {
            return null;
        }
        // Stored oids must be strings for the cast, and the first one equal to the argument is
        // returned.
        for (Map.Entry<String, ModelComponent> entry : oprs.entrySet()) {
            Object oprOid = entry.getValue().getProp("oid");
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
