package GalreFen;

import GalreFen.model.Loner;
import GalreFen.model.Person;

/**
 * Run in a child JVM on synchronised model classes: changes made through a setter and an adder
 * after activateSynchronisation must reach the ontology given as argument, and a method that is
 * no changer must leave it as it is.
 */
public class SyncCheck {
    public static void main(String[] args) throws Exception {
        J2OManager manager = new J2OManager("sync", J2OManager.Status.RUN, false);
        manager.getOntologyManager().loadExtensionOntology(args[0]);
        manager.getCompiler().class2OWL(Person.class);
        manager.getCompiler().finishTranslation();
        J2OIndividualManager individuals = manager.getIndvidualManager();
        Person pat = new Person("Pat", 40);
        Person quin = new Person("Quin", 20);
        individuals.object2OWL(pat);
        individuals.object2OWL(quin);
        manager.getClassManager().activateSynchronisation(Person.class);
        pat.setAge(41);
        pat.addFriend(quin);
        pat.clear();
        System.out.println("age 41: " + TestSupport.names(individuals.getInstances("getAge value 41")));
        System.out.println("age 40: " + TestSupport.names(individuals.getInstances("getAge value 40")));
        System.out.println("friends of: " + TestSupport.names(individuals.getInstances("getFriends some Person")));
        System.out.println("Loner synchronised: " + J2OSynchroniser.isSynchronised(Loner.class));
    }
}
