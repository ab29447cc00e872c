/*
 * Names the model config file, the component directory names and the file names that cleaning
 * leaves in place.
 */
package constant;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

public class WorkspaceConstants {

    public static final String MODEL_CONFIG_NAME = "model.yml";

    public static final String[] COMPONENT_DIR_NAMES = {
            "applanguagepackage",
            "apptheme",
            "bvfile",
            "dwfDesignClassOpr",
            "globalFunction",
            "itemClassOpr",
            "relationClassOpr",
            "v3content"
    };

    public static final String[] DO_NOT_CLEAN_FILE_NAMES = {
            ".dwf",
            ".git",
            ".gitignore"
    };

    /**
     * Copied from the array once at class load, so it gives fast lookups but does not see later
     * writes to the array.
     */
    public static final Set<String> DO_NOT_CLEAN_FILE_NAMES_SET = Sets.newHashSet(Arrays.asList(DO_NOT_CLEAN_FILE_NAMES));

}
