/*
 * Tests the repository processor by compiling small source strings with the system javac against
 * target/classes. Each result is loaded through a fresh class loader, and the annotations on
 * method find's parameters are checked by reflection. compile writes Repo.java into a temp
 * directory, so each test builds exactly one Repo. Afterwards, the shared diagnostics collector
 * can be searched for the processor's note.
 */
package shz.spring.ap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shz.jdbc.annotation.query.Param;
import shz.jdbc.annotation.query.Where;

class RepositoryAnnotationProcessorTest {

    @TempDir
    Path dir;

    private final DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();

    /**
     * Compiles the interface Repo with javac, the built classes on its processor path, and returns the
     * parameters of its method find.
     */
    private Parameter[] compile(String source) throws Exception {
        Path file = dir.resolve("Repo.java");
        // The two wildcard imports let test sources use the annotations without qualified names.
        Files.writeString(file, "import shz.jdbc.annotation.*;\nimport shz.jdbc.annotation.query.*;\n" + source);
        String classes = Path.of("target/classes").toAbsolutePath().toString();
        var compiler = ToolProvider.getSystemJavaCompiler();
        var fileManager = compiler.getStandardFileManager(null, null, null);
        // target/classes serves as the classpath for the annotation types and as the processor
        // path, so the processor must already be built there; class files go to the temp
        // directory.
        boolean compiled = compiler.getTask(null, fileManager, diagnostics, List.of("-cp", classes, "-processorpath", classes, "-d", dir.toString()), null, fileManager.getJavaFileObjects(file)).call();
        assertTrue(compiled, diagnostics.getDiagnostics().toString());
        // The test's own loader is the parent, so Param and Where read from the loaded class are
        // the same Class objects the assertions use.
        ClassLoader loader = new URLClassLoader(new URL[]{dir.toUri().toURL()}, getClass().getClassLoader());
        for (Method method : loader.loadClass("Repo").getMethods())
            if (method.getName().equals("find"))
                return method.getParameters();
        throw new AssertionError("no method find");
    }

    @Test
    void queryMethodParametersGetParam() throws Exception {
        Parameter[] params = compile("@Repository interface Repo { @Query Object find(String name, @Deprecated int age, @Param(\"key\") long id); }");
        assertEquals("name", params[0].getAnnotation(Param.class).value());
        // Two annotations appear: the kept @Deprecated plus the added @Param, while params[2]
        // keeps its explicit "key" rather than its name.
        assertEquals(2, params[1].getAnnotations().length);
        assertEquals("age", params[1].getAnnotation(Param.class).value());
        assertEquals("key", params[2].getAnnotation(Param.class).value());
        assertTrue(diagnostics.getDiagnostics().stream().anyMatch(d -> d.getMessage(null).equals("RepositoryAnnotationProcessor:processingOver")));
    }

    @Test
    void otherMethodParametersGetWhereColumn() throws Exception {
        Parameter[] params = compile("@Repository interface Repo { Object find(String name, @Where String city, @Where(column = \"code_no\") String code); }");
        // A parameter without @Where still gets one, with its name as column, and an explicit
        // column stays unchanged.
        assertEquals("name", params[0].getAnnotation(Where.class).column());
        assertEquals("city", params[1].getAnnotation(Where.class).column());
        assertEquals("code_no", params[2].getAnnotation(Where.class).column());
    }

    @Test
    void whereColumnGivenAsConstantIsKept() throws Exception {
        // A column given through a constant must keep the constant's value rather than be replaced
        // by the parameter name.
        Parameter[] params = compile("@Repository interface Repo { String CITY = \"home-city\"; Object find(@Where(column = CITY) String city); }");
        assertEquals("home-city", params[0].getAnnotation(Where.class).column());
    }

    @Test
    void typeWithoutRepositoryIsUntouched() throws Exception {
        Parameter[] params = compile("interface Repo { Object find(String name); }");
        assertEquals(0, params[0].getAnnotations().length);
    }

}
