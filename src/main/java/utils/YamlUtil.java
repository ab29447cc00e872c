/*
 * Reads and writes YAML files as nested maps with SnakeYAML, and lets callers get, set or remove a
 * value by a key path. The path methods split the path on PropertyUtil.PROP_KEY_SEPARATOR and walk
 * the maps one key at a time. The set and remove methods walk through parentOf, which can create
 * missing levels. A shared Jackson YAML mapper is also exposed for mapping to objects.
 */
package utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlUtil {

    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory());

    public static ObjectMapper getYamlMapper() {
        return YAML_MAPPER;
    }

    /**
     * 读取yaml文件，映射为LinkedHashMap，列表为ArrayList
     *
     * @param path 文件路径
     * @return 文件内容
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> readYamlFile(String path) {
        try (InputStream input = Files.newInputStream(Paths.get(path))) {
            // An empty document loads as null, which is returned as is.
            return (Map<String, Object>) new Yaml().load(input);
        } catch (IOException e) {
            // IOException is rethrown unchecked with the path in its message, so callers need no
            // throws clause.
            throw new RuntimeException("fail to read " + path, e);
        }
    }

    /**
     * 以块格式写入yaml文件，覆盖原文件
     */
    public static void writeYamlFile(String path, Map<String, Object> map) {
        DumperOptions options = new DumperOptions();
        // BLOCK style writes nested maps and lists as indented lines instead of inline {} and []
        // forms.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        try (Writer writer = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(map, writer);
        } catch (IOException e) {
            throw new RuntimeException("fail to write " + path, e);
        }
    }

    /**
     * 按属性路径（以PropertyUtil.PROP_KEY_SEPARATOR分隔）取值，路径不存在返回null
     */
    @SuppressWarnings("unchecked")
    public static Object getValueByPath(Map<String, Object> map, String path) {
        Object value = map;
        for (String key : splitPath(path)) {
            // A missing key or a non-map value before the last key ends the walk with null. For
            // example, with keys a, b, c and a mapped to a string, the result is null.
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<String, Object>) value).get(key);
        }
        return value;
    }

    /**
     * 按属性路径赋值，途中缺失的Map会被创建
     */
    public static void putValueByPath(Map<String, Object> map, String path, Object value) {
        String[] keys = splitPath(path);
        // The last key is the leaf. With keys a, b, c on an empty map, parentOf creates a and then
        // b inside it, and c is put into b.
        parentOf(map, keys, true).put(keys[keys.length - 1], value);
    }

    /**
     * 按属性路径删除值，路径不存在时不做处理
     */
    public static void deleteValueByPath(Map<String, Object> map, String path) {
        String[] keys = splitPath(path);
        Map<String, Object> parent = parentOf(map, keys, false);
        if (parent != null) {
            // Only the leaf key is removed; intermediate maps stay in place even if they become
            // empty.
            parent.remove(keys[keys.length - 1]);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parentOf(Map<String, Object> map, String[] keys, boolean create) {
        Map<String, Object> current = map;
        // Stops one key short of the end, so the map returned is the one that holds or will hold
        // the last key.
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = current.get(keys[i]);
            // When create is true, any non-map value on the way is replaced by a new
            // LinkedHashMap, not only a missing one. The LinkedHashMap keeps insertion order when
            // the map is written back.
            if (!(next instanceof Map)) {
                if (!create) {
                    return null;
                }
                next = new LinkedHashMap<String, Object>();
                current.put(keys[i], next);
            }
            current = (Map<String, Object>) next;
        }
        return current;
    }

    private static String[] splitPath(String path) {
        // Pattern.quote makes the separator literal, because String.split takes a regular
        // expression.
        return path.split(Pattern.quote(PropertyUtil.PROP_KEY_SEPARATOR));
    }
}
