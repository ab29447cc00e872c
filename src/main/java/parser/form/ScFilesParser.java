/*
 * Parses scFiles entries keyed by their "filename" property. They link to nothing, and findByName
 * lets other parsers, such as LikedScParser, look one up by file name.
 */
package parser.form;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

/**
 *
 * @description: 外部控件文件解析器
 */
public class ScFilesParser extends ComponentParser {

    public static final String TYPE = "scFiles";

    @Override
    public String extractId(Map<String, Object> props) {
        return props.get("filename") == null ? null : (String) props.get("filename");
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent modelComponent, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        return null;
    }

    /**
     * Expects the scFiles map to be registered; without it the lookup throws a
     * NullPointerException.
     */
    public static ModelComponent findByName(String name, Map<String, Map<String, ModelComponent>> dependencyComponents){
        return dependencyComponents.get(TYPE).get(name);
    }
}
