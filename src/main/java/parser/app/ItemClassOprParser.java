/*
 * Parser for item class operation definitions. One input record, holding metaClassBO.className and
 * an oprs list, becomes one component per opr. Each component's id is built from the class name
 * and that opr's authority, and the opr map is its props. Links and integrity checks point back to
 * the owning item class, found from the first part of the id. correct receives the whole record
 * and changes only the opr whose authority matches the id.
 */
package parser.app;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import domain.IntegrityFailure;
import domain.ModelComponent;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.MutablePair;

import parser.ComponentParser;
import parser.data.ItemClassParser;

import utils.IntegrityUtil;
import utils.PropertyUtil;

/**
 * 业务类权限定义解析
 */
public class ItemClassOprParser extends ComponentParser {
    public static final String TYPE = "itemClassOpr";
    public static ImmutableSet<String> filterSet = ImmutableSet.of("modifyTime");

    @Override
    public String extractId(Map<String, Object> props) {
        // Not used by this parser's own parse, which builds ids itself; the inherited parse would
        // reject this null.
        return null;
    }

    @Override
    public List<ModelComponent> parse(String type, Map<String, Object> props) {
        List<ModelComponent> mcs = Lists.newArrayList();
        // A missing metaClassBO or oprs, or any opr without authority, throws
        // NullPointerException. For example, className Order with authorities view and edit yields
        // two components.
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

    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = Lists.newArrayList();
        // Uses the first part of the split id as the class name. When no item class has that name,
        // the result is an empty list, not null.
        String className = PropertyUtil.splitId(mc.getId()).get(0);
        ModelComponent clazzMc = ItemClassParser.findByClassName(className, mcs);
        if (clazzMc != null) {
            links.add(clazzMc);
        }
        return links;
    }

    @Override
    public List<IntegrityFailure> checkLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<IntegrityFailure> res = Lists.newArrayList();
        String className = PropertyUtil.splitId(mc.getId()).get(0);
        if (ItemClassParser.findByClassName(className, mcs) == null) {
            // A missing owning class gives a single failure naming the metaItemClass type and the
            // class name; an empty list means the link holds.
            res.add(IntegrityUtil.notFoundFailure(mc, "metaItemClass", className));
        }
        return res;
    }

    public static ModelComponent findByClassNameAndDisplayName(
            String className,
            String displayName,
            Map<String, Map<String, ModelComponent>> mcs
    ) {
        if (mcs.get(ItemClassOprParser.TYPE) == null) {
            return null;
        }
        // Direct map lookup by the same composed id that parse assigns, so no scan is needed.
        return mcs.get(ItemClassOprParser.TYPE).get(PropertyUtil.buildId(className, displayName));
    }

    public static ModelComponent findByOid(String oid, Map<String, Map<String, ModelComponent>> mcs) {
        Map<String, ModelComponent> itemClassOprs = mcs.get(ItemClassOprParser.TYPE);
        if (itemClassOprs == null) {
            return null;
        }
        for (Map.Entry<String, ModelComponent> entry : itemClassOprs.entrySet()) {
            // Each component's props are a single opr map, so its top-level "oid" is compared.
            Object oprId = entry.getValue().getProp("oid");
            if (oprId == null) {
                continue;
            }
            // Objects.equals needs no cast, so a stored oid that is not a string simply fails to
            // match.
            if (Objects.equals(oid, oprId)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public boolean needFilter(String propKey) {
        return filterSet.contains(propKey);
    }

    @Override
    public void correct(String id, Map<String, Object> props, MutablePair<Map<String, Object>, Set<String>> changes) {
        // The second part of the id is the authority. The first opr with that authority receives
        // the changes and the loop stops; if none matches, props is left unchanged.
        String changedId = PropertyUtil.splitId(id).get(1);
        List<Map<String, Object>> oprs = (List<Map<String, Object>>) props.get("oprs");
        for (Map<String, Object> opr : oprs) {
            String oprId = (String) opr.get("authority");
            if (Objects.equals(changedId, oprId)) {
                super.correct(id, opr, changes);
                break;
            }
        }
    }
}
