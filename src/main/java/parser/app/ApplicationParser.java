/*
 * Parser for application components, keyed by appInfoDO.appName. findLinks walks the application's
 * nested node tree breadth-first and links each node's opr.viewOid to matching component views and
 * custom views. Two static finders let other code look up an application by name or by
 * appInfoDO.id.
 */
package parser.app;

import domain.ModelComponent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import parser.ComponentParser;
import parser.form.ComponentViewParser;
import parser.form.CustomViewParser;

public class ApplicationParser extends ComponentParser {
    public static final String TYPE = "application";


    /**
     * 从 props（map）中抽取 ModelComponent 的 id (key)
     *
     * @param props
     * @return String
     */
    @Override
    public String extractId(Map<String, Object> props) {
        // A missing appInfoDO or appName yields null, which makes the inherited parse throw. An
        // appInfoDO that is not a map throws ClassCastException here.
        Map<String, Object> appInfoDO = (Map<String, Object>) props.get("appInfoDO");
        if (appInfoDO == null) {
            return null;
        }
        return appInfoDO.get("appName") == null ? null : (String) appInfoDO.get("appName");
    }

    /**
     * 查找组件的关联组件
     *
     * @param mc
     * @param mcs
     * @return List<ModelComponent>
     */
    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = new ArrayList<>();
        if (mc.getProps() == null) {
            return null;
        }

        // Breadth-first queue seeded with the root props. Each polled node adds its children to
        // the queue, so nodes at any depth are visited.
        Queue<Map<String, Object>> queue = new LinkedList<>();
        queue.add(mc.getProps());
        while (!queue.isEmpty()) {
            Map<String, Object> current = queue.poll();
            if (current.get("opr") != null) {
                Map<String, Object> opr = (LinkedHashMap<String, Object>) current.get("opr");
                String viewOid = opr.get("viewOid") == null ? null : (String) opr.get("viewOid");
                // Both view kinds are searched with the same oid, so one node can add two links. A
                // viewOid repeated across nodes adds its view again. A node whose opr lacks
                // viewOid still runs both searches with null.
                ModelComponent link = ComponentViewParser.findByOid(viewOid, mcs);
                if (link != null) {
                    links.add(link);
                }
                link = CustomViewParser.findByOid(viewOid, mcs);
                if (link != null) {
                    links.add(link);
                }
            }
            if (current.get("children") != null) {
                // Children must be an ArrayList of LinkedHashMap nodes; any other list or map type
                // fails the cast with ClassCastException.
                List<Object> children = (ArrayList<Object>) current.get("children");
                for (Object child : children) {
                    queue.add((LinkedHashMap<String, Object>) child);
                }
            }
        }
        return links.isEmpty() ? null : links;
    }

    /**
     * 通过appName查找组件
     *
     * @param appName
     * @param mcs
     * @return ModelComponent
     */
    public static ModelComponent findByAppName(String appName, Map<String, Map<String, ModelComponent>> mcs) {
        // Requires an application entry in mcs. When it is absent, mcs.get returns null and the
        // chained get throws NullPointerException; findById checks for this case instead.
        return mcs.get(ApplicationParser.TYPE).get(appName);
    }

    /**
     * 通过应用id查找组件
     *
     * @param id
     * @param mcs
     * @return ModelComponent
     */
    public static ModelComponent findById(String id, Map<String, Map<String, ModelComponent>> mcs) {
        Map<String, ModelComponent> application = mcs.get(ApplicationParser.TYPE);
        if (application == null) {
            return null;
        }
        // Linear scan that returns the first component whose appInfoDO.id equals id. A non-string
        // id value fails the cast.
        for (Map.Entry<String, ModelComponent> entry : application.entrySet()) {
            Object appId = entry.getValue().getProp("appInfoDO.id");
            if (appId == null) {
                continue;
            }
            String appIdStr = (String) appId;
            if (appIdStr.equals(id)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
