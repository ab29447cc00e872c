/*
 * Checks that links between model components resolve. The model is read from a folder into a map
 * of type to (id to component), and each component is passed, together with the whole map, to the
 * ComponentParser for its type. Failures from all parsers are gathered into one list, which
 * outputIntegrityFailures prints one per line.
 */
package service;

import com.google.common.collect.Lists;

import domain.IntegrityFailure;
import domain.ModelComponent;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

import parser.ComponentParser;
import parser.ComponentParserFactory;

@SuppressWarnings("all")
public class IntegrityService {

    public static List<IntegrityFailure> isIntegrityOK(File path){
        Map<String, Map<String, ModelComponent>> mcs = DiffService.readModel(path.getAbsolutePath());
        return isIntegrityOK(mcs);
    }

    public static List<IntegrityFailure> isIntegrityOK(Map<String, Map<String, ModelComponent>> mcs){
        List<IntegrityFailure> res = Lists.newArrayList();
        mcs.forEach((type, v)->{
            // One parser per type, reused for every component of that type.
            ComponentParser parser = ComponentParserFactory.getParser(type);
            v.forEach((id,mc)->{
                List<IntegrityFailure> integrityFailures = parser.checkLinks(mc,mcs);
                if(CollectionUtils.isNotEmpty(integrityFailures)){
                    res.addAll(integrityFailures);
                }
            });
        });
        return res;
    }

    public static void outputIntegrityFailures(List<IntegrityFailure> fs){
        for (IntegrityFailure f : fs) {
            StringBuilder sb = new StringBuilder();
            sb.append("type: ").append(f.getSourceMc().getType()).append(", ");
            sb.append("id: ").append(f.getSourceMc().getId());
            sb.append(" -> ");
            sb.append("type: ").append(f.getTargetMc().getType()).append(", ");
            sb.append("id: ").append(f.getTargetMc().getId());
            // Example line: type: A, id: 1 -> type: B, id: 2 | reason.
            sb.append(" | ").append(f.getReason()).append("\n");
            System.out.println(sb);
        }
    }
}
