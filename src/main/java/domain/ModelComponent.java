/*
 * Describes one model component by type, id, optional links and a map of properties that may nest
 * further maps. getProp reads a nested property by a dotted path, and getTypeAndIdMap exposes the
 * type and id as a small map.
 */
package domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelComponent implements Serializable {

    private static final String TYPE_KEY = "type";

    private static final String ID_KEY = "id";

    private String type;

    private String id;

    private List<ModelComponent> links;

    private List<Map<String, String>> linksV2;

    private Map<String, Object> props;

    public ModelComponent(String type, String id, Map<String, Object> props) {
        this.type = type;
        this.id = id;
        this.props = props;
    }

    /**
     * The path is split on dots and the maps are walked one key per step. Example: with props
     * {a:{b:5}}, "a.b" gives 5, "a" gives the map {b:5}, "a.b.c" stops at 5 and returns it, and a
     * missing key or null props gives null.
     */
    public Object getProp(String keyPath) {
        String[] keys = keyPath.split("\\.");
        return findValueRecursive(props, keys, 0);
    }

    private Object findValueRecursive(Map<String, Object> map, String[] keys, int index) {
        if (map != null && index < keys.length) {
            Object value = map.get(keys[index]);
            if (value instanceof Map && index < keys.length - 1) {
                return findValueRecursive((Map<String, Object>) value, keys, index + 1);
            } else {
                return value;
            }
        }
        return null;
    }

    /**
     * Builds a new map on each call, so changing it never touches the component's fields; both
     * values may be null.
     */
    public Map<String, String> getTypeAndIdMap() {
        return new HashMap<String, String>() {{
            put(TYPE_KEY, type);
            put(ID_KEY, id);
        }};
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public List<ModelComponent> getLinks() {
        return links;
    }

    public List<Map<String, String>> getLinksV2() {
        return linksV2;
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLinks(List<ModelComponent> links) {
        this.links = links;
    }

    public void setLinksV2(List<Map<String, String>> linksV2) {
        this.linksV2 = linksV2;
    }

    public void setProps(Map<String, Object> props) {
        this.props = props;
    }

    public ModelComponent() {
    }

}
