/*
 * Keys item classes by the "className" inside their "metaClassBO" map and links each one to the
 * metadata attributes it lists. findByClassName is the shared lookup that the script, relation and
 * authorization parsers use to resolve a class name.
 */
package parser.data;

import com.google.common.collect.Lists;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class ItemClassParser extends ComponentParser {
    public final static String TYPE = "metaItemClass";

    public String extractId(Map<String, Object> props) {
        Map<String, Object> metaClassBO = (Map)props.get("metaClassBO");
        if( metaClassBO == null) return null;
        return metaClassBO.get("className") == null ? null : (String) metaClassBO.get("className");
    }

    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = Lists.newArrayList();
        List<Map<String, Object>> attributeList = (List)mc.getProp("attributes");
        // Each "attributes" entry is a map whose "attributeName" is looked up. Unknown names are
        // skipped, and a name listed twice is linked twice.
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
