/*
 * Compiles small Retrofit interfaces with the system javac and checks what the Greenfit processor
 * produces. write builds Api.java from HEAD plus the given method text, and javac compiles it into
 * fresh folders. javac stores those folders and the compiler output in fields that generated() and
 * the assertions read afterwards, so javac must run first in each test. The tests check the
 * generated source text, the -A options, the error messages, cache reuse at run time against a
 * MockWebServer, and ElementPrinter's output through a processor of the test's own.
 */
package me.dorvenor.os.greenfit.processer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import me.dorvenor.os.greenfit.GreenCache;
import me.dorvenor.os.greenfit.GreenMethod;
import me.dorvenor.os.greenfit.Greenfit;
import me.dorvenor.os.greenfit.processer.util.ElementPrinter;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Runs javac as a user's build does: the test classpath and no -processor option, so the
 * AutoService entry is what finds GreenfitProcessor.
 */
public class GreenfitProcessorTest {

    /**
     * The interface body is left open; write appends the method text and the closing brace, and
     * the wildcard import lets that text use Retrofit annotations unqualified.
     */
    private static final String HEAD = "package demo;\n"
            + "import retrofit2.Call;\n"
            + "import retrofit2.http.*;\n"
            + "@me.dorvenor.os.greenfit.Greenfit\n"
            + "public interface Api {\n";

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * classes, generated and output are replaced on every javac call, so in a loop each case reads
     * only its own compile.
     */
    private File classes;
    private File generated;
    private String output;

    private File write(String methods) throws IOException {
        // A fresh folder per call keeps repeated writes apart; the file must be named Api.java
        // because it declares the public interface Api.
        File source = new File(tmp.newFolder(), "Api.java");
        Files.write(source.toPath(), (HEAD + methods + "}\n").getBytes(StandardCharsets.UTF_8));
        return source;
    }

