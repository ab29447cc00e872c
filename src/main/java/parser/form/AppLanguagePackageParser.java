/*
 * Parses AppLanguagePackage components, taking each one's id from its "oid" property and linking
 * it to the application named by its "appId" property through ApplicationParser.findById.
 */
package parser.form;

import domain.ModelComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import parser.ComponentParser;
import parser.app.ApplicationParser;

public class AppLanguagePackageParser extends ComponentParser {
    public static final String TYPE = "AppLanguagePackage";

    public static final String KEY = "oid";

    @Override
    public String extractId(Map<String, Object> props) {
        return props.get(KEY) == null ? null : (String) props.get(KEY);
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        List<ModelComponent> links = new ArrayList<>();
        // Objects.toString with a null default keeps a missing appId as null, so an absent id and
        // an empty id both skip the lookup.
        String appId = Objects.toString(mc.getProps().get("appId"), null);

        if(appId != null && !appId.equals("")) {
            ModelComponent link = ApplicationParser.findById(appId, mcs);
            if(link != null) {
                links.add(link);
            }
        }
        // Returns null rather than an empty list when no application was found.
        return links.isEmpty() ? null : links;
    }
}
