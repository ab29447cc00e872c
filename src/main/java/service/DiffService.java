/*
 * Builds a graph of model components from a project directory and compares two such graphs to list
 * what was added, removed or changed. readModel reads the model YAML, gives each component list to
 * a parser chosen by its key, and adds scanned component files as "file" components, giving a map
 * from type to id to component. generateGraph then has each type's parser resolve links against
 * that whole map. compare walks the types and ids of two graphs and asks a per-type Analyser about
 * ids present in both. The compareBy methods check commits or branches out into temporary
 * directories under the config dir, compare them and delete them.
 */
package service;

import analyser.Analyser;
import analyser.AnalyserFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import constant.WorkspaceConstants;

import domain.Difference;
import domain.ModelComponent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ObjectId;

import parser.ComponentParser;
import parser.ComponentParserFactory;

import utils.FileUtil;
import utils.UUIDGenerator;
import utils.WorkspaceUtil;
import utils.YamlUtil;

public class DiffService {
    /**
     * Builds the graph for one scripts directory and writes it as indented JSON beside it,
     * wrapping write errors in RuntimeException.
     */
    public static void main(String[] args) {
        String path = "E:\\Project\\Java\\dwf-cli\\scripts";
        Map<String, Map<String, ModelComponent>> graph= generateGraph(path);
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // 启用格式化输出
            objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
            String jsonPath = path + "\\graphTest.json";
            objectMapper.writeValue(new File(jsonPath), graph);
            System.out.println("\u6dc7\u6fc6\u74e8\u93b4\u612c\u59db\u951b\u4e33ath\u951b\ufffd" + jsonPath);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }



    }

    /**
     * Flattens a graph into two maps keyed by id alone: componentMap holds a copy built from each
     * component's type, id and props, and graph holds each id's links as (type, id) pairs. Ids are
     * expected to be unique across types; if two types share an id, the component met later wins
     * in componentMap, while graph keeps the links of whichever one with non-null links came
     * first. Components whose links are null get no graph entry.
     */
    public static Map<String, Object> simplifiedGraph(Map<String, Map<String, ModelComponent>> graph) {
        Map<String, ModelComponent> modelComponentMap = new HashMap<>();
        Map<String, List<Pair<String, String>>> simplifyGraph = new HashMap<>();
        for(Map.Entry<String, Map<String, ModelComponent>> entry:graph.entrySet()){
            Map<String, ModelComponent> components = entry.getValue();
            for(Map.Entry<String, ModelComponent> componentEntry: components.entrySet()){
                String id = componentEntry.getKey();
                // 对model component做浅拷贝
                ModelComponent component = componentEntry.getValue();
                ModelComponent copy = new ModelComponent(component.getType(), id, component.getProps());
                modelComponentMap.put(id, copy);
                if (!simplifyGraph.containsKey(id)){
                    Optional.ofNullable(component.getLinks())
                            .ifPresent(links -> {
                                List<Pair<String, String>> linkList = links.stream()
                                        .map(link -> Pair.of(link.getType(), link.getId()))
                                        .collect(Collectors.toList());
                                simplifyGraph.put(id, linkList);
                            });
                }
            }
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("graph", simplifyGraph);
        result.put("componentMap", modelComponentMap);
        return result;
    }

    private static final Logger logger = LogManager.getLogger(DiffService.class);

    /**
     * Links are resolved only after reading finishes because a parser gets the whole map and may
     * look up components of other types. Any exception is printed and null is returned instead of
     * a graph.
     */
    public static Map<String, Map<String, ModelComponent>> generateGraph(String rootDir) {
        try {
            Map<String, Map<String, ModelComponent>> mcs = readModel(rootDir);
            findLinks(mcs);
            return mcs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The result maps type to id to Difference, built from the type, the first-graph component,
     * the second-graph component and a null fourth argument for adds and removes. The first graph
     * is the old side: a component only in the second is added, one only in the first is removed,
     * and for shared ids a null from the Analyser means no change. Types without differences get
     * no entry. Example: first {A:{1,2}}, second {A:{2,3},B:{4}} gives A:{3 added, 1 removed, 2
     * only if the analyser reports it} and B:{4 added}.
     */
    public static Map<String, Map<String, Difference>> compare(Map<String, Map<String, ModelComponent>> firstGraph,
                                                               Map<String, Map<String, ModelComponent>> secondGraph) {
        Map<String, Map<String, Difference>> diffMap = Maps.newHashMap();

        Set<String> intersectionTypes = Sets.intersection(firstGraph.keySet(), secondGraph.keySet());
        Set<String> addedTypes = Sets.difference(secondGraph.keySet(), firstGraph.keySet());
        Set<String> removedTypes = Sets.difference(firstGraph.keySet(), secondGraph.keySet());

        for (String addedType : addedTypes) {
            // Entries are keyed by the component's own id rather than the map key k; the two match
            // for maps built by readModel, which keys by getId.
            secondGraph.get(addedType).forEach((k, v) -> {
                    diffMap.computeIfAbsent(addedType, k1 -> Maps.newHashMap());
                    diffMap.get(addedType).put(v.getId(), new Difference(addedType, null, v, null));
            });
        }

        for (String removedType : removedTypes) {
            firstGraph.get(removedType).forEach((k, v) -> {
                diffMap.computeIfAbsent(removedType, k1 -> Maps.newHashMap());
                diffMap.get(removedType).put(v.getId(), new Difference(removedType, v, null, null));
                });
        }

        for (String intersectionType : intersectionTypes) {
            Map<String, ModelComponent> firstIdToMc = firstGraph.get(intersectionType);
            Map<String, ModelComponent> secondIdToMc = secondGraph.get(intersectionType);
            // One analyser is fetched per shared type and used only for ids found in both graphs.
            Analyser analyser = AnalyserFactory.getAnalyser(intersectionType);

            Set<String> intersectionIds = Sets.intersection(firstIdToMc.keySet(), secondIdToMc.keySet());
            Set<String> addedIds = Sets.difference(secondIdToMc.keySet(), firstIdToMc.keySet());
            Set<String> removedIds = Sets.difference(firstIdToMc.keySet(), secondIdToMc.keySet());

            for (String addedId : addedIds) {
                diffMap.computeIfAbsent(intersectionType, k1 -> Maps.newHashMap());
                diffMap.get(intersectionType).put(addedId, new Difference(intersectionType, null,
                            secondIdToMc.get(addedId), null));
            }

            for (String removedId : removedIds) {
                diffMap.computeIfAbsent(intersectionType, k1 -> Maps.newHashMap());
                diffMap.get(intersectionType).put(removedId, new Difference(intersectionType,
                        firstIdToMc.get(removedId), null, null));
            }

            for (String intersectionId : intersectionIds) {
                Difference difference = analyser.compare(firstIdToMc.get(intersectionId),
                        secondIdToMc.get(intersectionId));
                if (difference != null) {
                    diffMap.computeIfAbsent(intersectionType, k1 -> Maps.newHashMap());
                    diffMap.get(intersectionType).put(intersectionId, difference);
                }
            }
        }
        return diffMap;
    }

    /**
     * Components from every top-level map entry of the model YAML are merged into one map per
     * component key, so the same key under two top-level entries shares a map and a repeated id
     * overwrites the earlier component. A failing component is skipped and the rest are still
     * parsed.
     */
    public static Map<String, Map<String, ModelComponent>> readModel(String path) {
        // 获取model下面的内容
        Map<String, Object> models = YamlUtil.readYamlFile(path + File.separator + WorkspaceUtil.MODEL_CONFIG_NAME);
        // 将model.yml转换成组件名id下的组件属性Map
        Map<String, Map<String, ModelComponent>> resMap = Maps.newHashMap();
        for (Map.Entry<String, Object> entry: models.entrySet()) {
            // model的value必须是一个map
            if (entry.getValue() instanceof Map) {
                Map<String, Object> componentMap = (Map)entry.getValue();
                // 遍历属性key-value值对
                for (Map.Entry<String, Object> componentEntry: componentMap.entrySet()) {
                    // imgBase is reduced to its pictures value so it can go on to the list
                    // handling below; the entry is changed in place, which also changes the map
                    // YamlUtil returned.
                    if (componentEntry.getKey().equals("imgBase")) {
                        Map<String, Object> imgBase = (LinkedHashMap) componentEntry.getValue();
                        componentEntry.setValue(imgBase.get("pictures"));
                    }
                    // A BVFile given as one filename string is wrapped into the same shape as
                    // other component lists, e.g. a.bv becomes [{filename: a.bv}].
                    if(componentEntry.getKey().equals("BVFile")) {
                        String filename = (String) componentEntry.getValue();
                        Map<String , Object> props = Maps.newHashMap();
                        props.put("filename", filename);
                        List<Map<String, Object>> propsList = Lists.newArrayList();
                        propsList.add(props);
                        componentEntry.setValue(propsList);
                    }
                    // Values that are still not lists after the rewrites above are logged as
                    // unsupported and skipped.
                    if (componentEntry.getValue() instanceof List) {
                        List<Map<String, Object>> mcPropsList = (List)componentEntry.getValue();
                        ComponentParser parser = ComponentParserFactory.getParser(componentEntry.getKey());
                        // For these two keys each string becomes a props map holding only
                        // filename; the continue skips the map-based loop below, whose elements
                        // must be maps.
                        if (componentEntry.getKey().equals("scFiles")
                                || componentEntry.getKey().equals("UReport")) {
                            // 这两类组件的列表元素是文件名字符串
                            List<String> mcStringList = (List)componentEntry.getValue();
                            for (String mcString : mcStringList) {
                                try {

                                    Map<String, Object> props = Maps.newHashMap();
                                    props.put("filename", mcString);
                                    List<ModelComponent> mc = parser.parse(componentEntry.getKey(), props);
                                    // The per-key map is created on first successful parse, so a
                                    // key whose components all fail gets no entry.
                                    if (!resMap.containsKey(componentEntry.getKey())) {
                                        resMap.put(componentEntry.getKey(), Maps.newHashMap());
                                    }
                                    mc.forEach(m -> {
                                        resMap.get(componentEntry.getKey()).put(m.getId(), m);
                                    });
                                } catch (Exception e) {}
                            }
                            continue;

                        }

                        // Keys that have no parser are skipped without a log entry.
                        if (null != parser) {
                            for (Map<String, Object> mcProps: mcPropsList) {
                                try {
                                    List<ModelComponent> mc = parser.parse(componentEntry.getKey(), mcProps);
                                    if (!resMap.containsKey(componentEntry.getKey())) {
                                        resMap.put(componentEntry.getKey(), Maps.newHashMap());
                                    }
                                    mc.forEach(m -> {
                                        resMap.get(componentEntry.getKey()).put(m.getId(), m);
                                    });
                                } catch (Exception e){

                                }                            }
                        }

                    } else {
                        logger.error("unsupported data struct: {}", componentEntry.getValue());
                    }
                }
            } else if (entry.getValue() instanceof List) {
                // 列表类型的顶层值直接跳过
            } else {
                logger.error("unsupported data struct: {}", entry.getValue());
            }
        }

        // 未知类型的文件
        List<File> files = FileUtil.scanDir(path, WorkspaceConstants.COMPONENT_DIR_NAMES);
        ComponentParser fileParser = ComponentParserFactory.getParser("file");
        // Each scanned file becomes a "file" component carrying its path relative to the project
        // root (root/x/a.js gives x/a.js), its absolute path and its content; a failing file is
        // logged and skipped. The "file" entry replaces any key of that name read from the YAML,
        // and is only set when a file parser exists and at least one file was found.
        if (null != fileParser && CollectionUtils.isNotEmpty(files)) {
            Map<String, ModelComponent> fileComponentMap = Maps.newHashMap();
            Path basePath = Paths.get(path);
            for (File file : files) {
                try {
                    Map<String, Object> props = Maps.newHashMap();
                    props.put("path", basePath.relativize(Paths.get(file.getAbsolutePath())).toString());
                    props.put("absolutePath", file.getAbsolutePath());
                    props.put("content", FileUtil.readFileContent(file));
                    List<ModelComponent> mcList = fileParser.parse("file", props);
                    mcList.forEach(m -> {
                        fileComponentMap.put(m.getId(), m);
                    });
                } catch (Exception e) {
                    logger.error("failed to parse component, type: {}", "file", e);
                }
            }
            resMap.put("file", fileComponentMap);
        }

        return resMap;
    }

    /**
     * For each component whose type has a parser, the linked components the parser returns are
     * turned into type-and-id maps and stored as linksV2, with null entries dropped; a null result
     * is stored as null, not an empty list. A failure is logged for that component and the others
     * continue.
     */
    private static void findLinks(Map<String, Map<String, ModelComponent>> mcs) {

        for (Map.Entry<String, Map<String, ModelComponent>> entry: mcs.entrySet()) {
            ComponentParser parser = ComponentParserFactory.getParser(entry.getKey());
            if (null != parser) {
                for (Map.Entry<String, ModelComponent> mcEntry: entry.getValue().entrySet()) {
                    try {
                        List<ModelComponent> links = parser.findLinks(mcEntry.getValue(), mcs);
                        List<Map<String, String>> linksV2 = links == null ? null : links.stream().filter(Objects::nonNull)
                                .map(ModelComponent::getTypeAndIdMap)
                                .collect(Collectors.toList());
                        mcEntry.getValue().setLinksV2(linksV2);
                    } catch (Exception e) {
                        logger.error("failed to find links for component, type: {}, id: {}", entry.getKey(), mcEntry.getKey(), e);
                    }
                }
            }
        }
    }

    /**
     * The commit is checked out into a directory named by getUUIDOf16 under the config dir and
     * used as the first, old side, with the current project as the second, so "added" means
     * present now but not at the commit. commitId must be a full hex object id for
     * ObjectId.fromString. The temporary directory is deleted only when no exception escapes.
     */
    public static Map<String, Map<String, Difference>> compareByCommitId(Git git, String commitId) throws GitAPIException, IOException {
        String projectPath = WorkspaceUtil.getDwfConfigDirPath(git) + File.separator + UUIDGenerator.getUUIDOf16();
        GitService.getProjectByCommitId(git, ObjectId.fromString(commitId), projectPath);
        Map<String, Map<String, Difference>> differences = DiffService.compare(DiffService.generateGraph(projectPath),
                DiffService.generateGraph(WorkspaceUtil.getProjectDirPath(git)));
        FileUtil.deleteFiles(ArrayUtils.toArray(projectPath));
        return differences;
    }

    /**
     * Same flow as compareByCommitId, except GitService fills the temporary directory from
     * branchName.
     */
    public static Map<String, Map<String, Difference>> compareByBranch(Git git, String branchName) throws GitAPIException, IOException {
        String projectPath = WorkspaceUtil.getDwfConfigDirPath(git) + File.separator + UUIDGenerator.getUUIDOf16();
        GitService.getProjectByBranchName(git, branchName, projectPath);
        Map<String, Map<String, Difference>> differences = DiffService.compare(DiffService.generateGraph(projectPath),
                DiffService.generateGraph(WorkspaceUtil.getProjectDirPath(git)));
        FileUtil.deleteFiles(ArrayUtils.toArray(projectPath));
        return differences;
    }

    /**
     * branch1 is the first, old side and branch2 the second, so components only in branch2 are
     * reported as added; both temporary directories are deleted together after the comparison.
     */
    public static Map<String, Map<String, Difference>> compareByBranches(Git git, String branch1, String branch2) throws GitAPIException, IOException {
        String projectPath1 = WorkspaceUtil.getDwfConfigDirPath(git) + File.separator + UUIDGenerator.getUUIDOf16();
        String projectPath2 = WorkspaceUtil.getDwfConfigDirPath(git) + File.separator + UUIDGenerator.getUUIDOf16();
        GitService.getProjectByBranchName(git, branch1, projectPath1);
        GitService.getProjectByBranchName(git, branch2, projectPath2);

        Map<String, Map<String, Difference>> differences = DiffService.compare(DiffService.generateGraph(projectPath1),
                DiffService.generateGraph(projectPath2));
        FileUtil.deleteFiles(ArrayUtils.toArray(projectPath1, projectPath2));
        return differences;
    }

    /**
     * Same flow as compareByBranches with commit ids; commitId1 is the old side, and both ids must
     * parse as object ids before anything is compared.
     */
    public static Map<String, Map<String, Difference>> compareByCommitIds(Git git, String commitId1, String commitId2) throws GitAPIException, IOException {
        String projectPath1 = WorkspaceUtil.getDwfConfigDirPath(git) + File.separator + UUIDGenerator.getUUIDOf16();
        String projectPath2 = WorkspaceUtil.getDwfConfigDirPath(git) + File.separator + UUIDGenerator.getUUIDOf16();
        GitService.getProjectByCommitId(git, ObjectId.fromString(commitId1), projectPath1);
        GitService.getProjectByCommitId(git, ObjectId.fromString(commitId2), projectPath2);


        Map<String, Map<String, Difference>> differences = DiffService.compare(DiffService.generateGraph(projectPath1),
                DiffService.generateGraph(projectPath2));
        FileUtil.deleteFiles(ArrayUtils.toArray(projectPath1, projectPath2));
        return differences;
    }
}
