/*
 * Collects the keys of properties found modified, added or removed, each list starting empty. The
 * getters return the live lists, which Analyser appends to directly, and the setters swap whole
 * lists.
 */
package domain;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class DiffProps implements Serializable {

    private List<String> modifiedProps = Lists.newArrayList();
    private List<String> addedProps = Lists.newArrayList();
    private List<String> removedProps = Lists.newArrayList();

    /**
     * True when all three lists are null or empty, so a setter given null does not break this
     * check.
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(modifiedProps) && CollectionUtils.isEmpty(addedProps) && CollectionUtils.isEmpty(removedProps);
    }

    public List<String> getModifiedProps() {
        return modifiedProps;
    }

    public List<String> getAddedProps() {
        return addedProps;
    }

    public List<String> getRemovedProps() {
        return removedProps;
    }

    public void setModifiedProps(List<String> modifiedProps) {
        this.modifiedProps = modifiedProps;
    }

    public void setAddedProps(List<String> addedProps) {
        this.addedProps = addedProps;
    }

    public void setRemovedProps(List<String> removedProps) {
        this.removedProps = removedProps;
    }
}
