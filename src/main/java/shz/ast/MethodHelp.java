/*
 * Small factory over javac's TreeMaker and name table that turns plain strings into identifier
 * nodes and member-select expression nodes.
 */
package shz.ast;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Names;

public class MethodHelp {

    private final TreeMaker treeMaker;
    private final Names names;

    public MethodHelp(TreeMaker treeMaker, Names names) {
        this.treeMaker = treeMaker;
        this.names = names;
    }

    public JCTree.JCIdent ident(String name) {
        return treeMaker.Ident(names.fromString(name));
    }

    /**
     * Builds the expression for a dotted name such as "a.b.C": an identifier followed by selects.
     */
    public JCTree.JCExpression select(String name) {
        // Example: "java.lang.String" gives Select(Select(Ident(java), lang), String), while a
        // name without dots yields only the identifier.
        String[] parts = name.split("\\.");
        JCTree.JCExpression expression = ident(parts[0]);
        for (int i = 1; i < parts.length; ++i)
            expression = treeMaker.Select(expression, names.fromString(parts[i]));
        return expression;
    }

}
