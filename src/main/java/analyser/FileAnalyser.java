package analyser;

import domain.DiffProps;
import domain.Difference;
import domain.ModelComponent;

import utils.FileUtil;

/**
 * Compares file components by content on disk instead of by property maps.
 */
public class FileAnalyser extends Analyser {

    @Override
    public Difference compare(ModelComponent oldMc, ModelComponent newMc) {
        // Type comes first so a Difference can be built before the null checks.
        DiffProps diffProps = new DiffProps();
        // either side may be missing, so take the type from whichever exists
        String type = oldMc != null ? oldMc.getType() : (newMc != null ? newMc.getType() : null);
        Difference difference = new Difference(type, oldMc, newMc, diffProps);

        if (oldMc == null && newMc == null) {
            return null;
        }

        // Presence changes are always reported under the single key "content".
        if (oldMc == null) {
            diffProps.getAddedProps().add("content");
            return difference;
        }

        if (newMc == null) {
            diffProps.getRemovedProps().add("content");
            return difference;
        }

        try {
            // Both components must carry an "absolutePath" string property; equal files yield
            // null, meaning no difference.
            if (FileUtil.compareFiles((String) oldMc.getProp("absolutePath"), (String) newMc.getProp("absolutePath"))) {
                return null;
            }
        } catch (Exception e) {
            // A failure while comparing is printed, and the content is reported as modified.
            e.printStackTrace();
        }
        diffProps.getModifiedProps().add("content");
        return difference;
    }

}
