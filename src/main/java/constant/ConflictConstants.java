/*
 * Defines the marker strings that bound a conflict block and the file names to ignore.
 */
package constant;

public class ConflictConstants {

    public static final String CONFLICT_START_SYMBOL = "<<<<<<<";

    public static final String CONFLICT_MID_SYMBOL = "=======";

    public static final String CONFLICT_END_SYMBOL = ">>>>>>>";

    public static final String[] IGNORE_FILES = {"extension.dat", "header.yml"};

}
