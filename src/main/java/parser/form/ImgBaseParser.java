/*
 * Parses imgBase components, identified by their "oid" property; findLinks returns null, so images
 * record no links to other components.
 */
package parser.form;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class ImgBaseParser extends ComponentParser {

    public static final String TYPE = "imgBase";
    public static final String KEY = "oid";

    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent modelComponent, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        return null;
    }
}
