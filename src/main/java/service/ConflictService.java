/*
 * Detects and resolves conflicts between two sets of model changes that touch the same component.
 * writeConflictFiles pairs differences by type and id and drops changes that agree on both sides.
 * It appends a marked conflict block per remaining component to the conflict file and dumps the
 * paired differences, without links, to a raw file. Once the conflict file has been edited,
 * resolveConflicts reads both files back. It flattens the chosen props to dotted leaf paths and
 * has each component's parser correct the model config, which is then rewritten.
 * isConflictResolved reports whether the edited file parses.
 */
package service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import constant.ConflictConstants;

import domain.DiffProps;
import domain.Difference;
import domain.ModelComponent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import parser.ComponentParser;
import parser.ComponentParserFactory;

import utils.DifferenceRepresenter;
import utils.FileUtil;
import utils.WorkspaceUtil;
import utils.YamlUtil;

public class ConflictService {
    private static final Logger logger = LogManager.getLogger(ConflictService.class);
    private static final String LINE_BREAK = "\n";
    private static final String INDENT = "    ";
    /**
     * Components of type "file" never produce conflict entries.
     */
    private static final Set<String> IGNORE_TYPES = Sets.newHashSet("file");

    public static void resolveConflicts(Git git) {
        String rawFilePath = WorkspaceUtil.getRawFilePath(git);
        String conflictFilePath = WorkspaceUtil.getConflictFilePath(git);
        // With no conflict file present there is nothing to resolve.
        if (!FileUtil.isFileExists(conflictFilePath)) {
            return;
        }
        Map<String, Map<String, MutablePair<Difference, Difference>>> rawDiffs = ConflictService.readYamlFile(rawFilePath);
        if (MapUtils.isEmpty(rawDiffs)) {
            return;
        }
        Map<String, Map<String, MutablePair<Map<String, Object>, Set<String>>>> changes = Maps.newHashMap();
        rawDiffs.forEach((type, v) -> {
            // Every type and id in the raw diffs gets an entry, so later lookups by the conflict
            // file's type and id find a pair.
            changes.computeIfAbsent(type, k -> Maps.newHashMap());
            v.forEach((id, o1) -> {
                // Keys removed on either side are merged; if one side removed {a} and the other
                // {b}, the set is {a, b}.
                Set<String> removedKeys = Sets.newHashSet();
                removedKeys.addAll(o1.getLeft().getDiffProps().getRemovedProps());
                removedKeys.addAll(o1.getRight().getDiffProps().getRemovedProps());
                // The left half stays null until the edited props are read from the conflict file.
                MutablePair<Map<String, Object>, Set<String>> pair = new MutablePair<>(null, removedKeys);
                changes.get(type).put(id, pair);
            });
        });
        List<Map<String, Object>> conflictMcs = readYamlFileAsMcList(conflictFilePath);
        if (CollectionUtils.isNotEmpty(conflictMcs)) {
            conflictMcs.forEach(mc -> {
                // Nested props become dotted leaf paths, so {a: {b: 1}} becomes {"a.b": 1}.
                Map<String, Object> modified = getLeafPaths((Map<String, Object>) mc.get("props"), "", ".");
                changes.get(mc.get("type")).get(mc.get("id")).setLeft(modified);
            });
        }
        correctYaml(WorkspaceUtil.getProjectDirPath(git), changes);
    }

    @SuppressWarnings("unchecked")
    private static void correctYaml(String path, Map<String, Map<String, MutablePair<Map<String, Object>, Set<String>>>> changes) {
        // Top-level values of the model config are maps whose list values hold one props map per
        // component; strings and lists at either level are kept as they are.
        Map<String, Object> models = YamlUtil.readYamlFile(path + File.separator + WorkspaceUtil.MODEL_CONFIG_NAME);
        for (Map.Entry<String, Object> entry : models.entrySet()) {
            if (entry.getValue() instanceof Map) {
                Map<String, Object> componentMap = (Map<String, Object>) entry.getValue();
                for (Map.Entry<String, Object> componentEntry : componentMap.entrySet()) {
                    if (componentEntry.getValue() instanceof List) {
                        List<Map<String, Object>> mcPropsList = (List<Map<String, Object>>) componentEntry.getValue();
                        // The inner key selects the parser; keys with no parser are skipped.
                        ComponentParser componentParser = ComponentParserFactory.getParser(componentEntry.getKey());
                        if (null == componentParser) {
                            continue;
                        }
                        for (Map<String, Object> mcProps : mcPropsList) {
                            try {
                                // parse can return several components for one props map, as
                                // GroupParser does for children, so each is matched against the
                                // changes by its type and id.
                                List<ModelComponent> mc = componentParser.parse(componentEntry.getKey(), mcProps);
                                mc.forEach(m -> {
                                    if (MapUtils.isNotEmpty(changes.get(m.getType())) && changes.get(m.getType()).get(m.getId()) != null) {
                                        // mcProps belongs to the models tree that is written back
                                        // below, so any change correct makes to it in place is
                                        // persisted.
                                        componentParser.correct(m.getId(), mcProps, changes.get(m.getType()).get(m.getId()));
                                    }
                                });
                            } catch (Exception e) {
                                // A failure on one component is logged and the loop moves on to
                                // the next.
                                logger.error("failed to correct component, type: {}", componentEntry.getKey(), e);
                            }
                        }
                    } else if (componentEntry.getValue() instanceof String) {
                        // string values are left as they are
                    } else {
                        logger.error("unsupported data struct: {}", componentEntry.getValue());
                    }
                }
            } else if (entry.getValue() instanceof List) {
                // list values are left as they are
            } else {
                logger.error("unsupported data struct: {}", entry.getValue());
            }
        }
        // The whole config is rewritten, including sections that were not touched.
        YamlUtil.writeYamlFile(path + File.separator + WorkspaceUtil.MODEL_CONFIG_NAME, models);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getLeafPaths(Map<String, Object> map, String path, String separator) {
        Map<String, Object> leafNodes = Maps.newHashMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String currentPath = path.isEmpty() ? key : path + separator + key;
            if (value instanceof Map) {
                leafNodes.putAll(getLeafPaths((Map<String, Object>) value, currentPath, separator));
            } else {
                leafNodes.put(currentPath, value);
            }
        }
        return leafNodes;
    }

