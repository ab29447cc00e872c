/*
 * Holds the fixed names of the top-level component keys in one public array.
 */
package constant;

public class ComponentConstants {

    public static final String[] TopLevelComponentKeys = {
            "dataModel",
            "formModel",
            "functionalModel",
            "organizationalModel",
            "authModel",
            "codePart",
            "DataIntegration"
    };

}
