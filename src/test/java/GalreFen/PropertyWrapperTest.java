/*
 * Builds a property wrapper for a getter of Teams through PropertyWrapperFactory, then reads the
 * component made for Teams to see which accessors were resolved from the annotation's method
 * names. Methods whose parameters fit the property's type are kept; one that does not fit makes
 * the lookup throw J2OException.
 */
package GalreFen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import GalreFen.model.Person;

/**
 * How the wrappers find the setter, adder, remover and clearer named in an annotation.
 */
public class PropertyWrapperTest {
    /**
     * The getters return placeholders, because only their signatures and annotations are read.
     */
    public static class Teams {
        @J2OWLProperty(adder = "addTeam", remover = "removeTeam", clearer = "clearTeams")
        public Map<String, List<Person>> getTeams() { return null; }
        public void addTeam(String name, List<Person> team) {}
        public void removeTeam(String name) {}
        public void clearTeams() {}

        @J2OWLProperty(setter = "setCrew", adder = "addMember", remover = "removeMember", clearer = "clearCrew")
        public List<Person> getCrew() { return null; }
        public void setCrew(List<Person> crew) {}
        public void addMember(Person member) {}
        public void removeMember(Person member) {}
        public void clearCrew() {}

        /**
         * The int getter is paired with a setter taking Integer; the test expects this boxed form
         * to be accepted.
         */
        @J2OWLProperty(setter = "setSize")
        public int getSize() { return 0; }
        public void setSize(Integer size) {}

        /**
         * The String getter is paired with a setter taking Integer, which the second test expects
         * to be rejected.
         */
        @J2OWLProperty(setter = "setLabel")
        public String getLabel() { return null; }
        public void setLabel(Integer label) {}
    }

    /**
     * One RUN-status manager, debug off, is made per test instance and passed to the factory.
     */
    private final J2OManager manager = new J2OManager("wrappers", J2OManager.Status.RUN, false);

    private PropertyWrapperComponent component(String getter) throws Exception {
        return PropertyWrapperFactory.makePropertyWrapper(Teams.class, Teams.class.getMethod(getter), manager)
                .getPropertyWrapperComponent(Teams.class);
    }

    @Test
    public void accessorsMatchingAnyAdmissibleParameterListAreKept() throws Exception {
        // the map adder takes the second option (key, collection), the remover the key alone
        assertNotNull(component("getTeams").adder);
        assertNotNull(component("getTeams").remover);
        assertNotNull(component("getCrew").setter);
        assertNotNull(component("getCrew").remover);
        assertNotNull(component("getSize").setter);
    }

    @Test
    public void illTypedAccessorIsRejected() throws Exception {
        try {
            component("getLabel");
            // fail is reached only if component returned normally; the expected J2OException skips
            // it.
            fail("setLabel(Integer) was accepted for a String property");
        } catch (J2OException expected) {
        }
    }
}
