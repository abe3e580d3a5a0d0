/*
 * Classifies violations from a CSV against per-APK ground-truth flows and writes the results. main
 * takes the config path from -c, getConfig reads three paths from it, and setupGroundTruths fills
 * groundTruthSet from numbered ground-truth files. Each CSV row becomes a Violation, split by its
 * error flag. For each error-free one, flows from its two outputs are matched to the APK's ground
 * truth, and if the counts reproduce a soundness or precision gap, its config pair is added to the
 * offending flows. Last, all violations are written back merged by ID, plus a JSON of flows with
 * pairs. Static fields carry state between stages.
 */
package dakota.soles.violationclassifier;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.elnotor.cs.alps.tamis.flows.AQLFlowFileReader;
import com.elnotor.cs.alps.tamis.flows.Flow;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.javatuples.Pair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Main {
    static String configFilePath;
    static String inputFilePath;
    static String groundTruthPath;
    static String outputFilePath;
    
    /**
     * Keyed by APK name without directory or extension, e.g. ground-truth file 3_tp_app.xml yields
     * key app.
     */
    static HashMap<String, APKObj> groundTruthSet = new HashMap<>();
    
    static ArrayList<Violation> violationList = new ArrayList<>();
    static ArrayList<OutputFlow> outputFlows = new ArrayList<>();
    static ArrayList<Violation> violationWithErrorsList = new ArrayList<>();
    
    
    /**
     * First CSV line, written back unchanged as the header of violations_all.csv.
     */
    static String header ="";
    
    /**
     * Each stage catches its own exceptions, prints the trace and returns, so a failure in one
     * stage stops all later ones, including the output writing.
     */
    public static void main(String[] args) throws IOException{
        try{
            getConfig(args);
        } catch(Exception e){
            e.printStackTrace();
            return;
        }
        // getConfig returns without setting this when no -c value is given, so main stops here.
        if(configFilePath == null){
            return;
        }
        boolean cont = true;
        // If any path is missing or empty, ground-truth setup is skipped, but reading and
        // classification still run.
        if(inputFilePath == null || groundTruthPath == null || outputFilePath == null
                || inputFilePath.length() == 0 || groundTruthPath.length() == 0 || outputFilePath.length() == 0){
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "Error with assigning values from config file, try again.");
            cont = false;
        }
        
        try{
            Logger.getLogger(Main.class.getName()).log(Level.INFO, "Got config succesfully, constructing ground truth set.");
            if(cont){
                // When cont is false, groundTruthSet stays empty, so every violation later logs a
                // missing ground truth and none is recreated.
                setupGroundTruths();
            }
            
        } catch(Exception e){
            e.printStackTrace();
            return;
        }
        
        //EXPECTED INPUT IS .CSV
        try{
            Logger.getLogger(Main.class.getName()).log(Level.INFO, "Generated ground truth set sucessfully, reading in input file");
            Scanner sc = new Scanner(Paths.get(inputFilePath).toFile());
            // The first line is taken as the header; an empty file makes nextLine throw, and main
            // returns after printing the trace.
            header = sc.nextLine();
            while(sc.hasNextLine()){
                String violationLine = sc.nextLine();
                Pattern p = Pattern.compile(",*");
                // The pattern matches lines made only of commas, including an empty line, so such
                // rows are skipped.
                if(p.matcher(violationLine).matches()){
                        //Violation is blank
                } else{
                    // The row goes to violationWithErrorsList or violationList by the Violation's
                    // isCausedByError flag; only violationList is classified below.
                    Violation v = new Violation(violationLine.split(","));
                    if(v.isCausedByError){
                        violationWithErrorsList.add(v);
                    } else{
                        violationList.add(v);
                    }
                }                
            }
            sc.close();
        } catch(Exception e){
            e.printStackTrace();
            return;
        }
        
        try{
            // Every ground-truth flow gets an OutputFlow, in HashMap iteration order; config pairs
            // are attached later by matching flow ID.
            for(Map.Entry<String, APKObj> x : groundTruthSet.entrySet()){
                APKObj consid = x.getValue();
                for(APKObj.Flow considFlow : consid.flowList){
                    outputFlows.add(new OutputFlow(considFlow));
                }
            }
            for(Violation x : violationList){
                // A violation counts as soundness when both getTruePos1 and getTruePos2 are true,
                // and as precision otherwise.
                boolean violationType = x.getTruePos1() && x.getTruePos2();
                
                ArrayList<Violation.Output.Flow> of1truePositiveFlows = new ArrayList<>(); 
                ArrayList<Violation.Output.Flow> of1falsePositiveFlows = new ArrayList<>();
                
                ArrayList<Violation.Output.Flow> of2truePositiveFlows = new ArrayList<>(); 
                ArrayList<Violation.Output.Flow> of2falsePositiveFlows = new ArrayList<>();
                
                String apkPath = x.getAPK();
                // Strips the directory and extension to match groundTruthSet keys, e.g.
                // /data/apps/app.apk becomes app.
                APKObj apkGroundTruth = groundTruthSet.get(apkPath.substring(apkPath.lastIndexOf(File.separatorChar) + 1, apkPath.indexOf(".apk")));
                // Without ground truth, every flow of this violation is skipped below, both lists
                // stay empty, and it cannot be recreated.
                if(apkGroundTruth == null){
                    Logger.getLogger(Main.class.getName()).log(Level.WARNING, "Did not generate Ground truth for apk: " + apkPath);
                }
                // Each output-1 flow is filed as TP or FP by the type of its matching ground-truth
                // flow. Flows with no data, no ground truth for the APK, or no match go into
                // neither list.
                for(Violation.Output.Flow flow : x.output1.flowList){
                    if(flow.flowData == null){
                        //ignore, continue
                    } else if(apkGroundTruth != null){
                            APKObj.Flow foundFlow = apkGroundTruth.findFlow(flow.flowData);
                            if(foundFlow == null){
                                //Could not find flow!
                                Logger.getLogger(Main.class.getName()).log(Level.WARNING, "Did not find a flow for violation: " + x);
                            } else if(foundFlow.flowType){
                                    //flow is TP
                                of1truePositiveFlows.add(flow);
                            } else if(!foundFlow.flowType){
                                    //Flow is FP
                                of1falsePositiveFlows.add(flow);
                            }
                    }
                }
                // Same classification for output 2, which gives the per-output counts compared
                // below.
                for(Violation.Output.Flow flow : x.output2.flowList){
                    if(flow.flowData == null){
                        //ignore, continue
                    } else if(apkGroundTruth != null){
                            APKObj.Flow foundFlow = apkGroundTruth.findFlow(flow.flowData);
                            if(foundFlow == null){
                                //Could not find flow!
                                Logger.getLogger(Main.class.getName()).log(Level.WARNING, "Did not find a flow for violation: " + x);
                            } else if(foundFlow.flowType){
                                //flow is TP
                                of2truePositiveFlows.add(flow);
                            } else if(!foundFlow.flowType){
                                //Flow is FP
                                of2falsePositiveFlows.add(flow);
                            }
                    }
                }
                //Now Determine if this was an error we can recreate
                boolean recreated = false;
                // Example: two FPs in output 1 and three in output 2 make precisionErrorCreated
                // true. Four TPs in output 1 and three in output 2 make soundnessErrorCreated
                // true.
                boolean precisionErrorCreated = of1falsePositiveFlows.size() < of2falsePositiveFlows.size();
                boolean soundnessErrorCreated = of1truePositiveFlows.size() > of2truePositiveFlows.size();
                
                // A soundness violation is reproduced only when output 1 found more true
                // positives, and a precision violation only when output 2 reported more false
                // positives.
                if(violationType && soundnessErrorCreated){
                    recreated = true;
                    //Was a soundness violation, cause F1 'found' more flows
                    // Copied so removeAll leaves the per-output list intact. What remains are
                    // output-1 true positives not equal to any output-2 one.
                    ArrayList<Violation.Output.Flow> offenders = new ArrayList<>(of1truePositiveFlows);
                    //Remove
                    offenders.removeAll(of2truePositiveFlows);
                    //Left with TP flows that were caused by F1 identifying 
                    for(Violation.Output.Flow flow : offenders){
                        // Offenders came from successful findFlow matches on the same ground
                        // truth, so this lookup finds a flow again; its flowID picks the
                        // OutputFlow that records the config pair.
                        APKObj.Flow groundTruth = apkGroundTruth.findFlow(flow.flowData);
                        for(OutputFlow obj : outputFlows){
                            if(obj.id.equals(groundTruth.flowID)){
                                // The pair is added to every OutputFlow whose id equals the
                                // flowID, and one is added each time a violation reproduces it.
                                obj.addFlow(x.getGenConfig1(), x.getGenConfig2());
                            }
                        }
                    }
                } else if(!violationType && precisionErrorCreated){
                    //Was an identified precision error, cause config 2 reported more false positives
                    recreated = true;
                    // Copied for the same reason; what remains are false positives seen only in
                    // output 2.
                    ArrayList<Violation.Output.Flow> offenders = new ArrayList<>(of2falsePositiveFlows);
                    //Remove
                    offenders.removeAll(of1falsePositiveFlows);
                    //Left with FP flows that were reported only by config 2
                    for(Violation.Output.Flow flow : offenders){
                        APKObj.Flow groundTruth = apkGroundTruth.findFlow(flow.flowData);
                        for(OutputFlow obj : outputFlows){
                            if(obj.id.equals(groundTruth.flowID)){
                                obj.addFlow(x.getGenConfig1(), x.getGenConfig2());
                            }
                        }
                    }
                } else{
                    //This Violation could not be recreated, have yet to identify
                }
                // Marks the violation so writeViolations prints TRUE in its recreated column.
                if(recreated){
                    x.recreated = true;
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            return;
        }
        
        try{
            Logger.getLogger(Main.class.getName()).log(Level.INFO, "Sucessfully analyzed flows. Building output files");
            // Both files go into the configured output directory; FileWriter replaces any existing
            // file of the same name.
            File violationsAll = Paths.get(outputFilePath + File.separator + "violations_all.csv").toFile();
            File outputflows_json = Paths.get(outputFilePath + File.separator + "classified_flows.json").toFile();
            writeViolations(violationsAll, header, violationList, violationWithErrorsList);
            writeFlowClassification(outputflows_json, outputFlows);
        } catch(Exception e){
            e.printStackTrace();
            return;
        }
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Number of violations WITHOUT errors: " + violationList.size());
        Logger.getLogger(Main.class.getName()).log(Level.INFO, "Number of violations WITH errors: " + violationWithErrorsList.size());
    }

    /**
     * Builds one JSON object keyed by flow ID, then pretty-prints it through Gson by re-parsing
     * the json-simple string.
     */
    private static void writeFlowClassification(File outputflows_json, ArrayList<OutputFlow> outputFlows) throws IOException{
        JSONObject flowsJson = new JSONObject();
        FileWriter writer = new FileWriter(outputflows_json);
        for(OutputFlow x : outputFlows){
            // Flows that reproduced no violation are left out of the JSON.
            if(x.configPairs.size() <= 0){
                //Do not write the flow to output
            } else{
                JSONObject jsonRep = new JSONObject();
                jsonRep.put("source",x.flowData.getSource().getStatement());
                jsonRep.put("sink", x.flowData.getSink().getStatement());
                jsonRep.put("flow_type", x.flowType);
                JSONArray pairArr = new JSONArray();
                for(Pair<String,String> p : x.configPairs){
                    // Each pair is stored as one string such as [cfgA, cfgB], not as a nested JSON
                    // array.
                    String[] stringArr = {p.getValue0(), p.getValue1()};
                    pairArr.add(Arrays.toString(stringArr));
                }
                jsonRep.put("config_pairs", pairArr);
                // The length is the number of recorded pairs, duplicates included.
                jsonRep.put("config_pairs_length",x.configPairs.size());
                flowsJson.put(x.id, jsonRep);
            }            
        }
        String formatJson = new GsonBuilder().setPrettyPrinting().create().toJson(new JsonParser().parse(flowsJson.toJSONString()));
        writer.write(formatJson);
        writer.flush();
        writer.close();
    }
    
    
    
    /**
     * Two-way merge by ID. It assumes each list is in ascending ID order, as read from the CSV.
     * Equal IDs go to the error list first. The lists are copied so the callers' lists stay
     * intact.
     */
    private static void writeViolations(File violationsAll, String header, ArrayList<Violation> violationListc, ArrayList<Violation> violationWithErrorsListc) throws IOException {
        //Merge Violations
        ArrayList<Violation> mergedViolation = new ArrayList<>();
        ArrayList<Violation> violationList = new ArrayList<>(violationListc);
        ArrayList<Violation> violationWithErrorsList = new ArrayList<>(violationWithErrorsListc);
        boolean done = false;
        while(!done){
            if(violationList.size() == 0){ //violationList is empty
                mergedViolation.addAll(violationWithErrorsList);
                done = true;
                continue;
            }
            if(violationWithErrorsList.size() == 0){ //violationWithErrorList is empty
                mergedViolation.addAll(violationList);
                done = true;
                continue;
            }
            // Example: IDs 1,4 and error IDs 2,3 merge as 1,2,3,4; once one list empties, the rest
            // of the other is appended in order.
            if(violationList.get(0).getID() < violationWithErrorsList.get(0).getID()){
                //The 1st error in violationLists ID comes before
                mergedViolation.add(violationList.remove(0));
                continue;
            }
            mergedViolation.add(violationWithErrorsList.remove(0));
        }
        //Write the merged violations to the file. The writer is closed even when a row is too short.
        try(FileWriter fw = new FileWriter(violationsAll)){
            fw.write(header);
            fw.write(System.lineSeparator());
            for(Violation x : mergedViolation){
                // Columns 13, 14 and 17 are overwritten with the error flag, the soundness or
                // precision label and the recreated flag, so each row needs at least 18 fields.
                boolean violationType = x.getTruePos1() && x.getTruePos2();
                // This is the Violation's own array, so the writes below change its violationData
                // as well.
                String[] line = x.violationData;
                line[13] = (x.isCausedByError + "").toUpperCase();
                line[14] = violationType ? "Soundness" : "Precision";
                line[17] = (x.recreated + "").toUpperCase();
                String outLine = line[0];
                for(int i = 1; i < line.length; i++){
                    outLine += "," + line[i];
                }
                fw.write(outLine);
                fw.write(System.lineSeparator());
            }
            fw.flush();
        }
    }
    
    private static void getConfig(String[] args) throws FileNotFoundException{
        boolean done = false;
        // The first -c that is followed by a value wins; a trailing -c with no value is ignored.
        for(int i = 0; i < args.length && !done; i++){
            if(args[i].equals("-c")){
                if(i + 1 < args.length){
                    configFilePath = args[i+1];
                    done = true;
                }
            }
        }
        if(!done){
            System.out.println("Please add option to the arguments in form of -c [CONFIG_FILE_PATH]");
            return;
        }
        // The config is scanned line by line with regular expressions, not parsed as XML, so each
        // tag must open and close on one line; when a tag repeats, the last match wins.
        File configFile = Paths.get(configFilePath).toFile();
        Scanner sc = new Scanner(configFile);
        // A tag on this first line is never read.
        sc.nextLine(); //Get rid of first line in the XML
        Pattern pIf = Pattern.compile(".*<inputfile-path>(.*)</inputfile-path>.*");
        Pattern pGt = Pattern.compile(".*<groundtruth-path>(.*)</groundtruth-path>.*");
        Pattern pOf = Pattern.compile(".*<outputdir-path>(.*)</outputdir-path>.*");
        while(sc.hasNextLine()){
            String line = sc.nextLine();
            // replaceFirst with $1 keeps only the captured text, e.g.
            // <inputfile-path>in.csv</inputfile-path> gives in.csv.
            if(pIf.matcher(line).matches()){
                //input path!
                inputFilePath = pIf.matcher(line).replaceFirst("$1");
            }
            if(pGt.matcher(line).matches()){
                //ground truth files path
                groundTruthPath = pGt.matcher(line).replaceFirst("$1");
            }
            if(pOf.matcher(line).matches()){
                //output path
                outputFilePath = pOf.matcher(line).replaceFirst("$1");
            }
        }
        sc.close();
    }
    
    /**
     * Works in two passes. First, every ground-truth file is queued by its leading number and its
     * APK gets an empty APKObj. Then the files are read in ascending number, so flow IDs are
     * assigned in that order.
     */
    private static void setupGroundTruths(){
        //Setup the ground truth set
        File groundTruthDir = Paths.get(groundTruthPath).toFile();
        File[] dirList = groundTruthDir.listFiles();
        //Queue all the files ordered by their number, then go through all the files;
        PriorityQueue<FPObj> filePathQueue = new PriorityQueue<FPObj>(1,(o1,o2)->{
            if(o1.number > o2.number){
                return 1;
            } else if(o1.number < o2.number){
                return -1;
            }
            return 0;
        });
        for(File x : dirList){
            // Only subdirectories and hidden entries are scanned. Plain files directly under
            // groundTruthPath are ignored, and a hidden plain file lists nothing and is skipped.
            if(x.isDirectory() || x.isHidden()){
                File[] gtFiles = x.listFiles();
                if(gtFiles == null){
                    continue;
                }
                for(File gtFile : gtFiles){
                    String fileName = gtFile.getName();
                    // Names take the form number_type_apk.xml, e.g. 3_tp_app.xml gives 3; text
                    // before the first underscore that is not an integer makes Integer.valueOf
                    // throw.
                    int num = Integer.valueOf(fileName.substring(0,fileName.indexOf("_")));
                    filePathQueue.add(new FPObj(num,gtFile.getAbsolutePath()));
                    //add empty ground truths to the GroundTruth set yet to have flows added
                    String name = fileName.substring(fileName.lastIndexOf("_") + 1,fileName.indexOf(".xml"));
                    // putIfAbsent keeps one APKObj per name when several files name the same APK.
                    groundTruthSet.putIfAbsent(name, new APKObj(name));
                }
            }
        }
        //Ground truth files should all be prefaced by numbers;
        while(!filePathQueue.isEmpty()){
            FPObj candidate = filePathQueue.poll();
            String path = candidate.path;
            //Organize path to get name
            String name = path.substring(path.lastIndexOf(File.separator));
            // The text between the first and second underscore sets the type: tp means true
            // positive, anything else false positive; for /3_tp_app.xml it is tp.
            boolean typeOfFlow = name.substring(name.indexOf("_") + 1, name.indexOf("_", name.indexOf("_")+1)).equals("tp");
            // Same key as in the first pass, so the get below finds the APKObj created there.
            String apkName = name.substring(name.lastIndexOf("_") + 1, name.indexOf(".xml"));
            ArrayList<Flow> flows = readFlows(path);
            for(Flow flow : flows){
                groundTruthSet.get(apkName).addFlow(flow,typeOfFlow);
            }
        }
    }
    
    /**
     * Drains the AQLFlowFileReader iterator into a list, keeping the file's flow order.
     */
    public static ArrayList<Flow> readFlows(String xmlFilePath){
        File inputFile = Paths.get(xmlFilePath).toFile();
        AQLFlowFileReader aff = new AQLFlowFileReader();
        Iterator<Flow> flowIt = aff.getFlows(inputFile);
        ArrayList<Flow> out = new ArrayList<>();
        while(flowIt.hasNext()){
            out.add(flowIt.next());
        }
        return out;
    }
    
}
