/*
 * Rewrites the javac syntax trees of elements annotated with Repository so that method parameters
 * carry a binding annotation. For each parameter whose modifiers node is present, a method marked
 * with Query gets Param("name"), and any other method gets Where(column = "name"), where name is
 * the parameter's own name. Existing annotations are kept, and a Where that lacks a column
 * argument gets one appended. The messager, javacTrees, treeMaker and methodHelp members used here
 * come from the base processor.
 */
package shz.spring.ap;

import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeTranslator;
import com.sun.tools.javac.util.List;
import com.sun.tools.javac.util.ListBuffer;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import shz.ast.BaseAnnotationProcessor;
import shz.jdbc.annotation.Repository;

public class RepositoryAnnotationProcessor extends BaseAnnotationProcessor {

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // An error round or the final round only prints a NOTE, so trees are changed only in an
        // ordinary round.
        if (roundEnv.errorRaised())//若上一步出错不做处理
            messager.printMessage(Diagnostic.Kind.NOTE, "RepositoryAnnotationProcessor:errorRaised");
        else if (roundEnv.processingOver())
            messager.printMessage(Diagnostic.Kind.NOTE, "RepositoryAnnotationProcessor:processingOver");
        else {
            Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(Repository.class);//获取所有被Repository注解的元素
            for (Element element : elements)
                //遍历所有被Repository注解的元素并修改其语法树
                javacTrees.getTree(element).accept(new TreeTranslator() {

                    @Override
                    public void visitMethodDef(JCTree.JCMethodDecl jcMethodDecl) {
                        // Decides which annotation every parameter of this method receives: query
                        // is true only when the method has an annotation whose type prints as the
                        // Query qualified name.
                        boolean query = false;
                        if (jcMethodDecl.mods != null && jcMethodDecl.mods.annotations != null)
                            for (JCTree.JCAnnotation annotation : jcMethodDecl.mods.annotations)
                                if (annotation.annotationType != null)
                                    if ("shz.jdbc.annotation.query.Query".equals(annotation.annotationType.type.toString())) {
                                        query = true;
                                        break;
                                    }
                        // A parameter falls into one of three cases. With no annotations it gets
                        // one new annotation. With annotations but none of the wanted kind, one is
                        // appended. With a Where already present on a non-query method, that Where
                        // is checked for a column argument.
                        for (JCTree.JCVariableDecl param : jcMethodDecl.params)
                            if (param.mods != null)
                                if (param.mods.annotations == null || param.mods.annotations.length() == 0)
                                    if (query)
                                        param.mods.annotations = List.of(treeMaker.Annotation(methodHelp.select("shz.jdbc.annotation.query.Param"), List.of(treeMaker.Literal(param.name.toString()))));
                                    else
                                        param.mods.annotations = List.of(treeMaker.Annotation(methodHelp.select("shz.jdbc.annotation.query.Where"), List.of(treeMaker.Assign(methodHelp.ident("column"), treeMaker.Literal(param.name.toString())))));
                                else {
                                    JCTree.JCAnnotation match = null;//检查是否已经存在
                                    for (JCTree.JCAnnotation annotation : param.mods.annotations)
                                        if (annotation.annotationType != null) {
                                            String typeName = annotation.annotationType.type.toString();
                                            // Only the kind matching the method counts, so a Where
                                            // on a parameter of a Query method is treated as
                                            // absent and a Param is appended beside it.
                                            if (query) {
                                                if ("shz.jdbc.annotation.query.Param".equals(typeName)) {
                                                    match = annotation;
                                                    break;
                                                }
                                            } else {
                                                if ("shz.jdbc.annotation.query.Where".equals(typeName)) {
                                                    match = annotation;
                                                    break;
                                                }
                                            }
                                        }
                                    // javac's List is immutable, so a new list is built from the
                                    // old annotations in their original order, with the new
                                    // annotation placed last.
                                    if (match == null) {
                                        ListBuffer<JCTree.JCAnnotation> annotations = new ListBuffer<>();
                                        annotations.appendList(param.mods.annotations);
                                        if (query)
                                            annotations.append(treeMaker.Annotation(methodHelp.select("shz.jdbc.annotation.query.Param"), List.of(treeMaker.Literal(param.name.toString()))));
                                        else
                                            annotations.append(treeMaker.Annotation(methodHelp.select("shz.jdbc.annotation.query.Where"), List.of(treeMaker.Assign(methodHelp.ident("column"), treeMaker.Literal(param.name.toString())))));
                                        param.mods.annotations = annotations.toList();
                                    } else if (!query) {
                                        if (match.args != null && match.args.length() != 0) {
                                            boolean exist = false;
                                            // Matches the start of an argument's printed form,
                                            // column = ..., whatever form the value has.
                                            Pattern pattern = Pattern.compile("^column\\s*=");
                                            // The check uses each argument's printed form. An
                                            // argument printed as column = "id" sets exist, while
                                            // a lone unnamed value argument does not, so column =
                                            // "<param name>" is appended after it.
                                            for (JCTree.JCExpression arg : match.args) {
                                                // The assignment inside the condition records the
                                                // result and stops at the first column argument.
                                                if (exist = pattern.matcher(arg.toString()).find())
                                                    break;
                                            }
                                            if (!exist) {//Where注解存在,但是column属性不存在
                                                ListBuffer<JCTree.JCExpression> args = new ListBuffer<>();
                                                args.appendList(match.args);
                                                args.append(treeMaker.Assign(methodHelp.ident("column"), treeMaker.Literal(param.name.toString())));
                                                // The argument list of the existing annotation node
                                                // is replaced in place, so no new annotation is
                                                // added to the parameter.
                                                match.args = args.toList();
                                            }
                                        } else
                                            match.args = List.of(treeMaker.Assign(methodHelp.ident("column"), treeMaker.Literal(param.name.toString())));
                                    }
                                }
                        // The method is passed on to TreeTranslator so that its sub-trees are
                        // still traversed.
                        super.visitMethodDef(jcMethodDecl);
                    }
                });
        }
        // Returning false leaves Repository unclaimed, so other processors can still handle it.
        return false;
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        // Limits this processor to rounds in which Repository is present.
        return Collections.singleton(Repository.class.getCanonicalName());
    }

}
