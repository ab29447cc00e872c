/*
 * Expands one ComponentView record into several model components: each map in its
 * "componentBOList" becomes a component identified by its own "oid" and carrying the parent's
 * "componentGroupDO". Links for each component come from the v3Content JSON it holds, which
 * ContentAnalyseManager analyses. findByOid lets other parsers resolve component views by oid.
 */
package parser.form;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

/**
 *
 * @description: componentView组件解析器
 */
public class ComponentViewParser extends ComponentParser {

    public static final String TYPE = "ComponentView";

    @Override
    public List<ModelComponent> parse(String type, Map<String, Object> props) {
        List<ModelComponent> res = Lists.newArrayList();
        if(props == null || props.isEmpty()) {
            // Empty or null props yield null, not an empty list.
            return null;
        }
        List<Map<String, Object>> componentBOList = (List<Map<String, Object>>) props.get("componentBOList");
        for(Map<String, Object> componentBO : componentBOList){
            String id = extractId(componentBO);
            // Every entry must carry an oid; a missing one stops parsing with a
            // NullPointerException.
            Preconditions.checkNotNull(id);
            // The shared group is written into each entry's own map, so each component's props
            // hold the group alongside its own fields.
            componentBO.put("componentGroupDO", props.get("componentGroupDO"));
            res.add(new ModelComponent(type, id, componentBO));
        }
        return res;
    }

    @Override
    public String extractId(Map<String, Object> props) {
        return props.get("oid") == null ? null : (String) props.get("oid");
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent modelComponent, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        return ContentAnalyseManager.analyseV3Content((String)modelComponent.getProp("v3Content"), dependencyComponents);
    }

    /**
     * Returns null if no ComponentView map has been registered, like CustomViewParser.findByOid.
     */
    public static ModelComponent findByOid(String oid, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        return dependencyComponents.get(TYPE) == null ? null : dependencyComponents.get(TYPE).get(oid);
    }
}
