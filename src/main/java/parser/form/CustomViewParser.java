/*
 * Parses customView components, identified by formType and viewName, and works out what each view
 * depends on. findLinks first links the view's data class, found by class name among item,
 * relation and external classes. It then links either the ComponentView with the same oid, for
 * class "Component", or every component and operation referenced in the view's v3content file on
 * disk. checkLinks reads the same file and reports each opr_path or init_opr_path value, anywhere
 * in the form, that resolves to no known operation. findByOid scans the registered views by their
 * oid property.
 */
package parser.form;

import com.google.common.collect.Lists;

import domain.IntegrityFailure;
import domain.ModelComponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import parser.ComponentParser;
import parser.app.DWFDesignClassOprParser;
import parser.app.GlobalFunctionParser;
import parser.app.ItemClassOprParser;
import parser.data.ExternalClassParser;
import parser.data.ItemClassParser;
import parser.data.RelationClassParser;

import utils.IntegrityUtil;
import utils.PropertyUtil;
import utils.WorkspaceUtil;
import utils.YamlUtil;

/**
 *
 * @description: customView组件解析器
 */
public class CustomViewParser extends ComponentParser {

    public static final String TYPE = "customView";
    private static List<String> oprKeyWords = new ArrayList<>(Arrays.asList("opr_path","init_opr_path","opr_sys_path","sgclk_path","dbclk_path"));

    @Override
    public String extractId(Map<String, Object> props) {
        // The id depends only on formType and viewName; className and oid play no part in it.
        return PropertyUtil.buildId(
                (String) props.get("formType"),
                (String) props.get("viewName")
        );
    }

    @Override
    public List<ModelComponent> findLinks(ModelComponent modelComponent, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        List<ModelComponent> links = Lists.newArrayList();
        //找到对应的class并关联上
        String className = (String)modelComponent.getProp("className");
        // Class lookups fall through in order: item class, relation class, then external class. At
        // most one class is linked, even if the name exists in several maps.
        ModelComponent itemClass = ItemClassParser.findByClassName(className,dependencyComponents);
        if(itemClass != null) {
            links.add(itemClass);
        }else {
            ModelComponent relationClass = RelationClassParser.findByClassName(className,dependencyComponents);
            if (relationClass != null){
                links.add(relationClass);
            }else {
                ModelComponent externalClass = ExternalClassParser.findByClassName(className,dependencyComponents);
                if (externalClass != null){
                    links.add(externalClass);
                }
            }
        }

        // Views of class "Component" link the ComponentView with the same oid instead of reading a
        // v3content file.
        if ("Component".equals(className)){
            String oid = (String) modelComponent.getProp("oid");
            ModelComponent componentView = ComponentViewParser.findByOid(oid, dependencyComponents);
            if(componentView != null) {
                links.add(componentView);
            }
        }else {
            //读取v3content文件并调用ContentAnalyseManager.analyseV3Content
            try{
                String formType = (String) modelComponent.getProp("formType");
                String displayName = (String) modelComponent.getProp("displayName");
                String viewName = (String)modelComponent.getProp("viewName");
                // Path layout is
                // <currentDir>/v3content/<className>/<formType>/<displayName>$$<viewName>.json;
                // for example className Part, formType form, displayName Edit and viewName main
                // give .../v3content/Part/form/Edit$$main.json.
                String pathStr = WorkspaceUtil.getCurrentDir() + File.separator+"v3content"+File.separator+className + File.separator + formType + File.separator + displayName+"$$"+viewName+".json";
                // A missing or unreadable file gives null content; any exception raised from here
                // on is caught and only logged, so the class link found above is still returned.
                String v3content = getV3contentByFile(new File(pathStr));
                List<ModelComponent> oprsAndComponents = ContentAnalyseManager.analyseV3Content(v3content,dependencyComponents);
                links.addAll(oprsAndComponents);
            }catch (Throwable e){
                //读取文件失败，跳过
                System.out.println("failed to findlinks customView");
            }

        }
        return links;
    }

