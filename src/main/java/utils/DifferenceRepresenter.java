/*
 * Customizes SnakeYAML bean output so that Difference objects are written without their links
 * property, while every other bean and property goes through the default representer. Returning
 * null from representJavaBeanProperty makes SnakeYAML skip that property.
 */
package utils;

import domain.Difference;

import org.yaml.snakeyaml.introspector.Property;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class DifferenceRepresenter extends Representer {

    @Override
    protected NodeTuple representJavaBeanProperty(Object javaBean,
                                                  Property property, Object propertyValue, Tag customTag) {
        if (javaBean instanceof Difference && property.getName().equals("links")) {
            return null;
        } else {
            return super.representJavaBeanProperty(javaBean, property, propertyValue, customTag);
        }
    }
}
