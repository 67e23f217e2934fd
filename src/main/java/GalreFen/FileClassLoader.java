package GalreFen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Loads classes from .class files that need not lie on the class path. Classes that such a
 * class refers to, and that the parent loader cannot find, are looked for by their package
 * path in the folders above the files loaded so far.
 */
public class FileClassLoader extends ClassLoader {

  // Classes defined so far, by the canonical path of their file

  private Map<String, Class> classes = new HashMap<String, Class> ();

  // Folders above the files loaded so far, nearest first

  private Set<File> folders = new LinkedHashSet<File> ();

  public FileClassLoader () {
    super (FileClassLoader.class.getClassLoader ());
  }

  /**
   * A name ending in ".class" is the path of a class file, whose class is defined (once) under
   * the name its bytes give. Any other name is a class name, looked up as usual.
   */
  @Override
  public Class loadClass (String name) throws ClassNotFoundException {

    if (!name.endsWith (".class")) return super.loadClass (name);

    return loadFile (new File (name));
  }

  /**
   * Called for a class that the parent loader cannot find: pkg.Foo is looked for as pkg/Foo.class
   * in the folders above the files loaded so far.
   */
  @Override
  protected Class findClass (String name) throws ClassNotFoundException {

    String path = name.replace ('.', File.separatorChar) + ".class";

    for (File folder : folders) {
      File file = new File (folder, path);
      if (file.isFile ()) return loadFile (file);
    }

    throw new ClassNotFoundException (name);
  }

  private synchronized Class loadFile (File file) throws ClassNotFoundException {

    try {
      String path = file.getCanonicalPath ();
      Class jcl = classes.get (path);

      if (jcl != null) return jcl;

      byte[] bytes = Files.readAllBytes (file.toPath ());

      // The folders are known before the class is defined, as defining it asks for its superclass

      for (File folder = new File (path).getParentFile (); folder != null; folder = folder.getParentFile ()) {
		folders.add (folder);
      }

      jcl = defineClass (null, bytes, 0, bytes.length);
      classes.put (path, jcl);
      return jcl;
    }

    catch (IOException ex) {
      throw new ClassNotFoundException (file.getPath (), ex);
    }
  }
}
