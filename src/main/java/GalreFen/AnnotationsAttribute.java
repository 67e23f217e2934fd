/*
 * Holds a class-file attribute as parsed annotation maps alongside its raw bytes. Maps are
 * searched by their "_type" entry, and writing emits the BCEL header and then the stored bytes
 * unchanged.
 */
package GalreFen;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.Visitor;

/**
 * Representation for Annotation arrays in the class file format.
 *
 */
public class AnnotationsAttribute extends Attribute{
    private static final String TYPE ="_type";

    private Map[] annotations;
    byte[] bytes;

    public AnnotationsAttribute(byte tag, int name_index, int length,
                                ConstantPool constant_pool, Map[] annotations, byte[] bytes){
        super(tag, name_index, length, constant_pool);
        this.annotations = annotations;
        this.bytes = bytes;
    }

    public Map[] getAnnotations() { return annotations; }

    public Map getAnnotation(String type){
        for (Map m : annotations){
            // Each map needs a "_type" entry, or this call throws; the first matching map wins.
            if (m.get(TYPE).equals(type))
                return m;
        }
        return null;
    }

    public void accept(Visitor v) {
        throw new UnsupportedOperationException();
    }

    public org.apache.bcel.classfile.Attribute copy(ConstantPool cp) {
        // The same instance comes back, so a copy shares its maps and bytes, and cp is ignored.
        return this;
    }

    @Override
    public String toString() {
        return Arrays.toString(annotations);
    }

    @Override
    public void dump(DataOutputStream out) throws IOException {
        super.dump(out);
        // The header written above carries the constructor's length, so that value should equal
        // bytes.length.
        out.write(bytes,0,bytes.length);
    }
}
