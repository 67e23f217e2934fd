package GalreFen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.AttributeReader;
import org.apache.bcel.classfile.ClassFormatException;
import org.apache.bcel.classfile.ConstantObject;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantUtf8;

/**
 * Reads RuntimeVisibleAnnotations attributes into an AnnotationsAttribute with one map per
 * annotation: "_type" gives the annotation's type descriptor, each element name its value.
 */
public class AnnotationReader implements AttributeReader {
    private static final String TYPE ="_type";

    public Attribute createAttribute(int name_index, int length, DataInputStream file,
                                     ConstantPool constant_pool) {
        byte[] bytes = new byte[length];
        try {
            file.readFully(bytes);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            Map[] annotations = new Map[in.readUnsignedShort()];
            for (int i = 0; i < annotations.length; i++)
                annotations[i] = readAnnotation(in, constant_pool);
            return new AnnotationsAttribute(Constants.ATTR_UNKNOWN, name_index, length,
                                            constant_pool, annotations, bytes);
        } catch (IOException ex) {
            throw new ClassFormatException(ex.toString());
        }
    }

    private Map readAnnotation(DataInputStream in, ConstantPool cp) throws IOException {
        Map annotation = new HashMap();
        annotation.put(TYPE, utf8(in.readUnsignedShort(), cp));
        int pairs = in.readUnsignedShort();
        for (int i = 0; i < pairs; i++) {
            String name = utf8(in.readUnsignedShort(), cp);
            annotation.put(name, readValue(in, cp));
        }
        return annotation;
    }

    /**
     * A string gives a String, a primitive the constant pool's value (boolean, char, byte and
     * short as Integer), an enum its constant's name, a class its descriptor, a nested
     * annotation its map and an array an Object[].
     */
    private Object readValue(DataInputStream in, ConstantPool cp) throws IOException {
        int tag = in.readUnsignedByte();
        switch (tag) {
            case 's':
            case 'c':
                return utf8(in.readUnsignedShort(), cp);
            case 'e':
                in.readUnsignedShort();
                return utf8(in.readUnsignedShort(), cp);
            case '@':
                return readAnnotation(in, cp);
            case '[':
                Object[] values = new Object[in.readUnsignedShort()];
                for (int i = 0; i < values.length; i++)
                    values[i] = readValue(in, cp);
                return values;
            default:
                return ((ConstantObject)cp.getConstant(in.readUnsignedShort())).getConstantValue(cp);
        }
    }

    private String utf8(int index, ConstantPool cp) {
        return ((ConstantUtf8)cp.getConstant(index, Constants.CONSTANT_Utf8)).getBytes();
    }
}