    public static void writeConflictFiles(String path, Map<String, Map<String, Difference>> diffMap1, Map<String, Map<String, Difference>> diffMap2) {
        Map<String, Map<String, MutablePair<Difference, Difference>>> diffs = Maps.newHashMap();
        // The conflict file is deleted first because writeConflictFile appends to it.
        FileUtil.deleteFiles(new String[]{path + File.separator + WorkspaceUtil.CONFLICT_FILE_NAME});
        diffMap1.forEach((type, v) -> {
            if (IGNORE_TYPES.contains(type)) {
                return;
            }

            // Only ids changed in both maps are considered; changes made on one side alone are
            // never written as conflicts.
            Map<String, Difference> v2 = diffMap2.get(type);
            if (v2 != null) {
                v.forEach((id, diff) -> {
                    Difference diff2 = v2.get(id);
                    if (diff2 != null) {
                        // filterSameProps mutates both differences, and a pair with nothing left
                        // after it is not a conflict.
                        filterSameProps(diff, diff2);
                        if (diff.isEmptyProps() && diff2.isEmptyProps()) {
                            return;
                        }
                        writeConflictFile(path, diff, diff2);
                        // Cloning first keeps the links on the original differences while the
                        // copies drop them before being dumped.
                        Difference diffCloned = SerializationUtils.clone(diff);
                        diffCloned.getOldMc().setLinks(null);
                        diffCloned.getNewMc().setLinks(null);
                        Difference diff2Cloned = SerializationUtils.clone(diff2);
                        diff2Cloned.getOldMc().setLinks(null);
                        diff2Cloned.getNewMc().setLinks(null);
                        MutablePair<Difference, Difference> pair = new MutablePair<>(diffCloned, diff2Cloned);
                        diffs.computeIfAbsent(type, k -> Maps.newHashMap());
                        diffs.get(type).put(id, pair);
                    }
                });
            }
        });
        // The raw file is written even when no conflicts were found, in which case the dumped map
        // is empty.
        writeYamlFile(diffs, path + File.separator + WorkspaceUtil.RAW_FILE_NAME);
    }

