// Stand-in for outside code: text helpers shared by the parsed-statement classes of this package.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.List;

import org.h2.util.ParserUtil;

final class Sql {

    private Sql() {
    }

    /** A name as SQL text: quoted when it is a bare keyword of the database (H2), e.g. "VALUE". */
    static String name(String name) {
        return name != null && ParserUtil.isKeyword(name, true) ? "\"" + name + "\"" : name;
    }

    /**
     * The pieces of an expression as SQL text, one space apart. A statement among them is a sub
     * query and goes in parentheses.
     */
    static String expression(List<?> pieces) {
        StringBuilder text = new StringBuilder();
        for (Object piece : pieces) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(piece instanceof SelectQueryStatement ? "(" + piece + ")" : piece);
        }
        return text.toString();
    }
}
