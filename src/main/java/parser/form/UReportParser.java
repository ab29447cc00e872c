/*
 * Parses UReport components, keyed by their "filename" property rather than an oid; findLinks
 * returns null, so reports record no links to other components.
 */
package parser.form;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

/**
 *
 * @description: UReport组件解析器
 */
public class UReportParser extends ComponentParser {

    public static final String TYPE = "UReport";

    private static final String KEY = "filename";

    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent modelComponent, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        return null;
    }

}
