package com.elnotor.cs.alps.tamis.flows;

import java.util.Objects;

/**
 * One data flow of an AQL answer: the APK it was found in, its source (the reference of type
 * "from") and its sink (the reference of type "to").
 */
public class Flow {

    /**
     * This is not final because setApk can replace the APK, while source and sink stay fixed.
     */
    private String apk;
    private final Reference source;
    private final Reference sink;

    /**
     * Flow does not override equals, so two flows are equal only when they are the same object.
     * Matching compares their References.
     */
    public Flow(String apk, Reference source, Reference sink) {
        this.apk = apk;
        this.source = source;
        this.sink = sink;
    }

    public String getApk() {
        return apk;
    }

    public void setApk(String apk) {
        this.apk = apk;
    }

    public Reference getSource() {
        return source;
    }

    public Reference getSink() {
        return sink;
    }

    @Override
    public String toString() {
        return "Source: " + source + " Sink: " + sink + " APK: " + apk;
    }

    /**
     * A statement in a method of a class. Two references are equal when all three are, so the same
     * flow matches in a ground-truth file and in an analysis output.
     */
    public static class Reference {

        private final String statement;
        private final String method;
        private final String classname;

        public Reference(String statement, String method, String classname) {
            this.statement = statement;
            this.method = method;
            this.classname = classname;
        }

        public String getStatement() {
            return statement;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Reference)) {
                return false;
            }
            Reference other = (Reference) obj;
            // A null field equals only a null field. Without this, references missing the same tag
            // would never match.
            return Objects.equals(statement, other.statement) && Objects.equals(method, other.method)
                    && Objects.equals(classname, other.classname);
        }

        @Override
        public int hashCode() {
            // This hashes the same three fields as equals, so References work as hash keys.
            return Objects.hash(statement, method, classname);
        }

        @Override
        public String toString() {
            return statement + " in " + method + " of " + classname;
        }
    }
}
