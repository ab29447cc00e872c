/*
 * Parses favoriteSuperControl components by oid and links each one to the scFiles entry named
 * after that oid.
 */
package parser.form;

import com.google.common.collect.Lists;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

/**
 *
 * @description: 喜好超控解析器
 */
public class LikedScParser extends ComponentParser {

    public static final String TYPE = "favoriteSuperControl";

    private static final String KEY = "oid";
    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent modelComponent, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        List<ModelComponent> links = Lists.newArrayList();
        // The file name is the oid plus "_html.html", so oid abc looks up abc_html.html; with no
        // oid the name becomes null_html.html.
        String filename = modelComponent.getProp("oid") + "_html.html";
        ModelComponent scFile = ScFilesParser.findByName(filename, dependencyComponents);
        if(scFile != null) {
            links.add(scFile);
        }
        // Returns an empty list, not null, when no matching file exists.
        return links;
    }

}
