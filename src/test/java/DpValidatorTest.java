/*
 * Each test runs DpValidator in a child JVM with a document path, a grammar path and a third
 * argument, then checks the exit code and the merged output. assertExit stores that output in a
 * field, so the assertions that read it must come after that call. Inputs are written into a
 * temporary folder that is fresh for each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DpValidatorTest
{
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private static final String VALID = "<list><item>1</item><item>2</item><item>3</item></list>";
    private static final String RNC = "start = element list { element item { xsd:int }+ }";
    private static final String INVALID = "<list>\n<item>1</item>\n<item>x</item>\n</list>";

    private String output;

    // Runs the program as a user does, in its own java process, and checks its exit code.
    private void assertExit(int expected, String... args) throws Exception
    {
        // The four fixed entries are the java binary, -cp, the classpath and the main class, so
        // the child uses the test's own JVM and classes.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "DpValidator";
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe;
        // because stderr is merged in, error reports land here too.
        output = new String(process.getInputStream().readAllBytes());
        int code = process.waitFor();
        // The captured output is the failure message, so a wrong exit code shows what the program
        // printed.
        assertEquals(output, expected, code);
    }

    private String file(String name, String text) throws Exception
    {
        File f = new File(dir.getRoot(), name);
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    private void assertValidatesAgainst(String grammar) throws Exception
    {
        // A valid document must exit 0 and print its third argument first, followed by a newline.
        assertExit(0, file("valid.xml", VALID), grammar, "2026-12-12T10:00");
        assertTrue(output, output.startsWith("2026-12-12T10:00\n"));
        assertExit(1, file("invalid.xml", INVALID), grammar, "T");
        assertTrue(output, output.contains("Line: 3 col: "));
    }

    @Test
    public void xsdGrammar() throws Exception
    {
        assertValidatesAgainst(file("list.xsd",
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='list'><xs:complexType>"
            + "<xs:sequence><xs:element name='item' type='xs:int' maxOccurs='unbounded'/></xs:sequence>"
            + "</xs:complexType></xs:element></xs:schema>"));
    }

    @Test
    public void rncGrammar() throws Exception
    {
        assertValidatesAgainst(file("list.rnc", RNC));
    }

    @Test
    public void wrongArgumentCountPrintsUsage() throws Exception
    {
        // Only two arguments are given instead of three.
        assertExit(1, "a.xml", "b.xsd");
        assertTrue(output, output.startsWith("Usage: java -jar dpvalidator"));
    }

    @Test
    public void malformedDocumentAndExternalDtd() throws Exception
    {
        String grammar = file("list.rnc", RNC);
        // The root element is never closed, so the document is malformed rather than invalid.
        assertExit(1, file("broken.xml", "<list><item>1</item>"), grammar, "T");
        assertTrue(output, output.contains("uncaugth error"));
        // The DTD named here does not exist; the reader never loads it.
        assertExit(0, file("dtd.xml", "<!DOCTYPE list SYSTEM 'missing.dtd'>" + VALID), grammar, "T");
    }
}
