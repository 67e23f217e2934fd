/*
 * Java agent setup that registers a class-file transformer and a BCEL reader for runtime-visible
 * annotation attributes before the application's main method runs.
 */
package GalreFen;

import java.lang.instrument.Instrumentation;

import org.apache.bcel.classfile.Attribute;

public class J2OSynchroniserAgent {

    public static void premain(String agentArguments, Instrumentation instrumentation) {
        instrumentation.addTransformer(new J2OSynchroniser());
        // Registers AnnotationReader with BCEL under the RuntimeVisibleAnnotations attribute name.
        Attribute.addAttributeReader("RuntimeVisibleAnnotations", new AnnotationReader());
        System.out.println("J2OSynchroniserAgent installed.");
    }
    
}
