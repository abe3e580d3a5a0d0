/*
 * Pairs a ground-truth file path with its leading number, used for ordering.
 */
package dakota.soles.violationclassifier;

public class FPObj {
    int number;
    String path;
    
    FPObj(int number, String path){
        this.number = number;
        this.path = path;
    }
}
