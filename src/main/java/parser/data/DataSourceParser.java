/*
 * Keys data sources by their "oid" property and records no outgoing links. Other parsers fetch a
 * data source by that oid through findByOid.
 */
package parser.data;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class DataSourceParser extends ComponentParser {
    public final static String TYPE = "metaDataSource";

    public String extractId(Map<String, Object> props) {
        return (String) props.get("oid");
    }

    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        return null;
    }

    public static ModelComponent findByOid(String oid, Map<String, Map<String, ModelComponent>> mcs) {
        return mcs.get(TYPE).get(oid);
    }
}
