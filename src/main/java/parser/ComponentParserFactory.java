/*
 * Registry that maps a component type string to the parser handling that type. The table is filled
 * once, in the static initializer, when the class loads. getParser is then a plain lookup, so
 * every caller asking for a given type receives the same parser object. Five keys come from the
 * parsers' TYPE constants. The rest are literals written here and must match the type strings
 * passed to getParser.
 */
package parser;

import com.google.common.collect.Maps;

import java.util.Map;

import parser.app.ApplicationParser;
import parser.app.DWFDesignClassOprParser;
import parser.app.GlobalFunctionParser;
import parser.app.ItemClassOprParser;
import parser.app.RelationClassOprParser;
import parser.auth.AppBasedAuthParser;
import parser.auth.AttrAuthRuleParser;
import parser.auth.DataAccessControlParser;
import parser.auth.ObjAuthRuleParser;
import parser.auth.OrgBasedAuthParser;
import parser.auth.ViewAuthParser;
import parser.data.AttributeParser;
import parser.data.ClassScriptParser;
import parser.data.DataSourceParser;
import parser.data.ExternalClassParser;
import parser.data.ItemClassParser;
import parser.data.RelationClassParser;
import parser.form.AppLanguagePackageParser;
import parser.form.AppThemeParser;
import parser.form.BVFileParser;
import parser.form.ComponentViewParser;
import parser.form.CustomViewParser;
import parser.form.ImgBaseParser;
import parser.form.LikedScParser;
import parser.form.ResourcesParser;
import parser.form.ScFilesParser;
import parser.form.UReportParser;
import parser.integration.ApiInterfaceParser;
import parser.org.GroupParser;
import parser.org.User2GroupParser;
import parser.org.UserParser;
import parser.other.FileParser;
import parser.system.ScriptCategoryParser;
import parser.system.ScriptTemplateParser;

public class ComponentParserFactory {
    /**
     * Keys are exact and case-sensitive: "user" and "User" are different keys. A key put twice
     * keeps only the last parser.
     */
    private static Map<String, ComponentParser> componentParsers = Maps.newHashMap();

    static {
        // Each parser is created once here and then shared, so any per-instance state in a parser
        // is seen by every user of that type. The map is written only inside this block.
        componentParsers.put(ApplicationParser.TYPE, new ApplicationParser());
        componentParsers.put(DWFDesignClassOprParser.TYPE, new DWFDesignClassOprParser());
        componentParsers.put(GlobalFunctionParser.TYPE, new GlobalFunctionParser());
        componentParsers.put(ItemClassOprParser.TYPE, new ItemClassOprParser());
        componentParsers.put(RelationClassOprParser.TYPE, new RelationClassOprParser());
        // From here on, keys are literals rather than values read from the parser classes, so they
        // must be kept in step by hand.
        componentParsers.put("appBasedAuth", new AppBasedAuthParser());
        componentParsers.put("attrAuthRule", new AttrAuthRuleParser());
        componentParsers.put("dataAccessControl", new DataAccessControlParser());
        componentParsers.put("objAuthRule", new ObjAuthRuleParser());
        componentParsers.put("orgBasedAuth", new OrgBasedAuthParser());
        componentParsers.put("viewAuth", new ViewAuthParser());
        componentParsers.put("metaAttribute", new AttributeParser());
        componentParsers.put("classScript", new ClassScriptParser());
        componentParsers.put("metaDataSource", new DataSourceParser());
        componentParsers.put("ExternalClassAndView", new ExternalClassParser());
        componentParsers.put("metaItemClass", new ItemClassParser());
        componentParsers.put("metaRelationClass", new RelationClassParser());
        componentParsers.put("AppLanguagePackage", new AppLanguagePackageParser());
        componentParsers.put("AppTheme", new AppThemeParser());
        componentParsers.put("BVFile", new BVFileParser());
        componentParsers.put("ComponentView", new ComponentViewParser());
        componentParsers.put("customView", new CustomViewParser());
        componentParsers.put("imgBase", new ImgBaseParser());
        componentParsers.put("favoriteSuperControl", new LikedScParser());
        componentParsers.put("resources", new ResourcesParser());
        componentParsers.put("scFiles", new ScFilesParser());
        componentParsers.put("UReport", new UReportParser());
        componentParsers.put("ApiInterface", new ApiInterfaceParser());
        componentParsers.put("group", new GroupParser());
        componentParsers.put("user2group", new User2GroupParser());
        componentParsers.put("user", new UserParser());
        componentParsers.put("file", new FileParser());
        componentParsers.put("ScriptCategory", new ScriptCategoryParser());
        componentParsers.put("ScriptTemplate", new ScriptTemplateParser());
    }

    public static ComponentParser getParser(String type) {
        // Returns null for any type not registered above, so callers must check the result before
        // calling parse or findLinks. For example, getParser("User") is null because only "user"
        // is registered.
        return componentParsers.get(type);
    }
}
