/*
 * Checks an XML file's structure against a W3C XML Schema or a RELAX NG compact grammar, picked by
 * the grammar file's extension, and exits with status 1 on wrong usage or an invalid document.
 * main checks the arguments, echoes the timestamp and calls validateGrammar. That method builds a
 * Schema, attaches a local handler that prints each problem and records errors, and feeds the
 * document through the reader from createReader. The reader is namespace aware and loads no
 * external entities or external DTDs.
 */
import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DpValidator
{
    public static void main(String[] args)
    throws SAXException, IOException, TransformerException
    {
        // Exactly three arguments are required; otherwise the usage line is printed and the
        // process exits before any file is read.
        if( args.length != 3 )
        {
            System.out.println("Usage: java -jar dpvalidator [xml file] [xsd-file] [timestamp]");
            System.exit(1);
        }

        String file = args[0];
        String xsdOrRnc = args[1];
        String timeStamp = args[2];

        // The timestamp is only echoed here and is not used elsewhere.
        System.out.println( timeStamp );


        //Structure validation against the XSD or RNC grammar
        if( ! validateGrammar(file, xsdOrRnc ) )
        {
            // A valid document lets main return normally, so exit status 0 means the structure
            // passed.
            System.exit(1);    
        }
    }

    private static boolean validateGrammar( String file,
                                            String xsdOrRnc)
    throws SAXException, IOException
    {
        boolean grammarValid = false;
        SchemaFactory factory = null;

        // Only the case-sensitive ".rnc" suffix selects RELAX NG; any other name, such as
        // "schema.rng" or "a.RNC", is loaded as W3C XML Schema.
        if( xsdOrRnc.endsWith(".rnc") )
        {
            //RELAX NG compact syntax is handled by the Jing schema factory
            System.setProperty(SchemaFactory.class.getName() + ":"+ XMLConstants.RELAXNG_NS_URI,
            "com.thaiopensource.relaxng.jaxp.CompactSyntaxSchemaFactory");
            
            // The system property set just above must come first, because newInstance reads it to
            // choose the implementation for the RELAX NG namespace.
            factory = SchemaFactory.newInstance(XMLConstants.RELAXNG_NS_URI);
        }

        else
        {
            factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        }

        File schemaLocation = new File(xsdOrRnc);
        Schema schema = factory.newSchema(schemaLocation);
        Validator validator = schema.newValidator();
        class MyErrorHandler implements ErrorHandler
        {
            /**
             * Starts true and is cleared only by error and fatalError; warnings are printed with
             * the same message but leave the verdict valid.
             */
            boolean valid = true;
            public void warning(SAXParseException ex) throws SAXException
            {
                System.out.println("\n structure is not valid according to grammar because \n");
                System.out.println("Line: " + ex.getLineNumber() + " col: " + ex.getColumnNumber() + " " + ex.getMessage());
            }

            public void fatalError(SAXParseException ex) throws SAXException
            {
                System.out.println("\n structure is not valid according to grammar because \n");
                System.out.println("Line: " + ex.getLineNumber() + " col: " + ex.getColumnNumber() + " " + ex.getMessage());
                valid = false;
            }

            public void error(SAXParseException ex) throws SAXException
            {
                System.out.println("\n structure is not valid according to grammar because \n");
                System.out.println("Line: " + ex.getLineNumber() + " col: " + ex.getColumnNumber() + " " + ex.getMessage());
                valid = false;
            }
        }

        MyErrorHandler errh = new MyErrorHandler();
        validator.setErrorHandler(errh);
        // The file argument becomes the InputSource's system identifier, and createReader supplies
        // the parser that reads it.
        Source source = new SAXSource(createReader(), new InputSource(file));
        try
        {
            validator.validate(source);
            // The handler's verdict is read only when validate returns normally; if a parse
            // exception escapes, grammarValid stays false.
            grammarValid = errh.valid;
        }
        catch( SAXParseException ex )
        {
            // Reaching this branch returns false, so main exits with status 1.
            System.out.println( "uncaugth error" );
        }
        return grammarValid;
    }

    private static XMLReader createReader() throws SAXException
    {
        try
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // Turning these features off stops the parser from fetching external entities or DTDs
            // while it reads the document.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return spf.newSAXParser().getXMLReader();
        }
        catch( ParserConfigurationException ex )
        {
            // Wrapping the configuration failure means callers only handle SAXException, which is
            // already declared.
            throw new SAXException(ex);
        }
    }

}
