/*
 * Keys relation classes by the "className" inside "metaRelationBO" and links each one to the two
 * classes it connects and to its attributes. The end class names come from
 * "metaRelationBO.leftClass" and "metaRelationBO.rightClass" and are resolved with
 * ItemClassParser, so only item classes are found as ends.
 */
package parser.data;

import com.google.common.collect.Lists;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class RelationClassParser extends ComponentParser {
    public final static String TYPE = "metaRelationClass";

    public String extractId(Map<String, Object> props) {
        Map<String, Object> metaRelationBO = (Map)props.get("metaRelationBO");
        if( metaRelationBO == null) return null;
        return metaRelationBO.get("className") == null ? null : (String) metaRelationBO.get("className");
    }

    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = Lists.newArrayList();
        String leftClassName = (String) mc.getProp("metaRelationBO.leftClass");
        // Both end lookups are appended unconditionally, so entries zero and one are always the
        // left and right results, each null when not found, and attribute links start at index
        // two.
        links.add(ItemClassParser.findByClassName(leftClassName, mcs));
        String rightClassName = (String) mc.getProp("metaRelationBO.rightClass");
        links.add(ItemClassParser.findByClassName(rightClassName, mcs));

        List<Map<String, Object>> attributeList = (List)mc.getProp("attributes");
        for(Map<String, Object> attribute : attributeList) {
            String attributeName = (String)  attribute.get("attributeName");
            ModelComponent attributeMC = AttributeParser.findByAttributeName(attributeName, mcs);
            if(attributeMC != null) {
                links.add(attributeMC);
            }
        }

        return links;
    }

    public static ModelComponent findByClassName(String className, Map<String, Map<String, ModelComponent>> mcs) {
        return mcs.get(TYPE) == null ? null : mcs.get(TYPE).get(className);
    }

}