    public static void writeConflictFile(String path, Difference d1, Difference d2) {
        File filePath = new File(path + File.separator + WorkspaceUtil.CONFLICT_FILE_NAME);
        // Opened in append mode, so each call adds one block after the previous ones.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath, true), StandardCharsets.UTF_8));) {
            writer.write(getConflictStr(d1, d2));
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("Error writing to the file: {}", e.getMessage());
        }
    }
    
    /**
     * Removes properties that both sides changed identically. Added and modified properties are
     * compared by their new values with Objects.equals, and a removed property is dropped whenever
     * both sides removed it. For example, if both set "desc" to "x" it disappears from both, while
     * "x" against "y" stays. d1 is edited through its iterator, and d2's set is edited directly.
     */
    public static void filterSameProps(Difference d1, Difference d2) {
        Iterator<String> iterator = d1.getDiffProps().getAddedProps().iterator();
        while (iterator.hasNext()) {
            String propName = iterator.next();
            if (d2.getDiffProps().getAddedProps().contains(propName)) {
                Object v1 = d1.getNewMc().getProp(propName);
                Object v2 = d2.getNewMc().getProp(propName);
                if (Objects.equals(v1, v2)) {
                    iterator.remove();
                    d2.getDiffProps().getAddedProps().remove(propName);
                }
            }
        }

        iterator = d1.getDiffProps().getModifiedProps().iterator();
        while (iterator.hasNext()) {
            String propName = iterator.next();
            if (d2.getDiffProps().getModifiedProps().contains(propName)) {
                Object v1 = d1.getNewMc().getProp(propName);
                Object v2 = d2.getNewMc().getProp(propName);
                if (Objects.equals(v1, v2)) {
                    iterator.remove();
                    d2.getDiffProps().getModifiedProps().remove(propName);
                }
            }
        }

        iterator = d1.getDiffProps().getRemovedProps().iterator();
        while (iterator.hasNext()) {
            String propName = iterator.next();
            if (d2.getDiffProps().getRemovedProps().contains(propName)) {
                iterator.remove();
                d2.getDiffProps().getRemovedProps().remove(propName);
            }
        }
    }

    private static void writeYamlFile(Map<String, Map<String, MutablePair<Difference, Difference>>> diffs, String path) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Yaml yaml = new Yaml(new DifferenceRepresenter(), options);
        // CREATE with TRUNCATE_EXISTING makes each dump replace the previous raw file.
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(Paths.get(path), StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE), StandardCharsets.UTF_8)) {
            yaml.dump(diffs, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, MutablePair<Difference, Difference>>> readYamlFile(String path) {
        try (FileInputStream input = new FileInputStream(path)) {
            Yaml yaml = new Yaml();
            // Returns null on an IOException; resolveConflicts treats null and empty results
            // alike.
            return (Map<String, Map<String, MutablePair<Difference, Difference>>>) yaml.load(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> readYamlFileAsMcList(String path) {
        try (FileInputStream input = new FileInputStream(path)) {
            Yaml yaml = new Yaml();
            // The conflict file is a YAML list because each block from getConflictStr starts with
            // "- ".
            return yaml.loadAs(input, List.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getConflictStr(Difference d1, Difference d2) {
        Map<String, Object> props1 = getChangedPropsMap(d1);
        Map<String, Object> props2 = getChangedPropsMap(d2);
        StringBuilder sb = new StringBuilder();
        // Type and id come from d1 only, since both differences were paired by the same type and
        // id.
        sb.append("- type: ").append(d1.getType()).append(LINE_BREAK);
        sb.append("  id: ").append(d1.getNewMc().getId()).append(LINE_BREAK);
        sb.append("  props: ").append(LINE_BREAK);
        sb.append(getConflictPropsStr(props1, props2));
        return sb.toString();
    }

    /**
     * Collects the new values of added and modified properties into a nested map; removed
     * properties have no new value and are left out, and null values are skipped.
     */
    public static Map<String, Object> getChangedPropsMap(Difference diff) {
        Map<String, Object> props = Maps.newHashMap();
        ModelComponent mc = diff.getNewMc();
        DiffProps diffProps = diff.getDiffProps();
        for (String addedProp : diffProps.getAddedProps()) {
            Object value = YamlUtil.getValueByPath(mc.getProps(), addedProp);
            if (value != null) {
                YamlUtil.putValueByPath(props, addedProp, value);
            }
        }
        for (String modifiedProp : diffProps.getModifiedProps()) {
            Object value = YamlUtil.getValueByPath(mc.getProps(), modifiedProp);
            if (value != null) {
                YamlUtil.putValueByPath(props, modifiedProp, value);
            }
        }
        return props;
    }

    public static String getConflictPropsStr(Object props1, Object props2) {
        Yaml yaml = new Yaml();
        String content1 = yaml.dumpAsMap(props1);
        String content2 = yaml.dumpAsMap(props2);

        StringBuilder sb = new StringBuilder();
        // Side one goes between the start and middle markers and side two between the middle and
        // end markers, each indented four spaces under "props".
        sb.append(ConflictConstants.CONFLICT_START_SYMBOL).append(LINE_BREAK);
        sb.append(addIndent(INDENT, content1));
        sb.append(ConflictConstants.CONFLICT_MID_SYMBOL).append(LINE_BREAK);
        sb.append(addIndent(INDENT, content2));
        sb.append(ConflictConstants.CONFLICT_END_SYMBOL).append(LINE_BREAK);
        return sb.toString();
    }

    public static String addIndent(String indent, String raw) {
        // Indents every line except the empty remainder after the final line break; "a: 1\nb: 2\n"
        // becomes "    a: 1\n    b: 2\n". raw is expected to contain a line break.
        return indent + raw.substring(0, raw.lastIndexOf(LINE_BREAK))
                .replace(LINE_BREAK, LINE_BREAK + indent) +
                raw.substring(raw.lastIndexOf(LINE_BREAK));
    }

    public static boolean isConflictResolved(String path) {
        try {
            File file = new File(path);
            // The file counts as resolved exactly when the mapper from YamlUtil parses it without
            // an IOException.
            YamlUtil.getYamlMapper().readTree(file);
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
