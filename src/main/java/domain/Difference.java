/*
 * Pairs the old and new versions of one component with the keys that differ and renders them as
 * readable text. Either version may be null for an added or removed component, and diffProps may
 * be null; toString picks its layout from which of these are present, reading each value back
 * through ModelComponent.getProp.
 */
package domain;

import java.io.Serializable;

import org.apache.commons.collections4.CollectionUtils;

public class Difference implements Serializable {
    private String type;
    private ModelComponent oldMc;
    private ModelComponent newMc;
    private DiffProps diffProps;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The id comes from the old component when present, else the new one, so both being null
        // throws a NullPointerException.
        String id = oldMc != null ? oldMc.getId() : newMc.getId();
        sb.append("===============").append("\n");
        sb.append("type: ").append(type).append("\n");
        sb.append("id: ").append(id).append("\n");

        // Without diffProps, every property of the one present side is printed; for type "file"
        // only the "content" entry is shown. If both sides are present, only the header and footer
        // lines appear.
        if (diffProps == null) {
            if (oldMc == null) {
                sb.append("added: ").append("\n");
                newMc.getProps().forEach((k, v) -> {
                    if (type.equals("file") && !k.equals("content")) {
                        return;
                    }
                    sb.append(k).append(": ").append(v).append("\n");
                });
            } else if (newMc == null) {
                sb.append("removed: ").append("\n");
                oldMc.getProps().forEach((k, v) -> {
                    if (type.equals("file") && !k.equals("content")) {
                        return;
                    }
                    sb.append(k).append(": ").append(v).append("\n");
                });
            }
            sb.append("===============").append("\n");
            return sb.toString();
        }

        // For each modified key the new value is printed above the dashed line and the old value
        // below it, both looked up by getProp, which splits the key on dots.
        if (CollectionUtils.isNotEmpty(diffProps.getModifiedProps())) {
            sb.append("modified: ").append("\n");
            diffProps.getModifiedProps().forEach((prop) -> {
                sb.append("###############").append("\n");
                sb.append(prop).append(": ").append("\n");
                sb.append(newMc.getProp(prop)).append("\n");
                sb.append("---------------").append("\n");
                sb.append(oldMc.getProp(prop)).append("\n");
            });
            sb.append("###############").append("\n");

        }

        // Added keys are read from newMc and removed keys from oldMc, so those sides must be
        // non-null when their lists have entries.
        if (CollectionUtils.isNotEmpty(diffProps.getAddedProps())) {
            sb.append("added: ").append("\n");
            diffProps.getAddedProps().forEach((prop) -> {
                sb.append("###############").append("\n");
                sb.append(prop).append(": ").append(newMc.getProp(prop)).append("\n");
            });
            sb.append("###############").append("\n");
        }

        if (CollectionUtils.isNotEmpty(diffProps.getRemovedProps())) {
            sb.append("removed: ").append("\n");
            diffProps.getRemovedProps().forEach((prop) -> {
                sb.append("###############").append("\n");
                sb.append(prop).append(": ").append(oldMc.getProp(prop)).append("\n");
            });
            sb.append("###############").append("\n");
        }
        sb.append("===============").append("\n");
        return sb.toString();
    }

    /**
     * Throws a NullPointerException when diffProps is null.
     */
    public boolean isEmptyProps() {
        return diffProps.isEmpty();
    }

    public String getType() {
        return type;
    }

    public ModelComponent getOldMc() {
        return oldMc;
    }

    public ModelComponent getNewMc() {
        return newMc;
    }

    public DiffProps getDiffProps() {
        return diffProps;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOldMc(ModelComponent oldMc) {
        this.oldMc = oldMc;
    }

    public void setNewMc(ModelComponent newMc) {
        this.newMc = newMc;
    }

    public void setDiffProps(DiffProps diffProps) {
        this.diffProps = diffProps;
    }

    public Difference(String type, ModelComponent oldMc, ModelComponent newMc, DiffProps diffProps) {
        this.type = type;
        this.oldMc = oldMc;
        this.newMc = newMc;
        this.diffProps = diffProps;
    }

    public Difference() {
    }

}
