/*
 * Groups the ground-truth flows of one APK, each tagged with a type flag and an ID built from the
 * APK name and an insertion counter. Flows are matched by source and sink equality only, so
 * findFlow returns the first stored flow whose endpoints equal the query's. APKObj equality and
 * hashing use the name alone.
 */
package dakota.soles.violationclassifier;

import java.util.ArrayList;

public class APKObj {
    String apkName;
    ArrayList<Flow> flowList;
    /**
     * Next suffix for flow IDs: for APK app, the first addFlow gives app.0, the next app.1, and so
     * on.
     */
    private int idCounter = 0;
    
    APKObj(String apkName){
        this.apkName = apkName;
        this.flowList = new ArrayList<>();
    }
    
    public void addFlow(com.elnotor.cs.alps.tamis.flows.Flow flowXML, boolean flowType){
        this.flowList.add(new Flow(apkName + "." + idCounter, flowXML, flowType));
        idCounter++;
    }
    
    public Flow findFlow(com.elnotor.cs.alps.tamis.flows.Flow flow){
        if(flow == null){
            return null;
        }
        // Linear scan in insertion order; when several stored flows share a source and sink, the
        // earliest added one is returned.
        for(Flow x : flowList){
            if(x.sameFlow(flow)){
                return x;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof APKObj)) {
            return false;
        }
        APKObj o2 = (APKObj) obj;
        return o2.apkName.equals(this.apkName);
    }

    @Override
    public int hashCode() {
        return this.apkName.hashCode();
    }

    @Override
    public String toString() {
        return this.apkName;
    }
    
    public class Flow{
        String flowID;
        com.elnotor.cs.alps.tamis.flows.Flow flowData;
        boolean flowType;
        
        Flow(String id, com.elnotor.cs.alps.tamis.flows.Flow flow, boolean flowType){
            this.flowID = id;
            this.flowData = flow;
            this.flowType = flowType;
        }
        
        public boolean sameFlow(com.elnotor.cs.alps.tamis.flows.Flow flow){
            // Only source and sink are compared; flow ID and type play no part.
            return this.flowData.getSource().equals(flow.getSource()) && this.flowData.getSink().equals(flow.getSink());
        }

        @Override
        public boolean equals(Object obj) {
            if(!(obj instanceof Flow)){
                return false;
            }
            if (obj == this) {
                return true;
            }
            // Because only source and sink are compared, two flows with different IDs or types can
            // be equal.
            return this.sameFlow(((Flow) obj).flowData);
        }

        @Override
        public String toString() {
            return this.flowID + " " + this.flowType + " "  + this.flowData;
        }
        
        
    }
}
