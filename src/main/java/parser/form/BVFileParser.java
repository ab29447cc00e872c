/*
 * Parses BVFile components keyed by their "filename" property rather than an oid; findLinks
 * returns null, so these files link to nothing.
 */
package parser.form;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class BVFileParser extends ComponentParser {

    public static final String TYPE = "BVFile";
    public static final String KEY = "filename";

    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent modelComponent, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        return null;
    }
}
