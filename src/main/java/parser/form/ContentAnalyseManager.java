/*
 * Walks a view's v3Content JSON tree and collects the model components it refers to.
 * analyseV3Content parses the string and hands the top-level element list to analyseElements. That
 * method visits each element's "self" map and then recurses into the element's child "elements".
 * For each self map, analyseElementSelf links the ComponentView named by "componentOid" and,
 * through findOpr, the operation named by each event's "opr_path".
 */
package parser.form;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.app.DWFDesignClassOprParser;
import parser.app.GlobalFunctionParser;
import parser.app.ItemClassOprParser;
import parser.app.RelationClassOprParser;

/**
 *
 * @description: v3Content解析管理器
 */
public class ContentAnalyseManager {
    /**
     * Expects the JSON shape {"data": {"elements": [...]}}; a missing data key fails with an
     * exception.
     */
    public static List<ModelComponent> analyseV3Content(String v3ContentString, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        List<ModelComponent> links = Lists.newArrayList();
        Map<String, Object> v3Content = (Map<String, Object>) JSON.parse(v3ContentString);
        Map<String, Object> data = (Map<String, Object>) v3Content.get("data");
        List<Map<String, Object>> elements = (List<Map<String, Object>>) data.get("elements");
        links.addAll(analyseElements(elements, dependencyComponents));

        return links;
    }

    /**
     * Depth-first: an element's own links come before those of its children, and the same
     * component can appear more than once in the result.
     */
    public static List<ModelComponent> analyseElements(List<Map<String, Object>> elements, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        List<ModelComponent> links = Lists.newArrayList();
        // A leaf element has no "elements" list and adds no further links.
        if (elements == null) {
            return links;
        }
        for (Map<String, Object> element : elements) {
            Map<String, Object> elementSelf = (Map<String, Object>) element.get("self");
            links.addAll(analyseElementSelf(elementSelf, dependencyComponents));
            List<Map<String, Object>> elementsNext = (List<Map<String, Object>>) element.get("elements");
            links.addAll(analyseElements(elementsNext, dependencyComponents));
        }
        return links;
    }

    public static List<ModelComponent> analyseElementSelf(Map<String, Object> elementSelf, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        List<ModelComponent> links = Lists.newArrayList();
        // Every element must have a self map holding properties; if either is missing, a
        // NullPointerException is thrown.
        Map<String, Object> properties = (Map<String, Object>) elementSelf.get("properties");
        ModelComponent component = ComponentViewParser.findByOid((String)properties.get("componentOid"), dependencyComponents);
        if(component != null) {
            links.add(component);
        }
        // Events are optional; an event whose opr_path matches no known operation adds nothing.
        List<Map<String, Object>> events = (List<Map<String, Object>>) properties.get("events");
        if(events != null) {
            for(Map<String, Object> event : events) {
                String opr_path = (String) event.get("opr_path");
                ModelComponent opr = findOpr(opr_path, dependencyComponents);
                if(opr != null) {
                    links.add(opr);
                }
            }
        }
        return links;
    }

    /**
     * Tries the operation types in a fixed order: global functions, DWF design class operations,
     * item class operations, then relation class operations. It returns the first match, or null
     * when none has the oid.
     */
    public static ModelComponent findOpr(String opr_path, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        ModelComponent opr = GlobalFunctionParser.findByOid(opr_path, dependencyComponents);
        if(opr != null) {
            return opr;
        }
        opr = DWFDesignClassOprParser.findByOid(opr_path, dependencyComponents);
        if(opr != null) {
            return opr;
        }
        opr = ItemClassOprParser.findByOid(opr_path, dependencyComponents);
        if(opr != null) {
            return opr;
        }
        opr = RelationClassOprParser.findByOid(opr_path, dependencyComponents);
        if(opr != null) {
            return opr;
        }
        return null;
    }
}
