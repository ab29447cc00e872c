/*
 * Handles external classes and views stored under the "ExternalClassAndView" type, keyed like item
 * classes by the "className" inside "metaClassBO". Each one links to the data source whose oid
 * sits in "metaClassBO.dataSourceOid". findByClassName lets the authorization parsers resolve
 * class names against this map.
 */
package parser.data;

import com.google.common.collect.Lists;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class ExternalClassParser extends ComponentParser {
    public final static String TYPE = "ExternalClassAndView";

    public String extractId(Map<String, Object> props) {
        Map<String, Object> metaClassBO = (Map)props.get("metaClassBO");
        if( metaClassBO == null) return null;
        return metaClassBO.get("className") == null ? null : (String) metaClassBO.get("className");
    }

    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = Lists.newArrayList();
        String dataSourceOid = (String) mc.getProp("metaClassBO.dataSourceOid");
        // A null or zero-length oid adds nothing; otherwise the findByOid result is appended as
        // returned.
        if(dataSourceOid != null && dataSourceOid.length() != 0) {
            links.add(DataSourceParser.findByOid(dataSourceOid, mcs));
        }

        return links;
    }

    public static ModelComponent findByClassName(String className, Map<String, Map<String, ModelComponent>> mcs) {
        return mcs.get(TYPE) == null ? null : mcs.get(TYPE).get(className);
    }
}
