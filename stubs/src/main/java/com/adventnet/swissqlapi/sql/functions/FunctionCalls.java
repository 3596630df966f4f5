// Stand-in for outside code: a function call in a parsed SQL statement, written from the project's
// callers.
package com.adventnet.swissqlapi.sql.functions;

import java.util.Vector;

/** name(arguments): each argument is a SelectColumn; COUNT(*) has the argument "*". */
public class FunctionCalls {

    private String functionName;
    private final Vector functionArguments = new Vector();

    /** Plumbing for SwisSQLAPI.parse(): the function's name, e.g. "COUNT". */
    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public Vector getFunctionArguments() {
        return functionArguments;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(functionName).append('(');
        for (int i = 0; i < functionArguments.size(); i++) {
            text.append(i > 0 ? ", " : "").append(functionArguments.get(i));
        }
        return text.append(')').toString();
    }
}
