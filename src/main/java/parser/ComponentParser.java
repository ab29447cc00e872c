/*
 * Base for per-type parsers that turn a props map into ModelComponent objects, resolve links
 * through a map of type to id to component, and edit props in place. Subclasses supply extractId
 * and findLinks. They may override the defaults for parse, checkLinks, needFilter and correct.
 */
package parser;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import domain.IntegrityFailure;
import domain.ModelComponent;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.MutablePair;

import utils.YamlUtil;

/**
 * 组件处理父类
 */
public abstract class ComponentParser {
    /**
     * This is an instance field, so a subclass's static field of the same name hides it.
     * needFilter here sees only this set unless the subclass overrides needFilter.
     */
    public ImmutableSet<String> filterSet = ImmutableSet.of();

    /**
     * 对组件ModelComponent的解析
     *
     * @param type  组件类型
     * @param props 组件属性表
     * @return 解析结果
     */
    public List<ModelComponent> parse(String type, Map<String, Object> props) {
        // The default yields exactly one component. A null id makes checkNotNull throw
        // NullPointerException before any component is built.
        String id = extractId(props);
        Preconditions.checkNotNull(id);
        return Lists.newArrayList(new ModelComponent(type, id, props));
    }


    /**
     * 由属性表抽取ID（唯一主键）
     *
     * @param props 属性表
     * @return id
     */
    public abstract String extractId(Map<String, Object> props);


    /**
     * 根据ModelComponent找关联的ModelComponent
     *
     * @param mc  ModelComponent
     * @param mcs 所有组件ModelComponent表
     * @return 关联的ModelComponent
     */
    public abstract List<ModelComponent> findLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs);

    /**
     * 校验组件的关联组件是否存在，默认不做校验
     *
     * @param mc  ModelComponent
     * @param mcs 所有组件ModelComponent表
     * @return 校验失败项
     */
    @SuppressWarnings({"checkstyle:DesignForExtension", "unused"})
    public List<IntegrityFailure> checkLinks(ModelComponent mc, Map<String, Map<String, ModelComponent>> mcs) {
        // Null here means no check was made, so callers must accept null as well as a list of
        // failures.
        return null;
    }

    public boolean needFilter(String propKey) {
        return filterSet.contains(propKey);
    }

    /**
     * 根据组件id，组件属性表，组件修改对，修改组件属性表
     *
     * @param id      组件id
     * @param props   组件属性表
     * @param changes 组件属性修改对
     */
    @SuppressWarnings({"checkstyle:DesignForExtension", "unused"})
    public void correct(String id, Map<String, Object> props, MutablePair<Map<String, Object>, Set<String>> changes) {
        // Deletions run before puts, so a path named in both parts ends up set. For example, right
        // {a.b} with left {a.b=1} leaves a.b equal to 1.
        if (CollectionUtils.isNotEmpty(changes.getRight())) {
            changes.getRight().forEach(prop -> YamlUtil.deleteValueByPath(props, prop));
        }
        if (MapUtils.isNotEmpty(changes.getLeft())) {
            changes.getLeft().forEach((k, v) -> YamlUtil.putValueByPath(props, k, v));
        }
    }
}
