/*
 * Copies one ground-truth flow's ID, data and type, and collects the config pairs that reproduced
 * it; Main writes only flows with at least one pair.
 */
package dakota.soles.violationclassifier;

import com.elnotor.cs.alps.tamis.flows.Flow;

import java.util.ArrayList;

import org.javatuples.Pair;

public class OutputFlow {
    String id; 
    Flow flowData;
    boolean flowType;
    
    ArrayList<Pair<String,String>> configPairs;
    
    public OutputFlow(APKObj.Flow flow){
        this.id = flow.flowID;
        this.flowData = flow.flowData;
        this.flowType = flow.flowType;
        this.configPairs = new ArrayList<>();
    }
    
    /**
     * Duplicate pairs are kept, so the same pair can appear more than once.
     */
    public void addFlow(String config1, String config2){
        configPairs.add(new Pair<>(config1,config2));
    }

    @Override
    public String toString() {
        return id + "\n" + flowType + "\n" + flowData + "\n" + configPairs.toString();
    }
    
    
}
