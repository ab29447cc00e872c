/*
 * Parses AppTheme components, whose id is the "oid" property; findLinks returns null, so a theme
 * records no links to other components.
 */
package parser.form;

import domain.ModelComponent;

import java.util.List;
import java.util.Map;

import parser.ComponentParser;

public class AppThemeParser extends ComponentParser {
    public static final String TYPE = "AppTheme";

    public static final String KEY = "oid";

    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        return null;
    }
}
