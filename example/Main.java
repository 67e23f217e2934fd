import GalreFen.IndividualWrapper;
import GalreFen.J2OIndividualManager;
import GalreFen.J2OManager;

/**
 * Maps three people to the ontology that the compiler made from Person, and asks which of
 * them are over 30 and have a friend.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        J2OManager manager = new J2OManager("example", J2OManager.Status.RUN, false);
        manager.getLogger().activateInfo(false); // errors only
        manager.getOntologyManager().loadExtensionOntology(args[0]);
        manager.getCompiler().class2OWL(Person.class);
        manager.getCompiler().finishTranslation();

        Person alice = new Person("Alice", 34);
        Person bob = new Person("Bob", 27);
        Person carol = new Person("Carol", 45);
        alice.addFriend(bob);
        carol.addFriend(alice);

        J2OIndividualManager individuals = manager.getIndvidualManager();
        for (Person person : new Person[] {alice, bob, carol})
            individuals.object2OWL(person);

        for (IndividualWrapper found : individuals.getInstances("(getAge some integer[> 30]) and (getFriends some Person)"))
            System.out.println(((Person) found.getFirstObject()).getName());
    }
}
