/*
 * Computes which properties differ between two versions of a model component. compare passes both
 * property maps to compareProps, whose recursive helper walks nested maps and records each leaf
 * key as added, removed or modified in one shared DiffProps. filter then drops the keys that the
 * parser for the component's type says to skip, and compare returns null when nothing is left.
 */
package analyser;

import com.google.common.collect.Sets;

import domain.DiffProps;
import domain.Difference;
import domain.ModelComponent;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import parser.ComponentParser;
import parser.ComponentParserFactory;

import utils.PropertyUtil;

public class Analyser {

    private static final Logger logger = LogManager.getLogger(Analyser.class);

    /**
     * The walk starts with an empty key, so top-level keys are built from "" and their own names.
     */
    public DiffProps compareProps(Map<String, Object> oldProps, Map<String, Object> newProps) {
        DiffProps diffProps = new DiffProps();
        doCompareProps(diffProps, "", oldProps, newProps);
        return diffProps;
    }

    /**
     * Cases run in order: both null records nothing, one side null records every leaf under it as
     * added or removed, differing classes are only logged, and same-class values are compared.
     * Example: old {a:1, b:{c:2}} against new {a:"1", b:{c:3}, d:4} skips a (Integer versus
     * String), marks c under b modified and marks d added.
     */
    private void doCompareProps(DiffProps diffProps, String key, Object oldValue, Object newValue) {
        if (oldValue == null && newValue == null) {
            return;
        }
        if (oldValue == null) {
            if (newValue instanceof Map) {
                Map<String, Object> newMap = (Map<String, Object>) newValue;
                newMap.forEach((k, v) -> {
                    doCompareProps(diffProps, PropertyUtil.buildPropId(key, k), null, v);
                });
            } else {
                diffProps.getAddedProps().add(key);
            }
            return;
        }

        if (newValue == null) {
            if (oldValue instanceof Map) {
                Map<String, Object> oldMap = (Map<String, Object>) oldValue;
                oldMap.forEach((k, v) -> {
                    doCompareProps(diffProps, PropertyUtil.buildPropId(key, k), v, null);
                });
            } else {
                diffProps.getRemovedProps().add(key);
            }
            return;
        }

        // Exact class equality is required, so an Integer changed to a Long, or a map of another
        // Map class, is logged and never reported.
        if (oldValue.getClass() != newValue.getClass()) {
            logger.error("failed to compare prop (type does not match), key: {}, oldValue: {}, newValue: {}", key, oldValue, newValue);
            return;
        }

        if (oldValue instanceof Map) {
            Map<String, Object> oldMap = (Map<String, Object>) oldValue;
            Map<String, Object> newMap = (Map<String, Object>) newValue;

            Set<String> intersectionProps = Sets.intersection(oldMap.keySet(), newMap.keySet());
            Set<String> addedProps = Sets.difference(newMap.keySet(), oldMap.keySet());
            Set<String> removedProps = Sets.difference(oldMap.keySet(), newMap.keySet());

            for (String prop : intersectionProps) {
                doCompareProps(diffProps, PropertyUtil.buildPropId(key, prop), oldMap.get(prop), newMap.get(prop));
            }
            for (String prop : addedProps) {
                doCompareProps(diffProps, PropertyUtil.buildPropId(key, prop), null, newMap.get(prop));
            }
            for (String prop : removedProps) {
                doCompareProps(diffProps, PropertyUtil.buildPropId(key, prop), oldMap.get(prop), null);
            }
        } else if (oldValue instanceof List) {
            // A list is one value: any element change marks only the list's own key modified, with
            // no keys for single elements.
            if (!oldValue.equals(newValue)) {
                diffProps.getModifiedProps().add(key);
            }
        } else if (!String.valueOf(oldValue).equals(String.valueOf(newValue))) {
            diffProps.getModifiedProps().add(key);
        }
    }

    /**
     * Both components must be non-null, because both getProps calls run; the old component's type
     * picks the filter and labels the result.
     */
    public Difference compare(ModelComponent oldMc, ModelComponent newMc) {
        DiffProps diffProps = compareProps(oldMc.getProps(), newMc.getProps());
        filter(oldMc.getType(), diffProps);
        if (diffProps.isEmpty()) {
            return null;
        }
        return new Difference(oldMc.getType(), oldMc, newMc, diffProps);
    }

    /**
     * Each list is replaced by a new one keeping only keys for which needFilter answers false;
     * BooleanUtils.isFalse also drops a key on a null answer. Lists fetched before this call keep
     * their old contents.
     */
    public void filter(String type, DiffProps diffProps) {
        ComponentParser componentParser = ComponentParserFactory.getParser(type);
        diffProps.setAddedProps(
                diffProps.getAddedProps().stream()
                        .filter(prop -> BooleanUtils.isFalse(componentParser.needFilter(prop)))
                        .collect(Collectors.toList())
        );
        diffProps.setRemovedProps(
                diffProps.getRemovedProps().stream()
                        .filter(prop -> BooleanUtils.isFalse(componentParser.needFilter(prop)))
                        .collect(Collectors.toList())
        );
        diffProps.setModifiedProps(
                diffProps.getModifiedProps().stream()
                        .filter(prop -> BooleanUtils.isFalse(componentParser.needFilter(prop)))
                        .collect(Collectors.toList())
        );
    }

}
