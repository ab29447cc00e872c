/*
 * Hands out one of two shared analysers, both built once when the class loads.
 */
package analyser;

import com.google.common.collect.Maps;

import java.util.Map;

public class AnalyserFactory {

    private static Map<String, Analyser> analysers = Maps.newHashMap();

    static {
        Analyser defaultAnalyser = new Analyser();
        FileAnalyser fileAnalyser = new FileAnalyser();

        analysers.put("fileAnalyser", fileAnalyser);
        analysers.put("analyser", defaultAnalyser);
    }

    /**
     * Only "file" selects FileAnalyser; any other type, null included, gets the default Analyser.
     */
    public static Analyser getAnalyser(String type) {
        if ("file".equals(type)) {
            return analysers.get("fileAnalyser");
        }
        return analysers.get("analyser");
    }

}
