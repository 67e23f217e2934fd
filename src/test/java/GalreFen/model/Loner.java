/*
 * Model class marked synchronise = false, which SyncCheck expects to report as not synchronised.
 */
package GalreFen.model;

import GalreFen.J2OWLClass;
import GalreFen.J2OWLProperty;

@J2OWLClass(synchronise = false)
public class Loner {
    private String name = "";

    @J2OWLProperty(setter = "setName")
    public String getName() { return name.trim(); } // throws while the name is null
    public void setName(String name) { this.name = name; }
}