    /**
     * The caller's options come before the fixed arguments; -s sends processor-written sources to
     * the generated folder. The method returns javac's exit code, which is 0 on success.
     */
    private int javac(String methods, String... options) throws IOException {
        classes = tmp.newFolder();
        generated = tmp.newFolder();
        List<String> args = new ArrayList<>(Arrays.asList(options));
        args.addAll(Arrays.asList("-classpath", System.getProperty("java.class.path"),
                "-d", classes.getPath(), "-s", generated.getPath(), write(methods).getPath()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both stdout and stderr go to one buffer, so every diagnostic ends up in output, which
        // the tests use as the assertion message.
        int code = ToolProvider.getSystemJavaCompiler().run(null, out, out, args.toArray(new String[0]));
        output = out.toString("UTF-8");
        return code;
    }

    /**
     * Reads demo/<name>.java from the source output folder; it throws if the processor wrote no
     * file under that name.
     */
    private String generated(String name) throws IOException {
        return new String(Files.readAllBytes(new File(generated, "demo/" + name + ".java").toPath()),
                StandardCharsets.UTF_8);
    }

    @Test
    public void generatesImplWithOneStaticMethodPerInterfaceMethod() throws Exception {
        assertEquals(output, 0, javac("@GET(\"users/{id}\") Call<String> user(@Path(\"id\") String id);\n"
                + "@Headers({\"Accept: text/plain\", \"X-B: b\", \"Content-Type: text/x\"})\n"
                + "@POST(\"notes\") Call<String> note(@Body String note);\n"));
        String impl = generated("ApiImpl");
        // The generated static method takes the Retrofit instance as t, ahead of the interface's
        // own parameters.
        assertTrue(impl, impl.contains("public static final Call<String> user(final Retrofit t, String id) {"));
        assertTrue(impl, impl.contains(".rUrl(\"users/{id}\").m(\"GET\")\n"
                + "    .ph(new PHF(t,new P[]{new P(String.class,\"id\",26)}).get())\n"
                + "    .build().adapt(new Object[]{id});"));
        // Content-Type is pulled out into contentType, and the remaining headers are flattened
        // into name/value pairs in declaration order.
        assertTrue(impl, impl.contains(".contentType(\"text/x\").headers(new String[] { \"Accept\",\"text/plain\",\"X-B\",\"b\"})"));
        assertTrue(new File(classes, "demo/ApiImpl.class").isFile());
    }

    @Test
    public void fileSuffixOptionNamesTheClass() throws Exception {
        // The greenFileSuffix option replaces the class-name suffix, turning ApiImpl into ApiGen.
        assertEquals(output, 0, javac("@GET(\"a\") Call<String> a();\n", "-AgreenFileSuffix=Gen"));
        assertTrue(generated("ApiGen").contains("public final class ApiGen {"));
    }

    @Test
    public void ruleErrorsFailTheCompileWithTheirMessages() throws Exception {
        // Each pair holds a method declaration that breaks one rule and a fragment of the error
        // message the compile must print.
        String[][] cases = {
                {"@POST(\"f\") Call<String> f(@Field(\"a\") String a);",
                        "@Field parameters can only be used with form encoding. (parameter #1)"},
                {"@GET(\"u/{id}\") Call<String> f(@Query(\"q\") String q, @Path(\"id\") String id);",
                        "A @Path parameter must not come after a @Query. (parameter #2)"},
                {"@GET Call<String> f(@Url String a, @Url String b);",
                        "Multiple @Url method annotations found. (parameter #1)"},
                {"@POST(\"p\") Call<String> f(@Part(\"a\") String a);",
                        "@Part parameters can only be used with multipart encoding. (parameter #1)"},
                {"@Headers(\"Accept\") @GET(\"h\") Call<String> f();",
                        "@Headers values must be in the form \"Name: Value\". Found: \"Accept\""},
                {"@GET(\"r\") String f();", "Call return type must be parameterized"},
        };
        for (String[] c : cases) {
            // A rule error must fail the compile with a non-zero exit code, not just print a
            // warning.
            assertNotEquals(c[0], 0, javac(c[0] + "\n"));
            assertTrue(output, output.contains(c[1]));
        }
    }

    @Test
    public void cachedMethodIsBuiltOnceAndReused() throws Exception {
        // The greenMethodCache option makes the generated code keep the built method in
        // GreenCache.
        assertEquals(output, 0, javac("@GET(\"a\") Call<String> a();\n", "-AgreenMethodCache=true"));
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("one"));
        server.enqueue(new MockResponse().setBody("two"));
        Retrofit retrofit = new Retrofit.Builder().baseUrl(server.url("/"))
                .addConverterFactory(ScalarsConverterFactory.create()).build();
        // The loader's parent is the test's own class loader, so the loaded ApiImpl shares
        // Retrofit and GreenCache with the test, and GreenCache.I is the same instance on both
        // sides.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes.toURI().toURL()}, getClass().getClassLoader())) {
            Method a = loader.loadClass("demo.ApiImpl").getMethod("a", Retrofit.class);
            // The key is the hex hash of the package name "demo" followed by "_Api_0"; it must
            // match the key the generated code uses, otherwise get returns null.
            String key = Integer.toHexString("demo".hashCode()) + "_Api_0";
            // The method is static, so invoke takes null as its receiver.
            assertEquals("one", ((Call<?>) a.invoke(null, retrofit)).execute().body());
            GreenMethod cached = GreenCache.I.get(key);
            assertNotNull(cached);
            assertEquals("two", ((Call<?>) a.invoke(null, retrofit)).execute().body());
            // Getting back the same instance after the second call shows the method was built once
            // and reused.
            assertSame(cached, GreenCache.I.get(key));
        } finally {
            server.shutdown();
        }
        // The cache holds the built method, not the Call, so each invocation still sends its own
        // request.
        assertEquals(2, server.getRequestCount());
    }

    /**
     * A processor author's own processor, dumping what it is handed.
     */
    private static class DumpProcessor extends AbstractProcessor {
        final StringBuilder dump = new StringBuilder();

        @Override
        public Set<String> getSupportedAnnotationTypes() {
            return Collections.singleton(Greenfit.class.getName());
        }

        @Override
        public SourceVersion getSupportedSourceVersion() {
            return SourceVersion.latestSupported();
        }

        @Override
        public boolean process(Set<? extends TypeElement> set, RoundEnvironment env) {
            for (Element e : env.getElementsAnnotatedWith(Greenfit.class)) {
                dump.append(ElementPrinter.parseElement(e, null));
            }
            // Returning true claims the annotation, so no later processor is asked about it.
            return true;
        }
    }

    @Test
    public void elementPrinterDumpsKindAndMethods() throws Exception {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        StandardJavaFileManager files = compiler.getStandardFileManager(null, null, null);
        // -proc:only runs annotation processing without producing class files. setProcessors
        // bypasses normal discovery, so only DumpProcessor runs here.
        JavaCompiler.CompilationTask task = compiler.getTask(null, files, null,
                Arrays.asList("-proc:only", "-classpath", System.getProperty("java.class.path")), null,
                files.getJavaFileObjects(write("@GET(\"users/{id}\") Call<String> user(@Path(\"id\") String id);\n")));
        DumpProcessor processor = new DumpProcessor();
        task.setProcessors(Collections.singletonList(processor));
        assertTrue(task.call());
        String dump = processor.dump.toString();
        assertTrue(dump, dump.contains("kind:INTERFACE"));
        assertTrue(dump, dump.contains("kind:METHOD"));
        // Methods are printed as name plus fully qualified parameter types.
        assertTrue(dump, dump.contains("user(java.lang.String)"));
    }
}