    @Override
    public List<IntegrityFailure> checkLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        //class为DataDict类型的不检查
        Object className = mc.getProp("className");
        // Views without a className, or whose class is DataDict, are not checked and yield null
        // rather than an empty list.
        if (className == null || className.equals("DataDict")) {
            return  null;
        }
        try{
            // The YAML mapper reads the JSON file, since JSON is valid YAML; a missing file gives
            // null content, and reading it throws, ending in the catch below.
            Map<String, Object> form = readV3content((String) mc.getProp("className"), (String) mc.getProp("formType"),
                    (String) mc.getProp("displayName"), (String) mc.getProp("viewName"));
            List<IntegrityFailure> res = Lists.newArrayList();
            // 表单顶层属性中查找不到所依赖的opr
            Set<String> notFoundOprs = findOprs(form, dependencyComponents);
            // element.self范围，递归查找opr_path，init_opr_path，并与顶层属性中的oid列表合并
            Map<String, Object> data = YamlUtil.getYamlMapper().convertValue(form.getOrDefault("data", new LinkedHashMap<>()),LinkedHashMap.class);
            List<Object> elements = YamlUtil.getYamlMapper().convertValue(data.get("elements"), LinkedList.class);
            // Results gather in a Set, so an oid that is missing in several places is reported
            // once.
            notFoundOprs.addAll(analyseElements(elements, dependencyComponents));
            if(CollectionUtils.isNotEmpty(notFoundOprs)) {
                for(String oid : notFoundOprs) {
                    res.add(IntegrityUtil.notFoundFailure(mc, "opr", oid));
                }
            }
            return res;
        }catch (Throwable e){
            //读取文件失败，跳过
            System.out.println("failed to check customView");
            // Any failure, including a missing file, makes the check return null instead of a list
            // of failures.
            return null;
        }
    }

    /**
     * Mirrors ContentAnalyseManager.analyseElements but collects unresolved operation oids instead
     * of linked components. Each node passes through the YAML mapper so nested values can be read
     * as maps and lists.
     */
    private Set<String> analyseElements(List<Object> elements, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        Set<String> res = new HashSet<>();
        // A leaf element, or data without an elements list, has no elements to visit.
        if(elements == null) {
            return res;
        }
        for(Object o : elements) {
            LinkedHashMap<String, Object> element = YamlUtil.getYamlMapper().convertValue(o, LinkedHashMap.class);
            LinkedHashMap<String, Object> elementSelf = YamlUtil.getYamlMapper().convertValue(element.get("self"), LinkedHashMap.class);
            Set<String> selfOids = analyseElementSelf(elementSelf,dependencyComponents);
            res.addAll(selfOids);
            List<Object> subElements = YamlUtil.getYamlMapper().convertValue(element.get("elements"), LinkedList.class);
            Set<String> elementsOids = analyseElements(subElements,dependencyComponents);
            res.addAll(elementsOids);
        }
        return res;
    }

    private Set<String> analyseElementSelf(Map<String, Object> elementSelf, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        Set<String> res = new HashSet<>();
        res.addAll(analyseMap(elementSelf, dependencyComponents));
        return res;
    }

    /**
     * Searches every map nested at any depth inside the value, not only properties or events, for
     * opr_path and init_opr_path keys. For example, self {properties: {events: [{opr_path: "x"}]}}
     * reaches the event map through the list branch, and "x" is returned if no operation has that
     * oid. Values other than maps and lists end the recursion.
     */
    private Set<String> analyseMap(Object value, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        Set<String> res = new HashSet<>();
        if(value instanceof Map) {
            Map<String, Object> map = YamlUtil.getYamlMapper().convertValue(value, LinkedHashMap.class);
            Set<String> notFoundOprs = findOprs(map, dependencyComponents);
            res.addAll(notFoundOprs);
            for(String key : map.keySet()) {
                Set<String> subRes = analyseMap(map.get(key), dependencyComponents);
                res.addAll(subRes);
            }
        } else if(value instanceof List) {
            List<Object> list = YamlUtil.getYamlMapper().convertValue(value, LinkedList.class);
            for(Object ele : list) {
                Set<String> subRes = analyseMap(ele, dependencyComponents);
                res.addAll(subRes);
            }
        }
        return res;
    }

    private Map<String, Object> readV3content(String className, String  formType, String displayName, String viewName) throws Throwable{
            String pathStr = WorkspaceUtil.getCurrentDir() + File.separator+"v3content"+File.separator+className + File.separator + formType + File.separator + displayName+"$$"+viewName+".json";
            String v3content = getV3contentByFile(new File(pathStr));
            return YamlUtil.getYamlMapper().readValue(v3content,LinkedHashMap.class);
    }
    /**
     * Joins the file's lines with newlines and drops the final one. It returns null when the file
     * is absent, cannot be read, or is empty, since deleteCharAt(-1) then throws inside the try
     * and the exception is discarded.
     */
    private String getV3contentByFile(File v3contentFile) {
        String v3content = null;
        if(v3contentFile.exists()){
            try (BufferedReader bf = new BufferedReader(new FileReader(v3contentFile))) {
                StringBuffer buffer =new StringBuffer();
                String s = null;
                while(( s= bf.readLine()) != null) {
                    buffer.append(s);
                    buffer.append("\n");
                }
                buffer.deleteCharAt(buffer.length() - 1);
                v3content =buffer.toString();
            }catch (Exception e){
            }

        }
        return v3content;
    }

    /**
     * Looks only at the top-level opr_path and init_opr_path keys of the given map. Null or blank
     * values are ignored, and each value that resolves to no operation is returned.
     */
    private Set<String> findOprs(Map<String, Object> form, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        Set<String> res = new HashSet<>();
        if(form.get("opr_path")!=null && StringUtils.isNotBlank(form.get("opr_path").toString())){
            ModelComponent opr = multiFindOpr(form.get("opr_path").toString(), dependencyComponents);
            if(opr == null) {
                res.add(form.get("opr_path").toString());
            }
        }
        if(form.get("init_opr_path")!=null && StringUtils.isNotBlank(form.get("init_opr_path").toString())){
            ModelComponent opr = multiFindOpr(form.get("init_opr_path").toString(), dependencyComponents);
            if(opr == null) {
                res.add(form.get("init_opr_path").toString());
            }
        }
        return res;
    }

    /**
     * Checks DWF design class operations, then global functions, then item class operations.
     * Relation class operations are not among them, unlike in ContentAnalyseManager.findOpr, so
     * checkLinks counts an oid found only there as not found.
     */
    private ModelComponent multiFindOpr(String oid, Map<String, Map<String, ModelComponent>> dependencyComponents) {
        ModelComponent dwfDesignClassOpr = DWFDesignClassOprParser.findByOid(oid, dependencyComponents);
        if (dwfDesignClassOpr != null) {
            return dwfDesignClassOpr;
        }
        ModelComponent globalFunction = GlobalFunctionParser.findByOid(oid, dependencyComponents);
        if (globalFunction != null) {
            return globalFunction;
        }
        return ItemClassOprParser.findByOid(oid, dependencyComponents);
    }


    /**
     * Views without an oid are skipped, and the first match in the map's iteration order is
     * returned. The result is also null when no customView map is registered.
     */
    public static ModelComponent findByOid(String oid, Map<String, Map<String, ModelComponent>> dependencyComponents){
        Map<String, ModelComponent> views = dependencyComponents.get(TYPE);
        if(views == null){
            return null;
        }
        //customView不以oid为键，需要遍历比对oid属性
        for(Map.Entry<String, ModelComponent> entry : views.entrySet()){
            Object viewOid = entry.getValue().getProp("oid");
            if(viewOid == null){
                continue;
            }
            String viewOidStr = (String)viewOid;
            if(viewOidStr.equals(oid)){
                return entry.getValue();
            }
        }
        return null;
    }
}
